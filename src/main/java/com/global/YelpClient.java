/*
 * Fetches Yelp business details over OAuth 1.0a. The constructor builds a Scribe service from the
 * consumer key and secret and keeps a fixed token. getBusiness builds a GET request under the v2
 * business path, and send prints its URL, signs it with that token and returns the response body.
 */
package com.global;

import org.scribe.builder.ServiceBuilder;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.oauth.OAuthService;

public class YelpClient {
    OAuthService service;
    Token token;

    public YelpClient(String consumerKey, String consumerSecret, String token, String tokenSecret) {
        this.service = new ServiceBuilder()
                .provider(YelpApi.class)
                .apiKey(consumerKey)
                .apiSecret(consumerSecret)
                .build();
        this.token = new Token(token, tokenSecret);
    }

    public String getBusiness(String businessID) {
        OAuthRequest request = buildGetRequest("/v2/business/" + businessID);
        return send(request);
    }

    private OAuthRequest buildGetRequest(String searchPath) {
        return new OAuthRequest(Verb.GET, "https://api.yelp.com" + searchPath);
    }

    private String send(OAuthRequest request) {
        System.out.println("Querying " + request.getCompleteUrl() + " ...");
        this.service.signRequest(this.token, request);
        Response response = request.send();
        return response.getBody();
    }
}
