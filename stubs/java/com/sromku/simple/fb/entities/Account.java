// Stand-in for Simple Facebook's Account entity (facebook sign-in): one page the user manages.
package com.sromku.simple.fb.entities;

public class Account {

    private String id;
    private String name;
    private String category;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }
}
