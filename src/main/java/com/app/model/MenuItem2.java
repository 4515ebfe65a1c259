/*
 * Node of a menu tree: each item carries its id, name, label, level, position and expanded flag.
 * Its children are further MenuItem2 nodes, so a whole tree serializes together with its root.
 */
package com.app.model;

import java.io.Serializable;
import java.util.ArrayList;

public class MenuItem2 implements Serializable {

    private boolean expanded;
    private String id = "";
    private String label = "";
    private int level;
    private String name = "";
    private int position;
    /**
     * Starts as an empty list, not null; getChildren hands out this same list, so adding to what
     * it returns changes the tree, and setChildren stores the caller's list itself.
     */
    private ArrayList<MenuItem2> children = new ArrayList<>();

    public boolean getExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getName() {
        return name;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setChildren(ArrayList<MenuItem2> children) {
        this.children = children;
    }

    public ArrayList<MenuItem2> getChildren() {
        return children;
    }
}
