package com.jaldarix.API;

import retrofit.Callback;
import retrofit.RetrofitError;

/**
 * Retrofit callback whose failure comes as a RestError: the server's error message when it sent
 * one, else the network or conversion error's message.
 */
public abstract class RestCallback<T> implements Callback<T> {

    public abstract void failure(RestError restError);

    @Override
    public void failure(RetrofitError error) {
        RestError restError = null;
        try {
            restError = (RestError) error.getBodyAs(RestError.class);
        } catch (RuntimeException e) {
            // no readable body: keep the transport message
        }
        if (restError == null || restError.getMessage() == null) {
            restError = new RestError(error.getMessage());
        }
        failure(restError);
    }
}
