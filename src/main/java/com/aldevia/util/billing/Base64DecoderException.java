package com.aldevia.util.billing;

/**
 * Exception thrown when Base64 decoding fails.
 */
public class Base64DecoderException extends Exception {
    public Base64DecoderException() {
        super();
    }

    /**
     * The message is kept as the exception's getMessage() text.
     */
    public Base64DecoderException(String s) {
        super(s);
    }
}
