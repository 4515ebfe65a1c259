// Stand-in for Simple Facebook's Profile entity (facebook sign-in): the signed-in user's fields.
package com.sromku.simple.fb.entities;

import java.util.LinkedHashSet;
import java.util.Set;

public class Profile {

    private String id;
    private String name;
    private String email;
    private String picture;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getPicture() {
        return picture;
    }

    public static class Properties {
        public static final String ID = "id";
        public static final String NAME = "name";
        public static final String PICTURE = "picture";
        public static final String EMAIL = "email";

        private final Set<String> properties;

        private Properties(Builder builder) {
            properties = builder.properties;
        }

        public static class Builder {
            private final Set<String> properties = new LinkedHashSet<>();

            public Builder add(String property) {
                properties.add(property);
                return this;
            }

            public Properties build() {
                return new Properties(this);
            }
        }
    }
}
