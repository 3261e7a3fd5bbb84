// Plain stand-in for the Mercado Pago SDK: a customer and its saved cards.
package com.mercadopago.model;

import java.util.List;

public class Customer {
    private final String id;
    private final List<Card> cards;

    public Customer(String id, List<Card> cards) {
        this.id = id;
        this.cards = cards;
    }

    public List<Card> getCards() {
        return cards;
    }
}
