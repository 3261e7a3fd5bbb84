/*
 * Holds one entry built from a Parse object: its object id, an optional CategoriaFreeText and a
 * list of ItemFreeText picks. getInstance converts the Parse record and hands each nested object
 * to that type's own getInstance. Parcel transport goes through Gson. writeToParcel writes the
 * whole object as one JSON string, and the Parcel constructor reads that string back and copies
 * its fields, so both sides must stay exactly one string. Equality and hash code depend on the
 * category alone.
 */
package br.com.calmenia.calmenia.beans;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.List;

public class PedidoItemFreeText implements Parcelable {

    private String id;
    private CategoriaFreeText categoriaFreeText;
    private List<ItemFreeText> itens;

    /**
     * Android looks up this static field by name to rebuild instances from a Parcel. It routes to
     * the protected Parcel constructor.
     */
    public static final Creator<PedidoItemFreeText> CREATOR = new Creator<PedidoItemFreeText>() {
        @Override
        public PedidoItemFreeText createFromParcel(Parcel source) {
            return new PedidoItemFreeText(source);
        }

        @Override
        public PedidoItemFreeText[] newArray(int size) {
            return new PedidoItemFreeText[size];
        }
    };

    public PedidoItemFreeText() {

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PedidoItemFreeText that = (PedidoItemFreeText) o;

        // Two entries are equal when their categories are equal or both are null. id and itens are
        // ignored, so entries with the same category but different picks compare equal.
        return !(categoriaFreeText != null ? !categoriaFreeText.equals(that.categoriaFreeText) : that.categoriaFreeText != null);

    }

    @Override
    public int hashCode() {
        // Uses the same single field as equals so that equal objects share a hash. A null category
        // hashes to 0.
        return categoriaFreeText != null ? categoriaFreeText.hashCode() : 0;
    }

    protected PedidoItemFreeText(Parcel source) {
        Gson gson = new Gson();
        // Gson builds a temporary instance from the JSON string written by writeToParcel, and its
        // three fields are then copied into this one.
        PedidoItemFreeText aux = gson.fromJson(source.readString(), PedidoItemFreeText.class);
        this.id = aux.getId();
        this.categoriaFreeText = aux.getCategoriaFreeText();
        this.itens = aux.getItens();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public CategoriaFreeText getCategoriaFreeText() {
        return categoriaFreeText;
    }

    public void setCategoriaFreeText(CategoriaFreeText categoriaFreeText) {
        this.categoriaFreeText = categoriaFreeText;
    }

    public List<ItemFreeText> getItens() {
        return itens;
    }

    public void setItens(List<ItemFreeText> itens) {
        this.itens = itens;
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

    public static PedidoItemFreeText getInstance(ParseObject object) {

        PedidoItemFreeText pedidoItemFreeText = new PedidoItemFreeText();
        pedidoItemFreeText.setId(object.getObjectId());
        // Category and picks are read only when their keys exist. Otherwise the fields stay null,
        // not empty.
        if (object.containsKey("categoryFreeText")) {
            CategoriaFreeText categoriaFreeText = CategoriaFreeText.getInstance(object.getParseObject("categoryFreeText"));
            pedidoItemFreeText.setCategoriaFreeText(categoriaFreeText);
        }

        if(object.containsKey("lstPicks")) {

            List<ParseObject> picks = object.getList("lstPicks");
            List<ItemFreeText> itens = new ArrayList<>();

            for(int i = 0; i < picks.size(); i++) {
                ItemFreeText itemFreeText = ItemFreeText.getInstance(picks.get(i));
                itens.add(itemFreeText);
            }

            pedidoItemFreeText.setItens(itens);

        }

        return pedidoItemFreeText;

    }

}
