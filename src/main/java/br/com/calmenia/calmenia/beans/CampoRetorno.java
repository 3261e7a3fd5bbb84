package br.com.calmenia.calmenia.beans;

import com.parse.ParseObject;

/**
 * Name of a field returned with an order (Parse class "ReturnedField"). Kept inside
 * PedidoCampoDeRetorno, so it holds only plain fields.
 */
public class CampoRetorno {

    private String id;
    private String nome;

    public CampoRetorno() {

    }

    public String getNome() {
        return nome;
    }

    /**
     * PedidoCampoDeRetorno passes the pointer without a presence check, so a null object gives
     * an empty instance, whose name is null.
     */
    public static CampoRetorno getInstance(ParseObject object) {
        CampoRetorno campoRetorno = new CampoRetorno();
        if (object == null) return campoRetorno;
        campoRetorno.id = object.getObjectId();
        if (object.containsKey("name")) campoRetorno.nome = object.getString("name");
        return campoRetorno;
    }
}
