/*
 * Checked exception carrying a message when Tor or the client cannot start.
 */
package com.jalverio;

class NotStartTorException extends Exception {
    public NotStartTorException(String s) {
        super(s);
    }
}
