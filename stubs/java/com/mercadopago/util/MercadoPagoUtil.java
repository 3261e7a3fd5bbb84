// Plain stand-in for the Mercado Pago SDK: card brand icons.
package com.mercadopago.util;

import android.content.Context;

public class MercadoPagoUtil {

    /** Every brand gets the app's generic card drawable "ic_cartao"; 0 when the app has none. */
    public static int getPaymentMethodIcon(Context context, String paymentMethodId) {
        return context.getResources().getIdentifier("ic_cartao", "drawable", context.getPackageName());
    }
}
