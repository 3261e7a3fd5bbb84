// Plain stand-in for the Mercado Pago SDK: a call whose answer is already known (no network).
package com.mercadopago.core;

import android.os.Handler;
import android.os.Looper;

import com.mercadopago.adapters.ErrorHandlingCallAdapter;
import com.mercadopago.model.ApiException;

import retrofit2.Response;

/**
 * Delivers a fixed body or a fixed error; the callback runs later on the main looper, never
 * inside enqueue.
 */
final class LocalCall<T> implements ErrorHandlingCallAdapter.MyCall<T> {
    private final T body;
    private final ApiException apiException;
    private volatile boolean canceled;

    private LocalCall(T body, ApiException apiException) {
        this.body = body;
        this.apiException = apiException;
    }

    static <T> LocalCall<T> success(T body) {
        return new LocalCall<T>(body, null);
    }

    static <T> LocalCall<T> failure(ApiException apiException) {
        return new LocalCall<T>(null, apiException);
    }

    @Override
    public void cancel() {
        canceled = true;
    }

    @Override
    public void enqueue(final ErrorHandlingCallAdapter.MyCallback<T> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (canceled) {
                    return;
                }
                if (apiException != null) {
                    callback.failure(apiException);
                } else {
                    callback.success(Response.success(body));
                }
            }
        });
    }

    @Override
    public ErrorHandlingCallAdapter.MyCall<T> clone() {
        return new LocalCall<T>(body, apiException);
    }
}
