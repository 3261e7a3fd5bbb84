/*
 * Models a product category read from a Parse object and moved between Android components as a
 * Parcelable. getInstance fills it from the Parse fields, building its product type and its add-on
 * configurations, which may in turn build further categories. Parceling serializes the whole
 * object, nested lists included, to one Gson JSON string. The Parcel constructor parses that
 * string into a temporary copy and takes over its fields. Identity for equals and hashCode is the
 * id alone.
 */
package br.com.calmenia.calmenia.beans;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CategoriaProduto implements Parcelable {

    private String id;
    private String descricao;
    private String imagem;
    private TipoProduto tipoProduto;
    private List<ConfigAdicionais> configAdicionais;
    private boolean isVinho;

    public CategoriaProduto() {

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CategoriaProduto that = (CategoriaProduto) o;

        // An instance with a null id equals only another with a null id.
        return this.id != null ? this.id.equals(that.id) : that.id == null;

    }

    @Override
    public int hashCode() {
        return this.id != null ? this.id.hashCode() : 0;
    }

    protected CategoriaProduto(Parcel in) {
        Gson gson = new Gson();
        // Reads the single string written by writeToParcel; nested ConfigAdicionais come back
        // through Gson, so their own parcel code does not run.
        CategoriaProduto aux = gson.fromJson(in.readString(), CategoriaProduto.class);
        this.id = aux.getId();
        this.descricao = aux.getDescricao();
        this.imagem = aux.getImagem();
        this.tipoProduto = aux.getTipoProduto();
        this.configAdicionais = aux.getConfigAdicionais();
        this.isVinho = aux.isVinho();
    }

    public static final Creator<CategoriaProduto> CREATOR = new Creator<CategoriaProduto>() {
        @Override
        public CategoriaProduto createFromParcel(Parcel in) {
            return new CategoriaProduto(in);
        }

        @Override
        public CategoriaProduto[] newArray(int size) {
            return new CategoriaProduto[size];
        }
    };

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public String getImagem() {
        return imagem;
    }

    public void setImagem(String imagem) {
        this.imagem = imagem;
    }

    public TipoProduto getTipoProduto() {
        return tipoProduto;
    }

    public void setTipoProduto(TipoProduto tipoProduto) {
        this.tipoProduto = tipoProduto;
    }

    public List<ConfigAdicionais> getConfigAdicionais() {
        return configAdicionais;
    }

    public void setConfigAdicionais(List<ConfigAdicionais> configAdicionais) {
        this.configAdicionais = configAdicionais;
    }

    public boolean isVinho() {
        return isVinho;
    }

    public void setVinho(boolean vinho) {
        isVinho = vinho;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Gson gson = new Gson();
        dest.writeString(gson.toJson(this));
    }


    /**
     * Only the id is set when "description" is missing, as for a nested object whose fields were
     * not loaded; every other field then keeps its default, with isVinho false.
     */
    public static CategoriaProduto getInstance(ParseObject parseObject) {

        CategoriaProduto categoriaProduto = new CategoriaProduto();
        categoriaProduto.setId(parseObject.getObjectId());
        if (parseObject.containsKey("description")) {
            categoriaProduto.setDescricao(parseObject.getString("description"));
            if (parseObject.containsKey("android")) {
                // Stores the URL of the "android" file, not its contents.
                categoriaProduto.setImagem(parseObject.getParseFile("android").getUrl());
            }

            if (parseObject.containsKey("productType")) {
                TipoProduto tipoProduto = TipoProduto.getInstance(parseObject.getParseObject("productType"));
                categoriaProduto.setTipoProduto(tipoProduto);
            }
            if (parseObject.containsKey("configAdicionais")) {
                // The list is cast to ParseObjects; each becomes a ConfigAdicionais, which may
                // build its own source categories back through this method.
                List<ParseObject> parseObjects = parseObject.getList("configAdicionais");
                List<ConfigAdicionais> configAdicionaisList = new ArrayList<>();
                for (int i = 0; i < parseObjects.size(); i++) {
                    ConfigAdicionais configAdicionais = ConfigAdicionais.getInstance(parseObjects.get(i));
                    configAdicionaisList.add(configAdicionais);
                }
                // Sorts by each entry's order, ascending; Collections.sort is stable, so entries
                // with equal order keep their server order. Example: orders 3, 1, 3 come out as 1,
                // 3, 3.
                Collections.sort(configAdicionaisList);
                categoriaProduto.setConfigAdicionais(configAdicionaisList);
            }

            categoriaProduto.setVinho(parseObject.getBoolean("isVinho"));
        }
        return categoriaProduto;
    }

}
