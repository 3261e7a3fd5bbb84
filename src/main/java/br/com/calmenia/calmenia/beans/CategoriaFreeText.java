/*
 * Holds a named group of free-text items, built from a Parse object and passed between Android
 * components as a Parcelable. Parceling writes the whole object as one Gson JSON string. The
 * Parcel constructor reads that string back into a temporary instance and copies its three fields.
 * Equality and hash code use only the id.
 */
package br.com.calmenia.calmenia.beans;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.List;

public class CategoriaFreeText implements Parcelable {


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CategoriaFreeText that = (CategoriaFreeText) o;

        // Two instances with null ids compare equal, matching hashCode's 0 for null.
        return this.id != null ? this.id.equals(that.id) : that.id == null;

    }

    @Override
    public int hashCode() {
        return this.id != null ? this.id.hashCode() : 0;
    }

    private String id;
    private String nome;
    private List<ItemFreeText> itemFreeTexts;

    public CategoriaFreeText() {
    }



    protected CategoriaFreeText(Parcel in) {
        Gson gson = new Gson();
        // Must read exactly the one string that writeToParcel writes; nested items are rebuilt by
        // Gson, not through their own CREATOR.
        CategoriaFreeText aux = gson.fromJson(in.readString(), CategoriaFreeText.class);
        this.id = aux.getId();
        this.nome = aux.getNome();
        this.itemFreeTexts = aux.getItemFreeTexts();
    }

    public static final Creator<CategoriaFreeText> CREATOR = new Creator<CategoriaFreeText>() {
        @Override
        public CategoriaFreeText createFromParcel(Parcel in) {
            return new CategoriaFreeText(in);
        }

        @Override
        public CategoriaFreeText[] newArray(int size) {
            return new CategoriaFreeText[size];
        }
    };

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

    public List<ItemFreeText> getItemFreeTexts() {
        return itemFreeTexts;
    }

    public void setItemFreeTexts(List<ItemFreeText> itemFreeTexts) {
        this.itemFreeTexts = itemFreeTexts;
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
     * The id is always copied. Name and items are copied only when the object has a "name" key,
     * and items also need "freeTextItens", so an object without those fields gives an instance
     * with just its id and a null list. Each list entry is cast to ParseObject and converted in
     * order.
     */
    public static CategoriaFreeText getInstance(ParseObject object) {
        CategoriaFreeText categoriaFreeText = new CategoriaFreeText();
        categoriaFreeText.setId(object.getObjectId());
        if (object.containsKey("name")) {
            categoriaFreeText.setNome(object.getString("name"));
            if (object.containsKey("freeTextItens")) {
                List<ItemFreeText> itens = new ArrayList<>();
                for (int i = 0; i < object.getList("freeTextItens").size(); i++) {
                    ItemFreeText itemFreeText = ItemFreeText.getInstance((ParseObject) object.getList("freeTextItens").get(i));
                    itens.add(itemFreeText);
                }
                categoriaFreeText.setItemFreeTexts(itens);
            }

        }
        return categoriaFreeText;
    }
}
