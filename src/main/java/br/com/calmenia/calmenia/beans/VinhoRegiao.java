package br.com.calmenia.calmenia.beans;

import com.parse.ParseObject;

/**
 * Wine region (Parse class "Regiao"). Kept inside Produto, so it holds only plain fields.
 * Identity is the id alone, because products are grouped with it as a HashMap key.
 */
public class VinhoRegiao {

    private String id;
    private String nome;

    public VinhoRegiao() {

    }

    /**
     * The name stays null when the key is absent.
     */
    public VinhoRegiao(ParseObject object) {
        this.id = object.getObjectId();
        if (object.containsKey("name")) this.nome = object.getString("name");
    }

    public String getNome() {
        return nome;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        VinhoRegiao that = (VinhoRegiao) o;

        return this.id != null ? this.id.equals(that.id) : that.id == null;
    }

    @Override
    public int hashCode() {
        return this.id != null ? this.id.hashCode() : 0;
    }
}
