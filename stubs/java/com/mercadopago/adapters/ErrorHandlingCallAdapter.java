// Plain stand-in for the Mercado Pago SDK: the call and callback types of its asynchronous requests.
package com.mercadopago.adapters;

import com.mercadopago.model.ApiException;

import retrofit2.Response;

/**
 * Holds the two types an asynchronous request is made of.
 */
public final class ErrorHandlingCallAdapter {

    private ErrorHandlingCallAdapter() {
    }

    /** Gets either the response or the API error, always on the main thread. */
    public interface MyCallback<T> {
        void success(Response<T> response);

        void failure(ApiException apiException);
    }

    /** A request that answers later through a MyCallback. */
    public interface MyCall<T> {
        void cancel();

        void enqueue(MyCallback<T> callback);

        MyCall<T> clone();
    }
}
