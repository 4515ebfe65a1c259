/*
 * A checked exception of the agent that carries only a message.
 */
package com.valravik.android.service;

public class PyzeException extends Exception {

    public PyzeException(String message) {
        super(message);
    }
}
