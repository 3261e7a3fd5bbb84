package br.com.calmenia.calmenia.beans;

import com.parse.ParseObject;

/**
 * A product the user marked as favourite (Parse class "FavoriteProductUser").
 */
public class Favorito {

    private String id;
    private Produto produto;

    public Favorito() {

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setProduto(Produto produto) {
        this.produto = produto;
    }

    /**
     * The product is read only when the "product" pointer is present.
     */
    public static Favorito getInstance(ParseObject object) {
        Favorito favorito = new Favorito();
        favorito.setId(object.getObjectId());
        if (object.containsKey("product")) favorito.setProduto(Produto.getInstance(object.getParseObject("product")));
        return favorito;
    }
}
