/*
 * Turns one order-line record from a Parse backend into an ItemPedido, building its product,
 * extras, free-text entries, compositions, variations and flavors through each type's own
 * getInstance factory. The item moves between Android components as a single Gson JSON string:
 * writeToParcel serializes the object, and the Parcel constructor parses that string into a
 * temporary instance and copies its fields over. Equality and hashing compare prices, note, order,
 * product, variations and the four lists, so two items that differ only in id or quantity count as
 * equal.
 */
package br.com.calmenia.calmenia.beans;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.List;

public class ItemPedido implements Parcelable {
    private String id;
    private Pedido pedido;
    private Produto produto;
    /**
     * Starts at 1 in the no-argument constructor; Pedido adds this value into its totalitens
     * counter whenever the item is added, removed or the item list is replaced.
     */
    private int quantidade;
    private double valorUnitario;
    /**
     * Read from the vlTotal key and summed by Pedido into its total; nothing here recomputes it
     * from quantidade and valorUnitario.
     */
    private double valorTotal;
    private String observacao;
    private List<Produto> adicionais;
    private VariacaoProduto variacaoProduto;
    private VariacaoItem variacaoItem;
    private List<PedidoItemFreeText> itensFree;
    private List<PedidoItemComposicao> composicoes;
    private List<Produto> sabores;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ItemPedido that = (ItemPedido) o;

        // Equality ignores id and quantidade, and so does hashCode.
        if (Double.compare(that.valorTotal, valorTotal) != 0) return false;
        // Double.compare treats two NaN values as equal and 0.0 and -0.0 as different, which
        // matches the doubleToLongBits hashing below, so equal items hash alike.
        if (Double.compare(that.valorUnitario, valorUnitario) != 0) return false;
        if (adicionais != null ? !adicionais.equals(that.adicionais) : that.adicionais != null)
            return false;
        if (observacao != null ? !observacao.equals(that.observacao) : that.observacao != null)
            return false;
        // Pedido does not override equals, so this check passes only when both items point to the
        // same Pedido instance or both have none.
        if (pedido != null ? !pedido.equals(that.pedido) : that.pedido != null) return false;
        if (produto != null ? !produto.equals(that.produto) : that.produto != null) return false;
        if (variacaoProduto != null ? !variacaoProduto.equals(that.variacaoProduto) : that.variacaoProduto != null)
            return false;
        if (variacaoItem != null ? !variacaoItem.equals(that.variacaoItem) : that.variacaoItem != null)
            return false;
        if (itensFree != null ? !itensFree.equals(that.itensFree) : that.itensFree != null)
            return false;
        // List equality is element by element in order, and PedidoItemComposicao.equals looks only
        // at configComplemento, so compositions with the same config but different picked products
        // still compare equal here.
        if (composicoes != null ? !composicoes.equals(that.composicoes) : that.composicoes != null)
            return false;
        return sabores != null ? sabores.equals(that.sabores) : that.sabores == null;

    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        // Folds the same fields equals checks, each null field contributing 0, with the usual
        // multiply-by-31 step; id and quantidade are left out because equals ignores them and
        // equal items must hash alike.
        result = adicionais != null ? adicionais.hashCode() : 0;
        result = 31 * result + (observacao != null ? observacao.hashCode() : 0);
        result = 31 * result + (pedido != null ? pedido.hashCode() : 0);
        result = 31 * result + (produto != null ? produto.hashCode() : 0);
        // Each double is hashed through its bit pattern with the high and low 32 bits XORed; for
        // 1.0 the bits are 0x3FF0000000000000, the XOR gives 0x3FF000003FF00000 and the int cast
        // keeps 0x3FF00000, while 0.0 contributes 0.
        temp = Double.doubleToLongBits(valorUnitario);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(valorTotal);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (variacaoProduto != null ? variacaoProduto.hashCode() : 0);
        result = 31 * result + (variacaoItem != null ? variacaoItem.hashCode() : 0);
        result = 31 * result + (itensFree != null ? itensFree.hashCode() : 0);
        result = 31 * result + (composicoes != null ? composicoes.hashCode() : 0);
        result = 31 * result + (sabores != null ? sabores.hashCode() : 0);
        return result;
    }

    public ItemPedido() {
        this.quantidade = 1;
    }

    /**
     * Rebuilds an item from the JSON string written by writeToParcel; Gson fills a throwaway
     * instance and each of the thirteen fields is copied from it, so a new field must be copied
     * here too or it is lost across a Parcel.
     */
    protected ItemPedido(Parcel in) {
        Gson g = new Gson();
        ItemPedido aux = g.fromJson(in.readString(), ItemPedido.class);
        this.id = aux.getId();
        this.observacao = aux.getObservacao();
        this.quantidade = aux.getQuantidade();
        this.valorTotal = aux.getValorTotal();
        this.adicionais = aux.getAdicionais();
        this.pedido = aux.getPedido();
        this.produto = aux.getProduto();
        this.variacaoProduto = aux.getVariacaoProduto();
        this.variacaoItem = aux.getVariacaoItem();
        this.itensFree = aux.getItensFree();
        this.composicoes = aux.getComposicoes();
        this.sabores = aux.getSabores();
        this.valorUnitario = aux.getValorUnitario();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<Produto> getAdicionais() {
        return adicionais;
    }

    public void setAdicionais(List<Produto> adicionais) {
        this.adicionais = adicionais;
    }

    public String getObservacao() {
        return observacao;
    }

    public void setObservacao(String observacao) {
        this.observacao = observacao;
    }

    public Produto getProduto() {
        return produto;
    }

    public void setProduto(Produto produto) {
        this.produto = produto;
    }

    public int getQuantidade() {
        return quantidade;
    }

    public void setQuantidade(int quantidade) {
        this.quantidade = quantidade;
    }

    public double getValorTotal() {
        return valorTotal;
    }

    public void setValorTotal(double valorTotal) {
        this.valorTotal = valorTotal;
    }

    public Pedido getPedido() {
        return pedido;
    }

    public void setPedido(Pedido pedido) {
        this.pedido = pedido;
    }

    public VariacaoItem getVariacaoItem() {
        return variacaoItem;
    }

    public void setVariacaoItem(VariacaoItem variacaoItem) {
        this.variacaoItem = variacaoItem;
    }

    public List<PedidoItemFreeText> getItensFree() {
        return itensFree;
    }

    public void setItensFree(List<PedidoItemFreeText> itensFree) {
        this.itensFree = itensFree;
    }

    public List<PedidoItemComposicao> getComposicoes() {
        return composicoes;
    }

    public void setComposicoes(List<PedidoItemComposicao> composicoes) {
        this.composicoes = composicoes;
    }

    public List<Produto> getSabores() {
        return sabores;
    }

    public void setSabores(List<Produto> sabores) {
        this.sabores = sabores;
    }

    public double getValorUnitario() {
        return valorUnitario;
    }

    public void setValorUnitario(double valorUnitario) {
        this.valorUnitario = valorUnitario;
    }

    public VariacaoProduto getVariacaoProduto() {
        return variacaoProduto;
    }

    public void setVariacaoProduto(VariacaoProduto variacaoProduto) {
        this.variacaoProduto = variacaoProduto;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Gson g = new Gson();
        // Gson writes the object's fields, nested beans and lists included, as one string; that
        // single string is all that goes into the Parcel, and it is exactly what the constructor
        // reads back.
        dest.writeString(g.toJson(this));
    }

    public static final Creator<ItemPedido> CREATOR = new Creator<ItemPedido>() {
        @Override
        public ItemPedido createFromParcel(Parcel in) {
            return new ItemPedido(in);
        }

        @Override
        public ItemPedido[] newArray(int size) {
            return new ItemPedido[size];
        }
    };

    /**
     * Reads an order-line ParseObject; optional keys are checked with containsKey and left null
     * when missing, while qtd, vlTotal and vlUnitario are read unconditionally. The pedido
     * back-reference is not set here, so items built this way carry no Pedido until a caller sets
     * one.
     */
    public static ItemPedido getInstance(ParseObject parseObject) {
        ItemPedido itemPedido = new ItemPedido();
        itemPedido.setId(parseObject.getObjectId());

        // Each referenced ParseObject is converted in list order, so adicionais keeps the
        // backend's ordering, which matters because equals compares lists in order.
        if (parseObject.containsKey("adicionais")) {
            List<ParseObject> adicionaisList = parseObject.getList("adicionais");
            List<Produto> adicionais = new ArrayList<>();
            for (int i = 0; i < adicionaisList.size(); i++) {
                Produto adicional = Produto.getInstance(adicionaisList.get(i));
                adicionais.add(adicional);
            }

            itemPedido.setAdicionais(adicionais);
        }

        if (parseObject.containsKey("freeText")) {
            List<ParseObject> freeTexts = parseObject.getList("freeText");
            List<PedidoItemFreeText> pedidoItemFreeTexts = new ArrayList<>();
            for (int i = 0; i < freeTexts.size(); i++) {
                PedidoItemFreeText pedidoItemFreeText = PedidoItemFreeText.getInstance(freeTexts.get(i));
                pedidoItemFreeTexts.add(pedidoItemFreeText);
            }

            itemPedido.setItensFree(pedidoItemFreeTexts);
        }

        if (parseObject.containsKey("produto")) {
            Produto produto = Produto.getInstance(parseObject.getParseObject("produto"));
            itemPedido.setProduto(produto);
        }

        // Replaces the default of 1 from the constructor with the stored qtd value.
        itemPedido.setQuantidade(parseObject.getInt("qtd"));

        itemPedido.setValorTotal(parseObject.getDouble("vlTotal"));

        if (parseObject.containsKey("obs")) itemPedido.setObservacao(parseObject.getString("obs"));

        if (parseObject.containsKey("composition")) {
            List<ParseObject> composicoesObj = parseObject.getList("composition");
            List<PedidoItemComposicao> pedidoItens = new ArrayList<>();
            for (int i = 0; i < composicoesObj.size(); i++) {
                PedidoItemComposicao itemComposicao = PedidoItemComposicao.getInstance(composicoesObj.get(i));
                pedidoItens.add(itemComposicao);
            }
            itemPedido.setComposicoes(pedidoItens);
        }

        if (parseObject.containsKey("productVariation")) {
            VariacaoProduto variacaoProduto = VariacaoProduto.getInstance(parseObject.getParseObject("productVariation"));
            itemPedido.setVariacaoProduto(variacaoProduto);
        }

        if (parseObject.containsKey("variationPriceItem")) {
            VariacaoItem variacaoItem = VariacaoItem.getInstance(parseObject.getParseObject("variationPriceItem"));
            itemPedido.setVariacaoItem(variacaoItem);
        }

        // The key is spelled with a capital F, unlike the other keys read here, and must be kept
        // exactly so for containsKey and getList to find it.
        if (parseObject.containsKey("Flavors")) {
            List<ParseObject> flavors = parseObject.getList("Flavors");
            List<Produto> produtos = new ArrayList<>();
            for (int i = 0; i < flavors.size(); i++) {
                Produto produto = Produto.getInstance(flavors.get(i));
                produtos.add(produto);
            }
            itemPedido.setSabores(produtos);
        }

        itemPedido.setValorUnitario(parseObject.getDouble("vlUnitario"));

        return itemPedido;
    }
}
