/*
 * Priced choice holding an object id, a double value, an optional Variacao and a local selected
 * flag. getInstance fills it from Parse, and compareTo orders items by value for sorting.
 * Parceling goes through one Gson JSON string that the Parcel constructor decodes and copies field
 * by field.
 */
package br.com.calmenia.calmenia.beans;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.parse.ParseObject;

public class VariacaoItem implements Parcelable, Comparable<VariacaoItem> {

    private String id;
    private double valor;
    private Variacao variacao;
    private boolean selected;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        VariacaoItem that = (VariacaoItem) o;

        // Equality follows the Variacao alone, which compares by its id. The value and the
        // selected flag are ignored.
        return !(variacao != null ? !variacao.equals(that.variacao) : that.variacao != null);

    }

    @Override
    public int hashCode() {
        // Uses the same field as equals. A null variacao hashes to 0.
        return variacao != null ? variacao.hashCode() : 0;
    }

    public VariacaoItem() {

    }

    protected VariacaoItem(Parcel in) {
        Gson gson = new Gson();
        // selected is part of the JSON, so a selection made in one component is carried across a
        // Parcel.
        VariacaoItem aux = gson.fromJson(in.readString(), VariacaoItem.class);
        this.id = aux.getId();
        this.valor = aux.getValor();
        this.variacao = aux.getVariacao();
        this.selected = aux.isSelected();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public double getValor() {
        return valor;
    }

    public void setValor(double valor) {
        this.valor = valor;
    }

    public Variacao getVariacao() {
        return variacao;
    }

    public void setVariacao(Variacao variacao) {
        this.variacao = variacao;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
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

    public static final Creator<VariacaoItem> CREATOR = new Creator<VariacaoItem>() {
        @Override
        public VariacaoItem createFromParcel(Parcel source) {
            return new VariacaoItem(source);
        }

        @Override
        public VariacaoItem[] newArray(int size) {
            return new VariacaoItem[size];
        }
    };

    public static VariacaoItem getInstance(ParseObject parseObject) {

        VariacaoItem variacaoItem = new VariacaoItem();
        variacaoItem.setId(parseObject.getObjectId());
        variacaoItem.setValor(parseObject.getDouble("value"));

        // Without a variation key, variacao stays null, and all such items are equal to each other
        // under equals.
        if(parseObject.containsKey("variation")) {
            Variacao variacao = Variacao.getInstance(parseObject.getParseObject("variation"));
            variacaoItem.setVariacao(variacao);
        }

        return variacaoItem;

    }

    @Override
    public int compareTo(VariacaoItem another) {
        // Sorts ascending by valor. With values 12.5 and 10.0, the first item compares as 1 and
        // sorts after the second. Two items with the same value compare as 0 even when their
        // Variacao differs, so this order does not agree with equals.
        return valor < another.valor ? -1 : valor > another.valor ? 1 : 0;
    }
}
