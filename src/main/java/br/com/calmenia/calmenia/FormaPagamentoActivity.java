/*
 * Lets the user choose how to pay for the current order: in the app, on delivery or on pickup. It
 * works on three shared singletons: an open Comanda (a tab, recognized by a non-null id), the
 * Carrinho with its Pedido, and the Empresa, whose flags decide which buttons appear. Each button
 * writes the chosen payment type into the comanda when one is open, otherwise into the cart's
 * order, and persists it with update(). It then opens the next payment screen and waits for its
 * result. When that screen returns RESULT_OK, this screen hands the same result and data back to
 * its own caller and closes.
 */
package br.com.calmenia.calmenia;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import br.com.calmenia.calmenia.base.BaseActivity;
import br.com.calmenia.calmenia.beans.Carrinho;
import br.com.calmenia.calmenia.beans.Comanda;
import br.com.calmenia.calmenia.beans.Empresa;
import br.com.calmenia.calmenia.beans.FormaPagamento;
import br.com.calmenia.calmenia.beans.TipoFormaPagamento;
import br.com.calmenia.calmenia.enums.TipoPedido;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.StartCheckoutEvent;

import java.math.BigDecimal;
import java.util.Currency;

public class FormaPagamentoActivity extends BaseActivity {

    /**
     * Request code shared by all three buttons; onActivityResult checks only this code, not which
     * button started the child screen.
     */
    private final int PAGAMENTO = 9;
    private Comanda comanda;
    private Carrinho carrinho;

    private Button pagarAgora;
    private Button pagarEntrega;
    private Button pagarRetirada;

    private Empresa empresa;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forma_pagamento);

        // The singletons are read once here and used later by the click handlers, so whatever
        // state they hold when this screen opens decides every branch below.
        comanda = Comanda.getInstance();
        carrinho = Carrinho.getInstance();
        empresa = Empresa.getInstance();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        // Checkout analytics is sent only when the cart holds an order, with its total, its item
        // count and the currency named by the moeda string resource; Currency.getInstance throws
        // if that string is not a valid ISO 4217 code.
        if (carrinho.getPedido() != null) {
            Answers.getInstance().logStartCheckout(new StartCheckoutEvent()
                    .putTotalPrice(BigDecimal.valueOf(carrinho.getPedido().getTotal()))
                    .putCurrency(Currency.getInstance(getString(R.string.moeda)))
                    .putItemCount(carrinho.getPedido().getTotalitens()));
        }

        pagarAgora = (Button) findViewById(R.id.pagaragora);
        pagarEntrega = (Button) findViewById(R.id.pagarentrega);
        pagarRetirada = (Button) findViewById(R.id.pagarretirada);

        pagarAgora.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-null comanda id means the payment belongs to the open tab; of the three
                // buttons, only this branch also sets the forma de pagamento, to CREDITO.
                if (comanda.getId() != null) {

                    comanda.setTipoFormaPagamento(TipoFormaPagamento.PAGARAPP);
                    comanda.setFormaPagamento(FormaPagamento.CREDITO);
                    comanda.update();
                } else {
                    // Without an open tab, getPedido() is dereferenced directly, so the cart must
                    // already hold an order at this point.
                    carrinho.getPedido().setTipoFormaPagamento(TipoFormaPagamento.PAGARAPP);
                    carrinho.update();
                }

                Intent i = new Intent(FormaPagamentoActivity.this, PagamentoActivity.class);
                startActivityForResult(i, PAGAMENTO);

            }
        });

        pagarEntrega.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (comanda.getId() != null) {
                    comanda.setTipoFormaPagamento(TipoFormaPagamento.PAGARENTREGA);
                    comanda.update();
                } else {
                    carrinho.getPedido().setTipoFormaPagamento(TipoFormaPagamento.PAGARENTREGA);
                    carrinho.update();
                }

                Intent i = new Intent(FormaPagamentoActivity.this, PagarDepoisActivity.class);
                // The titulo extra is the only difference from the pickup button's intent; both
                // buttons open PagarDepoisActivity with the same request code.
                i.putExtra("titulo", "Pagar na entrega");
                startActivityForResult(i, PAGAMENTO);
            }
        });

        pagarRetirada.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (comanda.getId() != null) {
                    // Pickup stores PAGARENTREGA, the same type the delivery button stores, so the
                    // saved data does not tell the two apart; only the titulo passed below
                    // differs.
                    comanda.setTipoFormaPagamento(TipoFormaPagamento.PAGARENTREGA);
                    comanda.update();
                } else {
                    carrinho.getPedido().setTipoFormaPagamento(TipoFormaPagamento.PAGARENTREGA);
                    carrinho.update();
                }

                Intent i = new Intent(FormaPagamentoActivity.this, PagarDepoisActivity.class);
                i.putExtra("titulo", "Pagar na retirada");
                startActivityForResult(i, PAGAMENTO);
            }
        });

        // pagarAgora is only ever switched to visible here, so when the flag is false it keeps the
        // visibility given by the layout.
        if (empresa.isCanBuyPayingOnApp()) {
            pagarAgora.setVisibility(View.VISIBLE);
        }
        if (empresa.isCanBuyPayingOutsideApp()) {

            // With an open tab, paying outside the app means paying at the cashier, so the
            // delivery button is relabeled and reused and the pickup button is hidden.
            if (comanda.getId() != null) {
                pagarRetirada.setVisibility(View.GONE);
                pagarEntrega.setText("Pagar no Caixa");
                pagarEntrega.setVisibility(View.VISIBLE);
            } else {
                // For a cart order, KONDELIVERY shows the delivery button and every other order
                // type shows the pickup button, so at most one of the two is made visible.
                if (carrinho.getPedido().getTipoPedido() == TipoPedido.KONDELIVERY) {
                    pagarEntrega.setVisibility(View.VISIBLE);
                } else {
                    pagarRetirada.setVisibility(View.VISIBLE);
                }
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including the Up arrow, closes the screen.
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful payment result closes this screen; a cancelled one leaves the user
        // here to pick another option. Forwarding data lets the caller receive whatever the
        // payment screen returned.
        if (requestCode == PAGAMENTO && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
