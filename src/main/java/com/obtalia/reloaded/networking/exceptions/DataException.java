package com.obtalia.reloaded.networking.exceptions;

/**
 * Thrown when data received from a server can't be read into the expected type.
 */
public class DataException extends Exception {

    public DataException(String message) {
        super(message);
    }
}
