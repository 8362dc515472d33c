/*
 * A checked exception for a failed A/B fetch, carrying either a message or the underlying cause.
 */
package com.cydero.analytics.ab;

/**
 * Thrown when the A/B values could not be fetched.
 */
public class AbTestingException extends Exception {

    public AbTestingException(String message) {
        super(message);
    }

    public AbTestingException(Throwable cause) {
        super(cause);
    }
}
