// Plain stand-in for the Mercado Pago SDK: a saved card plus a newly typed security code.
package com.mercadopago.model;

import android.content.Context;

public class SavedCardToken {
    private final String cardId;
    private final String securityCode;

    public SavedCardToken(String cardId, String securityCode) {
        this.cardId = cardId;
        this.securityCode = securityCode;
    }

    public String getCardId() {
        return cardId;
    }

    /** The code must have the card's security-code length (3 when the card is unknown). */
    public void validateSecurityCode(Context context, Card card) throws Exception {
        int tamanho = card != null ? card.getSecurityCodeLength() : 3;
        if (!CardToken.codigoValido(securityCode, tamanho)) {
            throw new Exception("Código de segurança inválido");
        }
    }
}
