package com.obtalia.reloaded.push.c2dm;

/**
 * A push registration or push server call failed; the message says why.
 */
public class PushException extends Exception {

    private static final long serialVersionUID = 1L;

    public PushException(String message) {
        super(message);
    }
}
