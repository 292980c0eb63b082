/*
 * An unchecked exception made from either a message or a cause, so methods can raise it without
 * declaring it.
 */
package com.brisaren.uniapp.plugin.mogu.utils;

/**
 * A call the module refuses, such as a missing parameter. Its text goes back to JS as the error's
 * message.
 */
public class BadRequestException extends RuntimeException {

    public BadRequestException(String message){
        super(message);
    }

    public BadRequestException(Throwable cause){
        super(cause);
    }
}
