// Plain stand-in for the Mercado Pago SDK: tokenisation and identification types, answered locally.
package com.mercadopago.core;

import android.content.Context;

import com.mercadopago.adapters.ErrorHandlingCallAdapter;
import com.mercadopago.model.ApiException;
import com.mercadopago.model.Card;
import com.mercadopago.model.CardToken;
import com.mercadopago.model.IdentificationType;
import com.mercadopago.model.SavedCardToken;
import com.mercadopago.model.Token;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Makes random token ids. A new card is remembered in the vault under its first token id, which
 * is then its card id.
 */
public class MercadoPago {
    private final Context context;

    private MercadoPago(Context context) {
        this.context = context;
    }

    public ErrorHandlingCallAdapter.MyCall<Token> createToken(CardToken cardToken) {
        String tokenId = novoId();
        CardVault.addCard(context, new Card(tokenId, cardToken));
        return LocalCall.success(new Token(tokenId));
    }

    public ErrorHandlingCallAdapter.MyCall<Token> createToken(SavedCardToken savedCardToken) {
        if (CardVault.findCard(context, savedCardToken.getCardId()) == null) {
            return LocalCall.failure(new ApiException(404, "Cartão não encontrado"));
        }
        return LocalCall.success(new Token(novoId()));
    }

    public ErrorHandlingCallAdapter.MyCall<List<IdentificationType>> getIdentificationTypes() {
        List<IdentificationType> tipos = new ArrayList<IdentificationType>();
        tipos.add(new IdentificationType("CPF", "CPF", "number"));
        tipos.add(new IdentificationType("CNPJ", "CNPJ", "number"));
        return LocalCall.success(tipos);
    }

    private static String novoId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static class Builder {
        private Context context;

        public Builder() {
        }

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        /** The key is accepted and not used: nothing is sent anywhere. */
        public Builder setPublicKey(String publicKey) {
            return this;
        }

        public MercadoPago build() {
            if (context == null) {
                throw new IllegalStateException("context is required");
            }
            return new MercadoPago(context);
        }
    }
}
