/*
 * Builds addresses from Parse rows in getInstance and moves them between screens as a Parcelable
 * whose whole state is one JSON string written by Gson. writeToParcel serialises this object. The
 * Parcel constructor parses that string into a temporary instance and copies its fields across.
 * The selection flag is never read from Parse and starts as false.
 */
package br.com.calmenia.calmenia.beans;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.parse.ParseObject;

/**
 * Delivery address of the user (Parse class "AddressUser"). Parcelled as one Gson JSON string,
 * and kept inside Pedido, so it holds only plain fields.
 */
public class Endereco implements Parcelable {

    /**
     * Each instance field goes through the Gson parcel, so a new field must also be copied in the
     * Parcel constructor and read in getInstance, or it comes back with its default.
     */
    private String id;
    private String titulo;
    private String cep;
    private String endereco;
    private String numero;
    private String complemento;
    private String bairro;
    private String cidade;
    private String estado;
    private String pontoReferencia;
    /**
     * Local state for which address is chosen; it is not read from Parse but does survive a
     * parcel.
     */
    private boolean selecionado;

    public Endereco() {

    }

    /**
     * Reads the single string written by writeToParcel. Gson leaves out null fields when writing,
     * so those fields come back null here.
     */
    protected Endereco(Parcel in) {
        Gson gson = new Gson();
        Endereco aux = gson.fromJson(in.readString(), Endereco.class);
        this.id = aux.getId();
        this.titulo = aux.getTitulo();
        this.cep = aux.getCep();
        this.endereco = aux.getEndereco();
        this.numero = aux.getNumero();
        this.complemento = aux.getComplemento();
        this.bairro = aux.getBairro();
        this.cidade = aux.getCidade();
        this.estado = aux.getEstado();
        this.pontoReferencia = aux.getPontoReferencia();
        this.selecionado = aux.isSelecionado();
    }

    /**
     * Static, so Gson ignores it when it serialises the instance fields.
     */
    public static final Creator<Endereco> CREATOR = new Creator<Endereco>() {
        @Override
        public Endereco createFromParcel(Parcel in) {
            return new Endereco(in);
        }

        @Override
        public Endereco[] newArray(int size) {
            return new Endereco[size];
        }
    };

    public String getId() {
        return id;
    }

    public String getTitulo() {
        return titulo;
    }

    public String getCep() {
        return cep;
    }

    public String getEndereco() {
        return endereco;
    }

    public String getNumero() {
        return numero;
    }

    public String getComplemento() {
        return complemento;
    }

    public String getBairro() {
        return bairro;
    }

    public String getCidade() {
        return cidade;
    }

    public String getEstado() {
        return estado;
    }

    public String getPontoReferencia() {
        return pontoReferencia;
    }

    public boolean isSelecionado() {
        return selecionado;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Gson gson = new Gson();
        // Gson writes every non-static field, selecionado included; an address with only id and
        // cep set, for example, gives JSON with those two keys plus selecionado false.
        dest.writeString(gson.toJson(this));
    }

    /**
     * Absent keys stay null, so an unfetched pointer gives an address with only its id.
     */
    public static Endereco getInstance(ParseObject object) {
        Endereco endereco = new Endereco();
        // The object must be non-null, because its id is read without a check. Every other key is
        // read only if present, so missing columns stay null rather than going through getString.
        endereco.id = object.getObjectId();
        if (object.containsKey("titulo")) endereco.titulo = object.getString("titulo");
        if (object.containsKey("cep")) endereco.cep = object.getString("cep");
        if (object.containsKey("endereco")) endereco.endereco = object.getString("endereco");
        if (object.containsKey("numero")) endereco.numero = object.getString("numero");
        if (object.containsKey("complemento")) endereco.complemento = object.getString("complemento");
        if (object.containsKey("bairro")) endereco.bairro = object.getString("bairro");
        if (object.containsKey("cidade")) endereco.cidade = object.getString("cidade");
        if (object.containsKey("estado")) endereco.estado = object.getString("estado");
        if (object.containsKey("pontoReferencia")) endereco.pontoReferencia = object.getString("pontoReferencia");
        return endereco;
    }
}
