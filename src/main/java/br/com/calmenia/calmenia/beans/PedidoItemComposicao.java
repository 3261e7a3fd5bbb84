/*
 * Represents one composition choice on an order line: the complement configuration it belongs to
 * plus the products picked under it, built from a Parse record whose picks list is converted
 * product by product. Equality and hashing use only the configuration, so ItemPedido's list
 * comparison treats two compositions as the same whenever they share a config, whatever was
 * picked. It crosses Android Parcel boundaries as one Gson JSON string.
 */
package br.com.calmenia.calmenia.beans;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.List;

public class PedidoItemComposicao implements Parcelable {
    private String id;
    private ConfigAdicionais configComplemento;
    private List<Produto> produtos;

    public PedidoItemComposicao() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PedidoItemComposicao that = (PedidoItemComposicao) o;

        // id and produtos are ignored; for example two compositions with equal configs but picks
        // [A] and [B] are equal, and two with null configs are equal too.
        return configComplemento != null ? configComplemento.equals(that.configComplemento) : that.configComplemento == null;

    }

    @Override
    public int hashCode() {
        // Matches equals by hashing configComplemento alone, with 0 when it is null.
        return configComplemento != null ? configComplemento.hashCode() : 0;
    }

    /**
     * Copies the three fields from the instance Gson parses out of the string written by
     * writeToParcel.
     */
    protected PedidoItemComposicao(Parcel in) {
        Gson g = new Gson();
        PedidoItemComposicao aux = g.fromJson(in.readString(), PedidoItemComposicao.class);
        this.id = aux.getId();
        this.produtos = aux.getProdutos();
        this.configComplemento = aux.getConfigComplemento();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<Produto> getProdutos() {
        return produtos;
    }

    public void setProdutos(List<Produto> produtos) {
        this.produtos = produtos;
    }

    public ConfigAdicionais getConfigComplemento() {
        return configComplemento;
    }

    public void setConfigComplemento(ConfigAdicionais configComplemento) {
        this.configComplemento = configComplemento;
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

    public static final Creator<PedidoItemComposicao> CREATOR = new Creator<PedidoItemComposicao>() {
        @Override
        public PedidoItemComposicao createFromParcel(Parcel in) {
            return new PedidoItemComposicao(in);
        }

        @Override
        public PedidoItemComposicao[] newArray(int size) {
            return new PedidoItemComposicao[size];
        }
    };

    public static PedidoItemComposicao getInstance(ParseObject parseObject) {
        PedidoItemComposicao pedidoItemComposicao = new PedidoItemComposicao();
        pedidoItemComposicao.setId(parseObject.getObjectId());

        if (parseObject.containsKey("configComplemento")) {
            ConfigAdicionais configAdicionais =
                    ConfigAdicionais.getInstance(
                            parseObject.getParseObject("configComplemento"));
            pedidoItemComposicao.setConfigComplemento(configAdicionais);
        }

        // Picks are converted in list order; when lstPicks is missing, produtos stays null rather
        // than becoming an empty list.
        if (parseObject.containsKey("lstPicks")) {
            List<ParseObject> list = parseObject.getList("lstPicks");
            List<Produto> produtos = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                Produto produto = Produto.getInstance(list.get(i));
                produtos.add(produto);
            }
            pedidoItemComposicao.setProdutos(produtos);
        }

        return pedidoItemComposicao;
    }
}
