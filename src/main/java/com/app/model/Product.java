/*
 * Gathers a payment's details: amount, currency, shipping amount and method, payer name and email,
 * card and payment tokens, invoice data, processor and reconciliation ids, and a list of product
 * items. Every value is exposed only through getters.
 */
package com.app.model;

import java.util.ArrayList;

public class Product {

    /**
     * Amounts stay text, so a value such as "10.50" keeps its exact digits with no floating-point
     * rounding or parsing here.
     */
    private String amount = "";
    private String captureCode = "";
    private String currency = "";
    private String customerId = "";
    private String cvv = "";
    private String email = "";
    private String fullName = "";
    private String invoiceDetails = "";
    private String invoiceNumber = "";
    private String ipAddress = "";
    /**
     * Starts empty, not null; getItems returns this same list, so items added through it belong to
     * this product.
     */
    private ArrayList<ProductItem> items = new ArrayList<>();
    /**
     * As text, leading zeros survive: "0042" stays "0042", where an int would become 42.
     */
    private String lastFourDigits = "";
    private String paymentMethodToken = "";
    private String paymentMethodType = "";
    private String paymentToken = "";
    private String processorReferenceId = "";
    private String reconciliationId = "";
    private String shippingAmount = "";
    private String shippingMethod = "";
    /**
     * Like every other String field here, starts as "", so its getter returns "" before any value
     * is stored.
     */
    private String userDetails = "";

    public String getAmount() {
        return amount;
    }

    public String getCaptureCode() {
        return captureCode;
    }

    public String getCurrency() {
        return currency;
    }

    public String getCustomerId() {
        return customerId;
    }

    public String getCvv() {
        return cvv;
    }

    public String getEmail() {
        return email;
    }

    public String getFullName() {
        return fullName;
    }

    public String getInvoiceDetails() {
        return invoiceDetails;
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public ArrayList<ProductItem> getItems() {
        return items;
    }

    public String getLastFourDigits() {
        return lastFourDigits;
    }

    public String getPaymentMethodToken() {
        return paymentMethodToken;
    }

    public String getPaymentMethodType() {
        return paymentMethodType;
    }

    public String getPaymentToken() {
        return paymentToken;
    }

    public String getProcessorReferenceId() {
        return processorReferenceId;
    }

    public String getReconciliationId() {
        return reconciliationId;
    }

    public String getShippingAmount() {
        return shippingAmount;
    }

    public String getShippingMethod() {
        return shippingMethod;
    }

    public String getUserDetails() {
        return userDetails;
    }
}
