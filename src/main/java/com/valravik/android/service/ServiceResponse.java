package com.valravik.android.service;

/**
 * Status of one answer of the messaging service; status 0 means no answer.
 */
public class ServiceResponse {
    private int statusCode;

    public ServiceResponse(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean hasError() {
        return statusCode != 200;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
