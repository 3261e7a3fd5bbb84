/*
 * Lists the accepted payment methods, each bound to a fixed id string that getId returns.
 */
package br.com.calmenia.calmenia.beans;

public enum FormaPagamento {
    CHEQUE("g0VZ0Tm4CY"),
    DINHEIRO("K7F1nxPeLE"),
    DEBITO("DxX7OSnc8h"),
    CREDITO("Y33cJlFgVs");

    private String id;

    FormaPagamento(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
