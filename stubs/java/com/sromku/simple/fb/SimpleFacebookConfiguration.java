// Stand-in for Simple Facebook's SimpleFacebookConfiguration (facebook sign-in): the app id,
// namespace, permissions and audience that sign-in uses.
package com.sromku.simple.fb;

import com.facebook.login.DefaultAudience;

/**
 * Offers no getters, unlike the library's class, so nothing reads these fields.
 */
public class SimpleFacebookConfiguration {

    private final String appId;
    private final String namespace;
    private final Permission[] permissions;
    private final boolean askForAllPermissionsAtOnce;
    private final DefaultAudience defaultAudience;

    private SimpleFacebookConfiguration(Builder builder) {
        appId = builder.appId;
        namespace = builder.namespace;
        permissions = builder.permissions;
        askForAllPermissionsAtOnce = builder.askForAllPermissionsAtOnce;
        defaultAudience = builder.defaultAudience;
    }

    public static class Builder {
        private String appId;
        private String namespace;
        private Permission[] permissions = new Permission[0];
        private boolean askForAllPermissionsAtOnce;
        private DefaultAudience defaultAudience = DefaultAudience.FRIENDS;

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setNamespace(String namespace) {
            this.namespace = namespace;
            return this;
        }

        public Builder setPermissions(Permission[] permissions) {
            this.permissions = permissions;
            return this;
        }

        public Builder setAskForAllPermissionsAtOnce(boolean askForAllPermissionsAtOnce) {
            this.askForAllPermissionsAtOnce = askForAllPermissionsAtOnce;
            return this;
        }

        public Builder setDefaultAudience(DefaultAudience defaultAudience) {
            this.defaultAudience = defaultAudience;
            return this;
        }

        public SimpleFacebookConfiguration build() {
            return new SimpleFacebookConfiguration(this);
        }
    }
}
