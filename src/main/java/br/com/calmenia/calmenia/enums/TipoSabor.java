/*
 * Pairs each constant with the type name that getTipo returns.
 */
package br.com.calmenia.calmenia.enums;

public enum TipoSabor {
    KTYPE("KType"), KCATEGORY("KCategory");

    private String tipo;

    TipoSabor(String t) {
        tipo = t;
    }

    public String getTipo() {
        return tipo;
    }
}
