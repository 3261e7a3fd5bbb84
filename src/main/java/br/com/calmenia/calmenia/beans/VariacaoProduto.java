/*
 * Holds an object id, an optional name, an optional VariacaoTemplate and a list of VariacaoItem
 * entries built from a Parse object. getInstance hands the template and each list entry to their
 * own factories, then sorts the entries by value before storing them. Parceling writes the whole
 * object as one Gson JSON string, and the Parcel constructor copies the fields from the decoded
 * copy. Equality and hash use only the id.
 */
package br.com.calmenia.calmenia.beans;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VariacaoProduto implements Parcelable {

    private String id;
    private String nome;
    private VariacaoTemplate variacaoTemplate;
    private List<VariacaoItem> variacoesItens;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        VariacaoProduto that = (VariacaoProduto) o;

        // Equal when the ids match or both are null. The name, template and items are ignored.
        return !(id != null ? !id.equals(that.id) : that.id != null);

    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    public VariacaoProduto() {

    }

    protected VariacaoProduto(Parcel in) {
        Gson gson = new Gson();
        // Reads back the JSON string from writeToParcel. Nested VariacaoItem values, selected
        // flags included, arrive inside that string rather than through their own CREATOR.
        VariacaoProduto aux = gson.fromJson(in.readString(), VariacaoProduto.class);
        this.id = aux.getId();
        this.nome = aux.getNome();
        this.variacaoTemplate = aux.getVariacaoTemplate();
        this.variacoesItens = aux.getVariacoesItens();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public VariacaoTemplate getVariacaoTemplate() {
        return variacaoTemplate;
    }

    public void setVariacaoTemplate(VariacaoTemplate variacaoTemplate) {
        this.variacaoTemplate = variacaoTemplate;
    }

    public List<VariacaoItem> getVariacoesItens() {
        return variacoesItens;
    }

    public void setVariacoesItens(List<VariacaoItem> variacoesItens) {
        this.variacoesItens = variacoesItens;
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

    public static final Creator<VariacaoProduto> CREATOR = new Creator<VariacaoProduto>() {
        @Override
        public VariacaoProduto createFromParcel(Parcel source) {
            return new VariacaoProduto(source);
        }

        @Override
        public VariacaoProduto[] newArray(int size) {
            return new VariacaoProduto[size];
        }
    };

    public static VariacaoProduto getInstance(ParseObject parseObject) {

        VariacaoProduto variacaoProduto = new VariacaoProduto();
        variacaoProduto.setId(parseObject.getObjectId());

        // Without these keys, nome and variacaoTemplate stay null.
        if(parseObject.containsKey("name")) {
            variacaoProduto.setNome(parseObject.getString("name"));
        }

        if(parseObject.containsKey("variationTemplate")) {
            VariacaoTemplate variacaoTemplate = VariacaoTemplate.getInstance(parseObject.getParseObject("variationTemplate"));
            variacaoProduto.setVariacaoTemplate(variacaoTemplate);
        }

        if(parseObject.containsKey("variations")) {
            List<VariacaoItem> variacaoItems = new ArrayList<>();

            // getList is called again for the loop bound and on each pass, and every entry is cast
            // to ParseObject before conversion.
            for(int i = 0; i < parseObject.getList("variations").size(); i++) {
                VariacaoItem variacaoItem = VariacaoItem.getInstance((ParseObject) parseObject.getList("variations").get(i));
                variacaoItems.add(variacaoItem);
            }

            // Sorts with VariacaoItem.compareTo in ascending value: values 15.0, 9.9 and 12.0 end
            // as 9.9, 12.0 and 15.0. When the key exists, an empty list is still stored as an
            // empty list, not null.
            Collections.sort(variacaoItems);

            variacaoProduto.setVariacoesItens(variacaoItems);

        }

        return variacaoProduto;

    }

}
