// Stand-in for the Zooz payments SDK's AbstractPaymentMethod (billing): one payment-method
// request, sent by execute().
package com.zooz.api.external.requests;

import com.zooz.api.internal.exceptions.ZoozException;
import com.zooz.common.client.ecomm.beans.responses.ZoozResponseObject;
import com.zooz.common.client.ecomm.beans.server.response.ZoozServerResponse;

public abstract class AbstractPaymentMethod {

    public abstract ZoozServerResponse<? extends ZoozResponseObject> execute() throws ZoozException;
}
