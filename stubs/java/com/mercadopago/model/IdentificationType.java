// Plain stand-in for the Mercado Pago SDK: a document type (CPF, CNPJ).
package com.mercadopago.model;

public class IdentificationType {
    private final String id;
    private final String name;
    private final String type;

    public IdentificationType(String id, String name, String type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** "number" when the document has digits only. */
    public String getType() {
        return type;
    }
}
