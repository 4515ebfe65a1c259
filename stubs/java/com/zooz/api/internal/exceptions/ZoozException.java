// Stand-in for the Zooz payments SDK's ZoozException (billing): a failed payment request.
package com.zooz.api.internal.exceptions;

public class ZoozException extends Exception {

    public ZoozException(String message) {
        super(message);
    }
}
