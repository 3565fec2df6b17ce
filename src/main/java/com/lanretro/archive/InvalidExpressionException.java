package com.lanretro.archive;

/**
 * A query or filter expression that cannot be parsed.
 */
public class InvalidExpressionException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidExpressionException(String message) {
        super(message);
    }
}
