package br.com.calmenia.calmenia.beans;

import com.mercadopago.model.Card;
import com.parse.ParseObject;

/**
 * Credit card saved by the user (Parse class "CreditCards"). Only the last digits and the
 * Mercado Pago ids are kept; cartaoMP is attached later from the Mercado Pago customer.
 */
public class Cartao {

    private String id;
    private String paymentId;
    private String token;
    private String ultimosDigitos;
    private String idMercadoPago;
    private Card cartaoMP;
    private boolean selecionado;
    private boolean novo;

    public Cartao() {

    }

    public String getId() {
        return id;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUltimosDigitos() {
        return ultimosDigitos;
    }

    public String getIdMercadoPago() {
        return idMercadoPago;
    }

    public Card getCartaoMP() {
        return cartaoMP;
    }

    public void setCartaoMP(Card cartaoMP) {
        this.cartaoMP = cartaoMP;
    }

    public boolean isSelecionado() {
        return selecionado;
    }

    public void setSelecionado(boolean selecionado) {
        this.selecionado = selecionado;
    }

    /**
     * True for a card added in this session, whose token is still fresh.
     */
    public boolean isNovo() {
        return novo;
    }

    public void setNovo(boolean novo) {
        this.novo = novo;
    }

    /**
     * Absent keys stay null; "idMercadoPago" is written by the server when it links the card.
     */
    public static Cartao getInstance(ParseObject object) {
        Cartao cartao = new Cartao();
        cartao.id = object.getObjectId();
        if (object.containsKey("token")) cartao.token = object.getString("token");
        if (object.containsKey("ultimosnumeros")) cartao.ultimosDigitos = object.getString("ultimosnumeros");
        if (object.containsKey("payment_method_id")) cartao.paymentId = object.getString("payment_method_id");
        if (object.containsKey("idMercadoPago")) cartao.idMercadoPago = object.getString("idMercadoPago");
        return cartao;
    }
}
