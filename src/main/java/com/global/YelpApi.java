package com.global;

/**
 * Provider class handed to ServiceBuilder in YelpClient; requests are signed with a fixed access
 * token, so none of the token endpoints is used.
 */
public class YelpApi extends org.scribe.builder.api.DefaultApi10a {

    @Override
    public String getRequestTokenEndpoint() {
        return null;
    }

    @Override
    public String getAccessTokenEndpoint() {
        return null;
    }

    @Override
    public String getAuthorizationUrl(org.scribe.model.Token requestToken) {
        return null;
    }
}
