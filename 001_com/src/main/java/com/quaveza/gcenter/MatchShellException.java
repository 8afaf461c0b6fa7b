/*
 * A checked exception that carries only its message.
 */
package com.quaveza.gcenter;

/**
 * The SDK jar does not match this shell (version or market).
 */
public class MatchShellException extends Exception {

    public MatchShellException(String message) {
        super(message);
    }
}
