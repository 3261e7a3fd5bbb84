// Plain stand-in for the Mercado Pago SDK: handling of API errors on a screen.
package com.mercadopago.util;

import android.app.Activity;

import com.mercadopago.model.ApiException;

public class ApiUtil {

    /** Ends the screen that got the error. */
    public static void finishWithApiException(Activity activity, ApiException apiException) {
        activity.finish();
    }
}
