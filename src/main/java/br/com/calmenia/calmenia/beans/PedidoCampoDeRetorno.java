/*
 * Holds one returned-field entry of an order, pairing a CampoRetorno built from its linked record
 * with the string value given for it, and crosses Android Parcel boundaries as one Gson JSON
 * string read back into a temporary instance.
 */
package br.com.calmenia.calmenia.beans;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.parse.ParseObject;

public class PedidoCampoDeRetorno implements Parcelable {
    private String id;
    private CampoRetorno campoRetorno;
    private String valor;

    public PedidoCampoDeRetorno() {
    }

    /**
     * Copies id, campoRetorno and valor from the instance Gson parses out of the single string
     * writeToParcel wrote.
     */
    protected PedidoCampoDeRetorno(Parcel in) {
        Gson g = new Gson();
        PedidoCampoDeRetorno aux = g.fromJson(in.readString(), PedidoCampoDeRetorno.class);
        this.id = aux.getId();
        this.campoRetorno = aux.getCampoRetorno();
        this.valor = aux.getValor();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public CampoRetorno getCampoRetorno() {
        return campoRetorno;
    }

    public void setCampoRetorno(CampoRetorno campoRetorno) {
        this.campoRetorno = campoRetorno;
    }

    public String getValor() {
        return valor;
    }

    public void setValor(String valor) {
        this.valor = valor;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Gson g = new Gson();
        dest.writeString(g.toJson(this));
    }

    public static final Creator<PedidoCampoDeRetorno> CREATOR = new Creator<PedidoCampoDeRetorno>() {
        @Override
        public PedidoCampoDeRetorno createFromParcel(Parcel in) {
            return new PedidoCampoDeRetorno(in);
        }

        @Override
        public PedidoCampoDeRetorno[] newArray(int size) {
            return new PedidoCampoDeRetorno[size];
        }
    };

    /**
     * Unlike the optional keys in the other factories, returnedField and value are read without a
     * containsKey check, so this code assumes the Parse record carries both.
     */
    public static PedidoCampoDeRetorno getInstance(ParseObject parseObject) {
        PedidoCampoDeRetorno pedidoCampoDeRetorno = new PedidoCampoDeRetorno();
        pedidoCampoDeRetorno.setId(parseObject.getObjectId());

        pedidoCampoDeRetorno.setCampoRetorno(
                CampoRetorno.getInstance(
                        parseObject.getParseObject("returnedField")));
        pedidoCampoDeRetorno.setValor(parseObject.getString("value"));

        return pedidoCampoDeRetorno;
    }
}
