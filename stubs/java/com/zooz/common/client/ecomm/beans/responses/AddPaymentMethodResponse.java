// Stand-in for the Zooz payments SDK's AddPaymentMethodResponse (billing): the card the server
// stored.
package com.zooz.common.client.ecomm.beans.responses;

public class AddPaymentMethodResponse extends ZoozResponseObject {

    private final String paymentMethodToken;
    private final String paymentMethodType;
    private final String lastFourDigits;

    public AddPaymentMethodResponse(String paymentMethodToken, String paymentMethodType, String lastFourDigits) {
        this.paymentMethodToken = paymentMethodToken;
        this.paymentMethodType = paymentMethodType;
        this.lastFourDigits = lastFourDigits;
    }

    public String getPaymentMethodToken() {
        return paymentMethodToken;
    }

    public String getPaymentMethodType() {
        return paymentMethodType;
    }

    public String getLastFourDigits() {
        return lastFourDigits;
    }
}
