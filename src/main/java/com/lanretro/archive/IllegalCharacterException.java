/*
 * Reports a bad character in an expression, together with its position.
 */
package com.lanretro.archive;

public class IllegalCharacterException extends InvalidExpressionException {

    private static final long serialVersionUID = 1L;

    public IllegalCharacterException(int ch, int pos) {
        // A ch of zero or less is shown as EOS.
        super(String.format("Illegal character (%s) at %d", ch > 0 ? "" + (char) ch : "EOS", pos));
    }
}
