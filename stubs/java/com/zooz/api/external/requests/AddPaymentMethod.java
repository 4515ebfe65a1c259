// Stand-in for the Zooz payments SDK's AddPaymentMethod (billing): the Zooz server cannot be
// reached from this host, so a card is never added and execute() always fails (unpaid).
package com.zooz.api.external.requests;

import com.zooz.api.external.control.ControllerConfiguration;
import com.zooz.api.internal.exceptions.ZoozException;
import com.zooz.common.client.ecomm.beans.client.beans.ClientPaymentMethodDetails;
import com.zooz.common.client.ecomm.beans.responses.AddPaymentMethodResponse;
import com.zooz.common.client.ecomm.beans.server.response.ZoozServerResponse;

public class AddPaymentMethod extends AbstractPaymentMethod {

    private final String paymentToken;
    private final String email;
    private final String customerLoginId;
    private final ClientPaymentMethodDetails details;
    private final boolean rememberPaymentMethod;
    private final ControllerConfiguration configuration;

    public AddPaymentMethod(String paymentToken, String email, String customerLoginId, ClientPaymentMethodDetails details,
                            boolean rememberPaymentMethod, ControllerConfiguration configuration) {
        this.paymentToken = paymentToken;
        this.email = email;
        this.customerLoginId = customerLoginId;
        this.details = details;
        this.rememberPaymentMethod = rememberPaymentMethod;
        this.configuration = configuration;
    }

    @Override
    public ZoozServerResponse<AddPaymentMethodResponse> execute() throws ZoozException {
        throw new ZoozException("Payment method not added: the payment server " + configuration.getServerUrl() + " is not reachable");
    }
}
