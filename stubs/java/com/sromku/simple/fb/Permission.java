// Stand-in for Simple Facebook's Permission (facebook sign-in): the permissions the app asks for.
package com.sromku.simple.fb;

/**
 * Only two permissions here; the library's enum lists many more.
 */
public enum Permission {
    EMAIL("email"),
    MANAGE_PAGES("manage_pages");

    private final String value;

    Permission(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
