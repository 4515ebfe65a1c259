// Stand-in for the Zooz payments SDK's ZoozServerResponse (billing): one answer of the server.
package com.zooz.common.client.ecomm.beans.server.response;

import com.zooz.common.client.ecomm.beans.responses.ZoozResponseObject;

public class ZoozServerResponse<T extends ZoozResponseObject> {

    private final T responseObject;

    public ZoozServerResponse(T responseObject) {
        this.responseObject = responseObject;
    }

    public T getResponseObject() {
        return responseObject;
    }
}
