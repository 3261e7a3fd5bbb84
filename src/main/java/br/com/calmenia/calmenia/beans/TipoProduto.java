package br.com.calmenia.calmenia.beans;

import com.parse.ParseObject;

/**
 * Product type (Parse class "ProductType"), shown as a tab of the menu. Kept inside beans that
 * travel by Gson, so it holds only plain fields.
 */
public class TipoProduto {

    private String id;
    private String descricao;

    public TipoProduto() {

    }

    public String getId() {
        return id;
    }

    public String getDescricao() {
        return descricao;
    }

    /**
     * The description stays null when the key is absent, as with an unfetched pointer.
     */
    public static TipoProduto getInstance(ParseObject object) {
        TipoProduto tipoProduto = new TipoProduto();
        tipoProduto.id = object.getObjectId();
        if (object.containsKey("description")) tipoProduto.descricao = object.getString("description");
        return tipoProduto;
    }
}
