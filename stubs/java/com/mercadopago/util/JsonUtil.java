// Plain stand-in for the Mercado Pago SDK: JSON reading with Gson.
package com.mercadopago.util;

import com.google.gson.Gson;

public class JsonUtil {
    private static final JsonUtil instance = new JsonUtil();
    private final Gson gson = new Gson();

    public static JsonUtil getInstance() {
        return instance;
    }

    public <T> T fromJson(String json, Class<T> classOfT) {
        return gson.fromJson(json, classOfT);
    }
}
