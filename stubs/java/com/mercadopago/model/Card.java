// Plain stand-in for the Mercado Pago SDK: a card kept in the vault.
package com.mercadopago.model;

/**
 * A saved card; its id is the first token made for it.
 */
public class Card {
    private String id;
    private String lastFourDigits;
    private String paymentMethodId;
    private Integer expirationMonth;
    private Integer expirationYear;
    private int securityCodeLength;

    private Card() {
    }

    public Card(String id, CardToken cardToken) {
        String numero = cardToken.getCardNumber();
        this.id = id;
        this.lastFourDigits = numero != null && numero.length() >= 4 ? numero.substring(numero.length() - 4) : numero;
        this.paymentMethodId = cardToken.getPaymentMethodId();
        this.expirationMonth = cardToken.getExpirationMonth();
        this.expirationYear = cardToken.getExpirationYear();
        this.securityCodeLength = cardToken.getSecurityCodeLength();
    }

    public String getId() {
        return id;
    }

    int getSecurityCodeLength() {
        return securityCodeLength > 0 ? securityCodeLength : 3;
    }
}
