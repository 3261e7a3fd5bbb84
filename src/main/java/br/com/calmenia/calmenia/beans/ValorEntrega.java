/*
 * Record holding a Parse object id, a double read from the value key and the object id of the
 * linked store object. getInstance fills it from Parse. Between components it travels as one Gson
 * JSON string written by writeToParcel; the Parcel constructor decodes that string and copies the
 * three fields.
 */
package br.com.calmenia.calmenia.beans;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.parse.ParseObject;

public class ValorEntrega implements Parcelable {

    private String objectId;
    private double valor;
    private String empresaId;

    public ValorEntrega() {
    }

    protected ValorEntrega(Parcel in) {
        Gson gson = new Gson();
        // Decodes the string from writeToParcel into a temporary instance. Each field must be
        // copied from it here or it is lost after parceling.
        ValorEntrega valorEntrega = gson.fromJson(in.readString(), ValorEntrega.class);
        this.objectId = valorEntrega.getObjectId();
        this.valor = valorEntrega.getValor();
        this.empresaId = valorEntrega.getEmpresaId();
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public double getValor() {
        return valor;
    }

    public void setValor(double valor) {
        this.valor = valor;
    }

    public String getEmpresaId() {
        return empresaId;
    }

    public void setEmpresaId(String empresaId) {
        this.empresaId = empresaId;
    }

    public static ValorEntrega getInstance(ParseObject parseObject) {
        ValorEntrega valorEntrega = new ValorEntrega();
        valorEntrega.setObjectId(parseObject.getObjectId());
        valorEntrega.setValor(parseObject.getDouble("value"));
        // Only the object id of the store pointer is kept, not the store itself. This call has no
        // containsKey guard, so the record must carry a store pointer.
        valorEntrega.setEmpresaId(parseObject.getParseObject("store").getObjectId());
        return valorEntrega;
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
     * Android finds this field by name when unparceling, and it routes to the Parcel constructor.
     */
    public static final Creator<ValorEntrega> CREATOR = new Creator<ValorEntrega>() {
        @Override
        public ValorEntrega createFromParcel(Parcel in) {
            return new ValorEntrega(in);
        }

        @Override
        public ValorEntrega[] newArray(int size) {
            return new ValorEntrega[size];
        }
    };
}
