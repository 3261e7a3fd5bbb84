package br.com.calmenia.calmenia.beans;

/**
 * Two constants, each carrying a fixed id string returned by getId.
 */
public enum TipoFormaPagamento {

    PAGARAPP("Pg4zMMZuDs"), PAGARENTREGA("0O6n12RZnw");

    private String id;

    TipoFormaPagamento(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
