// Plain stand-in for the Mercado Pago SDK: a card brand, read with Gson from {"id":"visa","name":"Visa"}.
package com.mercadopago.model;

public class PaymentMethod {
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
