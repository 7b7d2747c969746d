package com.jaldarix.API;

/**
 * An API failure as the screens see it: a message to show.
 */
public class RestError {
    private final String message;

    public RestError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
