/*
 * Wraps one option's id and name plus a local selection flag. Instances are built from a Parse row
 * by getInstance. They are parcelled by serialising the whole object to JSON with Gson, then
 * reading it back into a temporary copy whose fields are copied across.
 */
package br.com.calmenia.calmenia.beans;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.parse.ParseObject;

/**
 * One free-text option (Parse class "FreeTextItem") with the user's selection flag. Parcelled as
 * one Gson JSON string, like CategoriaFreeText.
 */
public class ItemFreeText implements Parcelable {

    private String id;
    private String nome;
    /**
     * Set on screen and never read from Parse; it survives parcelling because Gson writes every
     * instance field.
     */
    private boolean selecionado;

    public ItemFreeText() {

    }

    /**
     * Each field added to the class needs a copy line here, or it is lost when the object crosses
     * a parcel.
     */
    protected ItemFreeText(Parcel in) {
        Gson gson = new Gson();
        ItemFreeText aux = gson.fromJson(in.readString(), ItemFreeText.class);
        this.id = aux.getId();
        this.nome = aux.getNome();
        this.selecionado = aux.isSelecionado();
    }

    public static final Creator<ItemFreeText> CREATOR = new Creator<ItemFreeText>() {
        @Override
        public ItemFreeText createFromParcel(Parcel in) {
            return new ItemFreeText(in);
        }

        @Override
        public ItemFreeText[] newArray(int size) {
            return new ItemFreeText[size];
        }
    };

    public String getId() {
        return id;
    }

    public String getNome() {
        return nome;
    }

    public boolean isSelecionado() {
        return selecionado;
    }

    public void setSelecionado(boolean selecionado) {
        this.selecionado = selecionado;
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
     * The name stays null when the key is absent.
     */
    public static ItemFreeText getInstance(ParseObject object) {
        ItemFreeText itemFreeText = new ItemFreeText();
        // The object must be non-null, since its id is read without a check.
        itemFreeText.id = object.getObjectId();
        if (object.containsKey("name")) itemFreeText.nome = object.getString("name");
        return itemFreeText;
    }
}
