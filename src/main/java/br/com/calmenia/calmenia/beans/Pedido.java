/*
 * Builds an order from a Parse record, mapping linked type, payment-kind and payment-method
 * records to enum constants by object id and converting only active order lines into ItemPedido.
 * The class keeps total and totalitens as running sums of its items: setItensPedidos recomputes
 * both from scratch, while adicionarItem and removerItem adjust them by one item. Like the other
 * beans it crosses Android Parcel boundaries as a single Gson JSON string.
 */
package br.com.calmenia.calmenia.beans;

import android.os.Parcel;
import android.os.Parcelable;

import br.com.calmenia.calmenia.enums.TipoPedido;

import com.google.gson.Gson;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Pedido implements Parcelable {
    private String id;
    private Endereco enderecoEntrega;
    private String observacao;
    private StatusPedido statusPedido;
    private TipoPedido tipoPedido;
    /**
     * Sum of item valorTotal values whenever the list goes through setItensPedidos, adicionarItem
     * or removerItem; setTotal and the Parcel constructor assign it directly without checking it
     * against the items.
     */
    private double total;
    private TipoFormaPagamento tipoFormaPagamento;
    private FormaPagamento formaPagamento;
    private boolean pago;
    private double trocoPara;
    private double valorTaxaServico;
    private double valorEntrega;
    /**
     * Sum of item quantidades, maintained alongside total by the same three methods.
     */
    private int totalitens;
    private List<PedidoCampoDeRetorno> pedidoCampoDeRetornos;
    private List<ItemPedido> itensPedidos;
    private Date dataPedido;

    /**
     * Starts with an empty list so adicionarItem can append immediately; total and totalitens
     * start at 0, consistent with that empty list.
     */
    public Pedido() {
        this.itensPedidos = new ArrayList<>();
    }

    /**
     * Copies all sixteen fields straight from a Gson-parsed temporary instance, bypassing
     * setItensPedidos, so total and totalitens keep the serialized values instead of being
     * recomputed.
     */
    protected Pedido(Parcel in) {
        Gson g = new Gson();
        Pedido aux = g.fromJson(in.readString(), Pedido.class);
        this.id = aux.getId();
        this.enderecoEntrega = aux.getEnderecoEntrega();
        this.totalitens = aux.getTotalitens();
        this.observacao = aux.getObservacao();
        this.statusPedido = aux.getStatusPedido();
        this.tipoPedido = aux.getTipoPedido();
        this.total = aux.getTotal();
        this.tipoFormaPagamento = aux.getTipoFormaPagamento();
        this.formaPagamento = aux.getFormaPagamento();
        this.pago = aux.isPago();
        this.trocoPara = aux.getTrocoPara();
        this.pedidoCampoDeRetornos = aux.getPedidoCampoDeRetornos();
        this.itensPedidos = aux.getItensPedidos();
        this.valorEntrega = aux.getValorEntrega();
        this.valorTaxaServico = aux.getValorTaxaServico();
        this.dataPedido = aux.getDataPedido();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Endereco getEnderecoEntrega() {
        return enderecoEntrega;
    }

    public void setEnderecoEntrega(Endereco enderecoEntrega) {
        this.enderecoEntrega = enderecoEntrega;
    }

    public String getObservacao() {
        return observacao;
    }

    public void setObservacao(String observacao) {
        this.observacao = observacao;
    }

    public StatusPedido getStatusPedido() {
        return statusPedido;
    }

    public void setStatusPedido(StatusPedido statusPedido) {
        this.statusPedido = statusPedido;
    }

    public TipoPedido getTipoPedido() {
        return tipoPedido;
    }

    public void setTipoPedido(TipoPedido tipoPedido) {
        this.tipoPedido = tipoPedido;
    }

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public TipoFormaPagamento getTipoFormaPagamento() {
        return tipoFormaPagamento;
    }

    public void setTipoFormaPagamento(TipoFormaPagamento tipoFormaPagamento) {
        this.tipoFormaPagamento = tipoFormaPagamento;
    }

    public FormaPagamento getFormaPagamento() {
        return formaPagamento;
    }

    public void setFormaPagamento(FormaPagamento formaPagamento) {
        this.formaPagamento = formaPagamento;
    }

    public boolean isPago() {
        return pago;
    }

    public void setPago(boolean pago) {
        this.pago = pago;
    }

    public double getTrocoPara() {
        return trocoPara;
    }

    public void setTrocoPara(double trocoPara) {
        this.trocoPara = trocoPara;
    }

    public double getValorTaxaServico() {
        return valorTaxaServico;
    }

    public void setValorTaxaServico(double valorTaxaServico) {
        this.valorTaxaServico = valorTaxaServico;
    }

    public List<ItemPedido> getItensPedidos() {
        return itensPedidos;
    }

    /**
     * Replaces the list and rebuilds both sums from zero; for two items of valorTotal 10.0 and 5.5
     * with quantities 2 and 1, total becomes 15.5 and totalitens 3, and a null list leaves both at
     * 0.
     */
    public void setItensPedidos(List<ItemPedido> itensPedidos) {
        this.itensPedidos = itensPedidos;
        this.total = 0;
        this.totalitens = 0;
        if (itensPedidos != null) {
            for (int i = 0; i < itensPedidos.size(); i++) {
                this.total += itensPedidos.get(i).getValorTotal();
                this.totalitens += itensPedidos.get(i).getQuantidade();
            }
        }
    }

    public int getTotalitens() {
        return totalitens;
    }

    public void setTotalitens(int totalitens) {
        this.totalitens = totalitens;
    }

    public double getValorEntrega() {
        return valorEntrega;
    }

    public void setValorEntrega(double valorEntrega) {
        this.valorEntrega = valorEntrega;
    }

    public List<PedidoCampoDeRetorno> getPedidoCampoDeRetornos() {
        return pedidoCampoDeRetornos;
    }

    public void setPedidoCampoDeRetornos(List<PedidoCampoDeRetorno> pedidoCampoDeRetornos) {
        this.pedidoCampoDeRetornos = pedidoCampoDeRetornos;
    }

    public Date getDataPedido() {
        return dataPedido;
    }

    public void setDataPedido(Date dataPedido) {
        this.dataPedido = dataPedido;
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

    /**
     * Appends and adds the item's current valorTotal and quantidade; later changes to that item
     * are not reflected in the sums until setItensPedidos runs again. Requires a non-null list,
     * which the constructor provides but setItensPedidos(null) removes.
     */
    public void adicionarItem(ItemPedido itemPedido) {
        this.itensPedidos.add(itemPedido);
        this.total += itemPedido.getValorTotal();
        this.totalitens += itemPedido.getQuantidade();
    }

    /**
     * Subtracts the item's current valorTotal and quantidade before removing it by index; an
     * out-of-range position makes get throw before any sum changes. If the item's values changed
     * after it was added, the subtraction uses the new values.
     */
    public void removerItem(int position) {
        ItemPedido itemPedido = this.itensPedidos.get(position);
        this.total -= itemPedido.getValorTotal();
        this.totalitens -= itemPedido.getQuantidade();
        this.itensPedidos.remove(position);
    }

    public static final Creator<Pedido> CREATOR = new Creator<Pedido>() {
        @Override
        public Pedido createFromParcel(Parcel in) {
            return new Pedido(in);
        }

        @Override
        public Pedido[] newArray(int size) {
            return new Pedido[size];
        }
    };

    /**
     * Reads an order ParseObject, using the record's creation time as the order date; optional
     * references are guarded with containsKey, while total, pago, trocopara, vlTxEntrega and
     * vlTxServico are read unconditionally.
     */
    public static Pedido getInstance(ParseObject parseObject) {
        Pedido pedido = new Pedido();
        pedido.setId(parseObject.getObjectId());
        pedido.setDataPedido(parseObject.getCreatedAt());

        if (parseObject.containsKey("enderecoEntrega")) {
            Endereco endereco = Endereco.getInstance(parseObject.getParseObject("enderecoEntrega"));
            pedido.setEnderecoEntrega(endereco);
        }

        if (parseObject.containsKey("obs")) {
            pedido.setObservacao(parseObject.getString("obs"));
        }

        if (parseObject.containsKey("status")) {
            StatusPedido statusPedido = StatusPedido.getInstance(parseObject.getParseObject("status"));
            pedido.setStatusPedido(statusPedido);
        }

        if (parseObject.containsKey("tipo")) {
            String id = parseObject.getParseObject("tipo").getObjectId();
            // Compares object ids against the enum's ids; any id that is neither KONSITE nor
            // KONDELIVERY maps to KTAKEOUT.
            if (id.equals(TipoPedido.KONSITE.getId())) {
                pedido.setTipoPedido(TipoPedido.KONSITE);
            } else if (id.equals(TipoPedido.KONDELIVERY.getId())) {
                pedido.setTipoPedido(TipoPedido.KONDELIVERY);
            } else {
                pedido.setTipoPedido(TipoPedido.KTAKEOUT);
            }
        }

        // When pedidoItens is present, the later setItensPedidos call overwrites this stored total
        // with the sum of the active items' valorTotal.
        pedido.setTotal(parseObject.getDouble("total"));

        if (parseObject.containsKey("formaPagamentoTipo")) {
            String id = parseObject.getParseObject("formaPagamentoTipo").getObjectId();
            // Only the PAGARAPP id is recognized; every other id becomes PAGARENTREGA.
            if (id.equals(TipoFormaPagamento.PAGARAPP.getId())) {
                pedido.setTipoFormaPagamento(TipoFormaPagamento.PAGARAPP);
            } else {
                pedido.setTipoFormaPagamento(TipoFormaPagamento.PAGARENTREGA);
            }
        }

        if (parseObject.containsKey("formaPagamento")) {
            String id = parseObject.getParseObject("formaPagamento").getObjectId();
            // Checked in order CHEQUE, CREDITO, DEBITO; an id matching none of them becomes
            // DINHEIRO.
            if (id.equals(FormaPagamento.CHEQUE.getId())) {
                pedido.setFormaPagamento(FormaPagamento.CHEQUE);
            } else if (id.equals(FormaPagamento.CREDITO.getId())) {
                pedido.setFormaPagamento(FormaPagamento.CREDITO);
            } else if (id.equals(FormaPagamento.DEBITO.getId())) {
                pedido.setFormaPagamento(FormaPagamento.DEBITO);
            } else {
                pedido.setFormaPagamento(FormaPagamento.DINHEIRO);
            }
        }

        pedido.setPago(parseObject.getBoolean("pago"));

        pedido.setTrocoPara(parseObject.getDouble("trocopara"));

        if (parseObject.containsKey("returnedFields")) {
            List<ParseObject> fields = parseObject.getList("returnedFields");
            List<PedidoCampoDeRetorno> campos = new ArrayList<>();
            for (int i = 0; i < fields.size(); i++) {
                PedidoCampoDeRetorno pedidoCampoDeRetorno = PedidoCampoDeRetorno.getInstance(fields.get(i));
                campos.add(pedidoCampoDeRetorno);
            }
            pedido.setPedidoCampoDeRetornos(campos);
        }

        pedido.setValorEntrega(parseObject.getDouble("vlTxEntrega"));

        if (parseObject.containsKey("pedidoItens")) {
            List<ParseObject> pedidoItens = parseObject.getList("pedidoItens");
            List<ItemPedido> itensPedidos = new ArrayList<>();
            for (int i = 0; i < pedidoItens.size(); i++) {
                // Lines whose active flag is false are dropped, so they count in neither the list
                // nor the recomputed total and totalitens.
                if (pedidoItens.get(i).getBoolean("active")) {
                    ItemPedido itemPedido = ItemPedido.getInstance(pedidoItens.get(i));
                    itensPedidos.add(itemPedido);
                }
            }
            pedido.setItensPedidos(itensPedidos);
        }

        // The service fee is stored on its own; setItensPedidos adds neither it nor vlTxEntrega
        // into total.
        pedido.setValorTaxaServico(parseObject.getDouble("vlTxServico"));

        return pedido;
    }
}
