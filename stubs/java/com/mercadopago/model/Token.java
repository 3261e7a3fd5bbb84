// Plain stand-in for the Mercado Pago SDK: a card token.
package com.mercadopago.model;

public class Token {
    private final String id;

    public Token(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
