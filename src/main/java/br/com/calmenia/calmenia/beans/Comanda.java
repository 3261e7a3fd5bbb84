/*
 * Stores the open comanda as one JSON string in the private "comanda" preferences file, kept the
 * same way as the cart. getInstance reloads that string on each call, so edits must be written
 * back with update or saveInstance, which also broadcast "COMANDAUPDATED". clear stores null, so
 * the next load starts empty. getInstance(ParseObject) builds a comanda from a server record and
 * replaces the static instance, without saving it.
 */
package br.com.calmenia.calmenia.beans;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import br.com.calmenia.calmenia.application.JustRestaurant;

import com.google.gson.Gson;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Comanda {

    private String id;
    private String numeroComanda;
    private List<Pedido> pedidos;
    private boolean fechada;
    private Date dataAbertura;
    private Date dataFechamento;
    private String mesa;
    private boolean pago;
    private FormaPagamento formaPagamento;
    private Pedido pedidoPai;
    private TipoFormaPagamento tipoFormaPagamento;
    private double trocoPara;
    private boolean pagarTaxa;
    private Empresa empresaSelecionada;


    public Comanda() {
    }

    /**
     * Holds the object last returned by either getInstance; Gson leaves it out of the JSON because
     * it is static.
     */
    private static Comanda instance;

    public static Comanda getInstance() {
        SharedPreferences sharedPreferences = JustRestaurant.getAppContext().getSharedPreferences("comanda", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        instance = gson.fromJson(sharedPreferences.getString("comanda", null), Comanda.class);
        // Unlike the cart, a fresh comanda is returned without being saved, so nothing is written
        // until update is called.
        if (instance == null) {
            instance = new Comanda();
            instance.setPedidos(new ArrayList<>());
        } else if(instance.getPedidos() == null){
            instance.setPedidos(new ArrayList<>());
        }
        return instance;
    }

    /**
     * Writes this object, the one the caller holds, not the static instance.
     */
    public void update() {
        saveInstance(this);
    }

    /**
     * Stores the argument, so any call overwrites the single stored comanda.
     */
    public void saveInstance(Comanda comanda) {
        Intent i = new Intent("COMANDAUPDATED");
        JustRestaurant.getAppContext().sendBroadcast(i);
        Gson gson = new Gson();
        SharedPreferences sharedPreferences = JustRestaurant.getAppContext().getSharedPreferences("comanda", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("comanda", gson.toJson(comanda));
        editor.apply();
    }

    public static void clear() {
        SharedPreferences sharedPreferences = JustRestaurant.getAppContext().getSharedPreferences("comanda", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The next getInstance then gets a null string, Gson returns null, and an empty comanda
        // with no id results; Carrinho.selecionarFormaDeEntrega treats that as no open comanda.
        editor.putString("comanda", null);
        editor.apply();
    }

    public List<Pedido> getPedidos() {
        return pedidos;
    }

    public void setPedidos(List<Pedido> pedidos) {
        this.pedidos = pedidos;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumeroComanda() {
        return numeroComanda;
    }

    public void setNumeroComanda(String numeroComanda) {
        this.numeroComanda = numeroComanda;
    }

    public boolean isFechada() {
        return fechada;
    }

    public void setFechada(boolean fechada) {
        this.fechada = fechada;
    }

    public Date getDataAbertura() {
        return dataAbertura;
    }

    public void setDataAbertura(Date dataAbertura) {
        this.dataAbertura = dataAbertura;
    }

    public Date getDataFechamento() {
        return dataFechamento;
    }

    public void setDataFechamento(Date dataFechamento) {
        this.dataFechamento = dataFechamento;
    }

    public String getMesa() {
        return mesa;
    }

    public void setMesa(String mesa) {
        this.mesa = mesa;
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

    public Pedido getPedidoPai() {
        return pedidoPai;
    }

    public void setPedidoPai(Pedido pedidoPai) {
        this.pedidoPai = pedidoPai;
    }

    public TipoFormaPagamento getTipoFormaPagamento() {
        return tipoFormaPagamento;
    }

    public void setTipoFormaPagamento(TipoFormaPagamento tipoFormaPagamento) {
        this.tipoFormaPagamento = tipoFormaPagamento;
    }

    public double getTrocoPara() {
        return trocoPara;
    }

    public void setTrocoPara(double trocoPara) {
        this.trocoPara = trocoPara;
    }

    public boolean isPagarTaxa() {
        return pagarTaxa;
    }

    public void setPagarTaxa(boolean pagarTaxa) {
        this.pagarTaxa = pagarTaxa;
    }

    public Empresa getEmpresaSelecionada() {
        return empresaSelecionada;
    }

    public void setEmpresaSelecionada(Empresa empresaSelecionada) {
        this.empresaSelecionada = empresaSelecionada;
    }

    /**
     * Only id, numeroComanda from "nome", dataAbertura from "dtAbertura" and mesa are filled;
     * pedidos stays null and the flags stay false, so callers that need the list must set it.
     */
    public static Comanda getInstance(ParseObject parseObject) {
        instance = new Comanda();
        instance.setId(parseObject.getObjectId());
        instance.setNumeroComanda(parseObject.getString("nome"));
        instance.setDataAbertura(parseObject.getDate("dtAbertura"));
        instance.setMesa(parseObject.getString("mesa"));

        return instance;
    }
}
