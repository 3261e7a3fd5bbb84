/*
 * Gives each order type constant a fixed string id, read through getId.
 */
package br.com.calmenia.calmenia.enums;

public enum TipoPedido {
    KONSITE("3HJz9AtH4N"),
    KONDELIVERY("BCIrAE5B3B"),
    KTAKEOUT("Ov5zPTHLMc");

    private String id;

    TipoPedido(String s) {
        id = s;
    }

    public String getId() {
        return id;
    }
}
