package br.com.calmenia.calmenia.beans;

import com.parse.ParseObject;

/**
 * Name of a group of variations, such as a size (Parse class "VariationTemplate"). Kept inside
 * VariacaoProduto, so it holds only plain fields.
 */
public class VariacaoTemplate {

    private String id;
    private String nome;

    public VariacaoTemplate() {

    }

    public String getNome() {
        return nome;
    }

    /**
     * The name stays null when the key is absent.
     */
    public static VariacaoTemplate getInstance(ParseObject object) {
        VariacaoTemplate variacaoTemplate = new VariacaoTemplate();
        variacaoTemplate.id = object.getObjectId();
        if (object.containsKey("name")) variacaoTemplate.nome = object.getString("name");
        return variacaoTemplate;
    }
}
