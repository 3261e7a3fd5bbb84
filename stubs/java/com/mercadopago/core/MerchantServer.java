// Plain stand-in for the Mercado Pago SDK: the merchant customer lookup, answered from the local vault.
package com.mercadopago.core;

import android.content.Context;

import com.mercadopago.adapters.ErrorHandlingCallAdapter;
import com.mercadopago.model.Customer;

public class MerchantServer {

    /**
     * Answers a Customer holding every card in the vault; the URL parts are not used.
     */
    public static ErrorHandlingCallAdapter.MyCall<Customer> getCustomer(Context context, String merchantBaseUrl,
            String merchantGetCustomerUri, String merchantAccessToken) {
        return LocalCall.success(new Customer(merchantAccessToken, CardVault.getCards(context)));
    }
}
