/*
 * Holds the fields of one payment receipt, with getters and setters and no other logic. Most
 * strings default to empty, but tax, currency, sku and note start null. Unlike most model classes
 * here, it does not implement Serializable, so Java serialization cannot write it.
 */
package com.app.model;

public class Receipt {

    /**
     * Both ints default to zero, and nothing here checks index against total.
     */
    private int index;
    private int total;

    private String paymentMethod = "";
    /**
     * Amounts are kept as text, so formatting and arithmetic belong to callers.
     */
    private String subtotal = "";
    private String amount = "";
    /**
     * tax and currency stay null until set, so getTax and getCurrency can return null.
     */
    private String tax;
    private String currency;
    private String reference = "";
    private String bank = "";
    private String lastFour = "";
    /**
     * sku and note also start null, unlike the empty-string fields around them.
     */
    private String sku;
    private String note;
    private boolean voided;
    private String date = "";
    private String time = "";
    private String cashier = "";
    private String store = "";
    private String terminal = "";

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getCashier() {
        return cashier;
    }

    public void setCashier(String cashier) {
        this.cashier = cashier;
    }

    public String getStore() {
        return store;
    }

    public void setStore(String store) {
        this.store = store;
    }

    public String getTerminal() {
        return terminal;
    }

    public void setTerminal(String terminal) {
        this.terminal = terminal;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setSubtotal(String subtotal) {
        this.subtotal = subtotal;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setLastFour(String lastFour) {
        this.lastFour = lastFour;
    }

    public String getReference() {
        return reference;
    }

    public void setBank(String bank) {
        this.bank = bank;
    }

    public String getTax() {
        return tax;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getCurrency() {
        return currency;
    }

    public void setTax(String tax) {
        this.tax = tax;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getSku() {
        return sku;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public String getNote() {
        return note;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setVoided(boolean voided) {
        this.voided = voided;
    }
}
