/*
 * Serializable group with a string id, name, description, connected flag and list of Merchant
 * entries; strings start empty, the flag false and the list empty.
 */
package com.app.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * @class   Customer group
 *
 */
public class CustomerList implements Serializable {

    private String id = "";
    private String name = "";
    private String description = "";
    private boolean connected;
    /**
     * setCustomers stores the caller's list itself, so later changes to that list show up here,
     * and passing null replaces the empty default with null.
     */
    private ArrayList<Merchant> customers = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setCustomers(ArrayList<Merchant> customers) {
        this.customers = customers;
    }
}
