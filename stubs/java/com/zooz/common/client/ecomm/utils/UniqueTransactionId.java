// Stand-in for the Zooz payments SDK's UniqueTransactionId (billing): a new id for each payment.
package com.zooz.common.client.ecomm.utils;

import java.util.UUID;

public class UniqueTransactionId {

    public static String generateId() {
        return UUID.randomUUID().toString();
    }
}
