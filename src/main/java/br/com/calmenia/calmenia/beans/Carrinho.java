/*
 * Keeps the shopping cart as one Gson JSON string under the "carrinho" key of a private
 * preferences file. The cart is reloaded on every getInstance call and rewritten after each
 * change. Mutators act on the static carrinho, the object last loaded by getInstance: they pass
 * item changes to its Pedido, then serialize the whole cart and broadcast "CARRINHOUPDATED". Gson
 * skips static fields, so that reference never enters the JSON.
 */
package br.com.calmenia.calmenia.beans;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import br.com.calmenia.calmenia.R;
import br.com.calmenia.calmenia.application.JustRestaurant;
import br.com.calmenia.calmenia.enums.TipoPedido;

import com.crashlytics.android.answers.AddToCartEvent;
import com.crashlytics.android.answers.Answers;
import com.google.gson.Gson;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.List;

public class Carrinho {

    private static Carrinho carrinho;
    private Pedido pedido;
    private Empresa empresaSelecionada;

    public Pedido getPedido() {
        return pedido;
    }

    public void setPedido(Pedido pedido) {
        this.carrinho.pedido = pedido;
        update();
    }

    public void adicionarItemAoCarrinho(ItemPedido item) {
        this.carrinho.getPedido().adicionarItem(item);
        // Currency.getInstance throws IllegalArgumentException for a moeda resource that is not an
        // ISO 4217 code, and that would happen after the item is added but before the cart is
        // saved.
        Answers.getInstance().logAddToCart(new AddToCartEvent()
                .putItemPrice(BigDecimal.valueOf(item.getValorUnitario()))
                .putCurrency(Currency.getInstance(JustRestaurant.getAppContext().getString(R.string.moeda)))
                .putItemName(item.getProduto().getDescricao())
                .putItemType(item.getProduto().getCategoria().getDescricao())
                .putCustomAttribute("Qtd", item.getQuantidade())
                .putItemId(item.getProduto().getId()));
        saveInstance(this.carrinho);
    }

    public Empresa getEmpresaSelecionada() {
        return empresaSelecionada;
    }

    public void setEmpresaSelecionada(Empresa empresaSelecionada) {
        this.empresaSelecionada = empresaSelecionada;
        update();
    }

    public void removerItemDoCarrinho(int posicao) {
        this.carrinho.getPedido().removerItem(posicao);
        saveInstance(this.carrinho);
    }

    public void setItensPedido(List<ItemPedido> itens) {
        this.carrinho.getPedido().setItensPedidos(itens);
        saveInstance(this.carrinho);
    }

    /**
     * Each call parses the stored JSON again and returns a new object, so edits on an older
     * reference count only once they are saved.
     */
    public static Carrinho getInstance() {
        SharedPreferences sharedPreferences = JustRestaurant.getAppContext().getSharedPreferences("carrinho", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        // A missing key yields a null string, for which Gson returns null, so the first run takes
        // the branch below.
        carrinho = gson.fromJson(sharedPreferences.getString("carrinho", null), Carrinho.class);
        if (carrinho == null) {
            carrinho = new Carrinho();
            // setPedido calls update, so the fresh empty cart is written and broadcast at once.
            carrinho.setPedido(new Pedido());
        } else if (carrinho.getPedido() == null) {
            carrinho.setPedido(new Pedido());
        }
        return carrinho;
    }

    public void update() {
        saveInstance(this.carrinho);
    }

    public void saveInstance(Carrinho carrinho) {
        Intent i = new Intent("CARRINHOUPDATED");
        JustRestaurant.getAppContext().sendBroadcast(i);
        Gson gson = new Gson();
        SharedPreferences sharedPreferences = JustRestaurant.getAppContext().getSharedPreferences("carrinho", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("carrinho", gson.toJson(carrinho));
        editor.apply();
    }

    public void limparCarrinho() {
        SharedPreferences sharedPreferences = JustRestaurant.getAppContext().getSharedPreferences("carrinho", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // With null stored, the next getInstance builds a fresh cart; no broadcast is sent here.
        editor.putString("carrinho", null);
        editor.apply();
    }

    /**
     * Returns true unless a case below clears it. With no type or no items, it is false only if a
     * comanda with an id is open. With KONDELIVERY, it is false once a delivery address is set,
     * and any other type gives false. Example: two items, KONDELIVERY and no address gives true.
     */
    public boolean selecionarFormaDeEntrega() {
        boolean retorno = true;
        if (this.carrinho.getPedido().getTipoPedido() == null || this.carrinho.getPedido().getItensPedidos() == null || this.carrinho.getPedido().getItensPedidos().size() <= 0) {
            // Sem pedido completo: basta haver uma comanda aberta
            if (Comanda.getInstance().getId() != null) {
                retorno = false;
            }
        } else {

            if (this.carrinho.getPedido().getTipoPedido() == TipoPedido.KONDELIVERY) {
                if (this.carrinho.getPedido().getEnderecoEntrega() != null) {
                    retorno = false;
                }
            } else {
                retorno = false;
            }
        }
        return retorno;
    }
}
