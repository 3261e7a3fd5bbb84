/*
 * Named option holding a Parse object id and an optional name. Unlike the other beans here, it
 * parcels its two fields directly as two strings instead of one Gson JSON string.
 */
package br.com.calmenia.calmenia.beans;

import android.os.Parcel;
import android.os.Parcelable;

import com.parse.ParseObject;

public class Variacao implements Parcelable {

    private String id;
    private String nome;

    public Variacao() {

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Variacao variacao = (Variacao) o;

        // Equality and hash use only the id, so two options with the same id but different names
        // are equal.
        return !(id != null ? !id.equals(variacao.id) : variacao.id != null);

    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    protected Variacao(Parcel in) {
        // Read order must match writeToParcel, id first and then nome. Changing the order on only
        // one side swaps the two values.
        this.id = in.readString();
        this.nome = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(nome);
    }

    @Override
    public int describeContents() {
        return 0;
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

    public static final Creator<Variacao> CREATOR = new Creator<Variacao>() {
        @Override
        public Variacao createFromParcel(Parcel in) {
            return new Variacao(in);
        }

        @Override
        public Variacao[] newArray(int size) {
            return new Variacao[size];
        }
    };

    public static Variacao getInstance(ParseObject object) {

        Variacao variacao = new Variacao();
        variacao.setId(object.getObjectId());

        // Without a name key, nome stays null.
        if(object.containsKey("name")) variacao.setNome(object.getString("name"));

        return variacao;

    }

}
