// Plain stand-in for the Mercado Pago SDK: the error a call reports to its callback.
package com.mercadopago.model;

public class ApiException {
    private final Integer status;
    private final String message;

    public ApiException(Integer status, String message) {
        this.status = status;
        this.message = message;
    }

    public Integer getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
