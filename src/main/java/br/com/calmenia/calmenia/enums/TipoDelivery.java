/*
 * Gives each delivery type constant a fixed string id, read through getId.
 */
package br.com.calmenia.calmenia.enums;

public enum TipoDelivery {
    ALL("OPUJ0CjTMF"),
    POLIGONO("svCtuIWU4t"),
    CEP("gZghvfej7u"),
    BAIRRO("IcIHNP1pok");

    private String id;

    TipoDelivery(String s) {
        id = s;
    }

    public String getId() {
        return id;
    }
}
