/*
 * Builds the request bodies for a payment flow from a Product model. Each public builder assembles
 * nested org.json objects from Product getters and returns their string form, or an empty string
 * if any step throws, so callers must treat "" as failure. buildOpenPayment nests an invoice
 * (items from buildItemsArray, optional shipping) and a user object inside paymentDetails.
 * buildSaleRequest picks a sale or an authorize command by payment method type.
 * buildTransactionJson flattens fields into a parameter string through AppUtils.jsonToParams. The
 * methods share no state.
 */
package com.biz;

import com.app.model.Product;
import com.app.model.ProductItem;
import com.global.PaptapApplication;

import devTools.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentJsonBuilder {
    /**
     * Returns the openPayment command with paymentDetails and customerDetails; any exception,
     * including one from a null Product field or a null customerLoginName, is printed and yields
     * "".
     */
    public static String buildOpenPayment(Product product, String customerLoginName) {
        try {
            JSONObject obj = new JSONObject();
            JSONObject invoice = new JSONObject();
            invoice.put("number", product.getInvoiceNumber());
            invoice.put("additionalDetails", product.getInvoiceDetails());
            JSONArray items = buildItemsArray(product.getItems());
            invoice.put("items", items);
            // Shipping is added only when the amount string is exactly not "0", so "0.00" or ""
            // still add the block, while a null amount throws and the method returns "".
            if (!product.getShippingAmount().equals("0")) {
                JSONObject shipping = new JSONObject();
                shipping.put("amount", product.getShippingAmount());
                shipping.put("method", product.getShippingMethod());
                invoice.put("shippingDetails", shipping);
            }
            JSONObject user = new JSONObject();
            user.put("firstName", product.getFullName());
            user.put("additionalDetails", product.getUserDetails());

            JSONObject objPymnt = new JSONObject();
            objPymnt.put("amount", product.getAmount());
            objPymnt.put("currencyCode", product.getCurrency());
            objPymnt.put("invoice", invoice);
            objPymnt.put("user", user);

            JSONObject objCustDetails = new JSONObject();

            objCustDetails.put("customerLoginID", product.getCustomerId());
            // The two regexes turn a backslash-escaped quote back into a plain one, so O\'Neil is
            // sent as O'Neil and \" becomes ".
            objCustDetails.put("customerLoginName", customerLoginName.replaceAll("\\\\'", "'")
                    .replaceAll("\\\\\"", "\""));

            obj.put("command", "openPayment");
            obj.put("paymentDetails", objPymnt);
            obj.put("customerDetails", objCustDetails);
            return obj.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Sends a direct sale for the "CreditCard" type and an authorizePayment command for any other
     * type; the type is compared in three separate places, so all three branches must stay in step
     * when a type is added.
     */
    public static String buildSaleRequest(Product product, String bizId) {
        try {
            JSONObject paymentDetails = new JSONObject();
            // Card payments carry the CVV, an empty redirect and 3-D Secure off; other methods get
            // a redirect to the checkout verify page, built from the base URL setting, the
            // business id and the payment token, plus a flag allowing card payment.
            if (product.getPaymentMethodType().equals("CreditCard")) {
                paymentDetails.put("cvvNumber", product.getCvv());
                paymentDetails.put("redirectUrl", "");
                paymentDetails.put("authorize3DSecure", false);

            } else {
                paymentDetails.put("redirectUrl", String.format("%s/checkout/verify_sale.php?bizid=%s&pytoken=%s",
                        AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()), bizId,
                        product.getPaymentToken()));
                paymentDetails.put("allowPayPalCreditCardPayment", true);
            }

            JSONObject paymentMethod = new JSONObject();
            // Only card payments send a saved paymentMethodToken; other types are identified by
            // type alone.
            if (product.getPaymentMethodType().equals("CreditCard")) {
                paymentMethod.put("paymentMethodToken", product.getPaymentMethodToken());
                paymentMethod.put("paymentMethodType", product.getPaymentMethodType());
                paymentMethod.put("paymentMethodDetails", paymentDetails);

            } else {
                paymentMethod.put("paymentMethodType", product.getPaymentMethodType());
                paymentMethod.put("paymentMethodDetails", paymentDetails);
            }

            JSONObject saleRequest = new JSONObject();

            // sale request
            if (product.getPaymentMethodType().equals("CreditCard")) {
                // Card sales include the client IP address; the authorize branch does not send it.
                saleRequest.put("command", "sale");
                saleRequest.put("paymentToken", product.getPaymentToken());
                saleRequest.put("ipAddress", product.getIpAddress());
                saleRequest.put("paymentMethod", paymentMethod);

            } else {

                // AUTHORIZE request
                saleRequest.put("command", "authorizePayment");
                saleRequest.put("paymentToken", product.getPaymentToken());
                saleRequest.put("paymentMethod", paymentMethod);
            }

            return saleRequest.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Puts invoice, processor, card, amount and payer fields into one object and converts it with
     * AppUtils.jsonToParams (flag true) into a parameter string; any exception is printed and ""
     * is returned.
     */
    public static String buildTransactionJson(Product product) {
        try {
            JSONObject transactionJson = new JSONObject();
            transactionJson.put("invoiceID", product.getInvoiceNumber());
            transactionJson.put("processorReferenceId", product.getProcessorReferenceId());
            transactionJson.put("captureCode", product.getCaptureCode());
            transactionJson.put("reconciliationId", product.getReconciliationId());
            transactionJson.put("paymentMethodToken", product.getPaymentMethodToken());
            transactionJson.put("paymentMethodType", product.getPaymentMethodType());
            transactionJson.put("cvvNumber", product.getCvv());
            transactionJson.put("ipAddress", product.getIpAddress());
            transactionJson.put("amount", product.getAmount());
            transactionJson.put("currency", product.getCurrency());
            transactionJson.put("ufullname", product.getFullName());
            transactionJson.put("uEmail", product.getEmail());
            transactionJson.put("lastFourDigits", product.getLastFourDigits());
            transactionJson.put("paymentToken", product.getPaymentToken());
            String postBody = AppUtils.jsonToParams(transactionJson, true);
            return postBody;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Maps each ProductItem to an object in list order, reading quantity from getShortDescription
     * and price from getModel. A JSONException on one item is printed and that item is still
     * appended with the keys set before the failure. A null list throws, which buildOpenPayment
     * turns into "".
     */
    private static JSONArray buildItemsArray(ArrayList<ProductItem> items) {
        JSONArray jArr = new JSONArray();
        for (int i = 0; i < items.size(); i++) {
            ProductItem item = items.get(i);
            JSONObject objItem = new JSONObject();
            try {
                objItem.put("name", item.getDescription());
                objItem.put("quantity", item.getShortDescription());
                objItem.put("totalPrice", item.getTotalPrice());
                objItem.put("price", item.getModel());
                objItem.put("item_id", item.getEan());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jArr.put(objItem);
        }
        return jArr;
    }
}
