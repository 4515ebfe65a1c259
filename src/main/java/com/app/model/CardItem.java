/*
 * Menu entries: the static factory turns each Module into a CardItem, and the getters read the
 * result back. Items built by fromModules keep code and color empty, since the factory fills only
 * link, label, summary and image.
 */
package com.app.model;

import java.util.ArrayList;

public class CardItem {

    private String code = "";
    private String color = "";
    private String imageUrl = "";
    private String label = "";
    private String link = "";
    private String summary = "";

    /**
     * The menu's entries: one for each module, that opens it (link "1", label the module's id).
     */
    public static ArrayList<CardItem> fromModules(ArrayList<Module> modules) {
        // One item per module in list order; an empty module list gives an empty result, and a
        // null list throws NullPointerException when the loop starts.
        ArrayList<CardItem> items = new ArrayList<CardItem>();
        for (Module module : modules) {
            CardItem item = new CardItem();
            item.link = "1";
            item.label = module.getKey();
            item.summary = module.getModuleName();
            item.imageUrl = module.getIconPath();
            items.add(item);
        }
        return items;
    }

    public String getCode() {
        return code;
    }

    public String getColor() {
        return color;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLabel() {
        return label;
    }

    public String getLink() {
        return link;
    }

    public String getSummary() {
        return summary;
    }
}
