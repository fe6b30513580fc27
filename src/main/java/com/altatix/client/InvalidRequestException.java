package com.altatix.client;

/**
 * Thrown while a request is built, before anything is sent. The clients turn it into a response
 * with success false and the message "Invalid request: ...".
 */
public class InvalidRequestException extends Exception {
    public InvalidRequestException(String message) {
        super(message);
    }

    public InvalidRequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
