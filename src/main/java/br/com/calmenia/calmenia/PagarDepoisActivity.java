/*
 * Lets the user pick a pay-on-delivery payment method and submit either the open comanda (when the
 * Comanda singleton has an id) or the cart's order. onCreate wires the views, makes visible the
 * payment options the business enables, and shows either the comanda totals panel or the cart
 * totals panel. Either confirm button runs finalizarListener, which checks the chosen method and
 * the change amount and then calls finalizarPedido. finalizarPedido asks EmpresaDao whether the
 * business is open, finalizes on a background AsyncTask and opens PedidoConcluidoActivity. When
 * that screen returns RESULT_OK, this one also returns RESULT_OK and finishes.
 */
package br.com.calmenia.calmenia;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.calmenia.calmenia.base.BaseActivity;
import br.com.calmenia.calmenia.beans.Carrinho;
import br.com.calmenia.calmenia.beans.Comanda;
import br.com.calmenia.calmenia.beans.Empresa;
import br.com.calmenia.calmenia.beans.FormaPagamento;
import br.com.calmenia.calmenia.beans.TipoFormaPagamento;
import br.com.calmenia.calmenia.dao.ComandaDao;
import br.com.calmenia.calmenia.dao.EmpresaDao;
import br.com.calmenia.calmenia.dao.PedidoDao;
import br.com.calmenia.calmenia.enums.TipoPedido;
import br.com.calmenia.calmenia.listeners.DaoListener;
import br.com.calmenia.calmenia.utils.MoneyTextWatcher;

import java.text.NumberFormat;

public class PagarDepoisActivity extends BaseActivity {

    /**
     * Shared cart singleton; its order is the one submitted whenever the comanda has no id.
     */
    private Carrinho carrinho;

    private LinearLayout carrinhoHolder, comandaholder;
    private CoordinatorLayout coordinatorLayout;
    private TextView infoTaxaEntrega, infoTotalItens, taxaEntrega, totalPedido, totalCarrinho;
    private TextView totalComanda, totalTaxaServico, totalItensComanda, valorTotal;

    private Button confirmar;
    private Button finalizarComanda;

    private LinearLayout cartaoDebito;
    private LinearLayout cartaoCredito;
    private LinearLayout cheque;
    private LinearLayout dinheiro;
    private LinearLayout dinheiroHolder;
    private EditText troco;
    private LinearLayout trocoHolder;

    private ImageView cartaoDebitoSelecionado;
    private ImageView cartaoCreditoSelecionado;
    private ImageView chequeSelecionado;
    private ImageView dinheiroSelecionado;

    /**
     * Request code for PedidoConcluidoActivity; onActivityResult reacts only to this code.
     */
    private final int CONCLUIDO = 17;

    private Empresa empresa;
    /**
     * A non-null id on this singleton selects comanda mode. Every branch in this class tests
     * getId() != null to choose between the comanda and the cart.
     */
    private Comanda comanda;

    /**
     * Blocks a second submission while the open check is pending. It is set before the check and
     * cleared on every callback path as soon as the answer arrives.
     */
    private boolean finalizando = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pagar_depois);

        // All three singletons are read once here and reused by every listener below.
        comanda = Comanda.getInstance();

        empresa = Empresa.getInstance();

        carrinho = Carrinho.getInstance();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        // The title comes from the caller's "titulo" extra.
        getSupportActionBar().setTitle(getIntent().getStringExtra("titulo"));

        totalComanda = (TextView) findViewById(R.id.totalcomanda);
        totalTaxaServico = (TextView) findViewById(R.id.taxaservico);
        totalItensComanda = (TextView) findViewById(R.id.totalitenscomanda);
        valorTotal = (TextView) findViewById(R.id.valortotal);

        finalizarComanda = (Button) findViewById(R.id.finalizarcomanda);
        // Both buttons share finalizarListener, so the comanda panel and the cart panel submit the
        // same way.
        finalizarComanda.setOnClickListener(finalizarListener);

        carrinhoHolder = (LinearLayout) findViewById(R.id.carrinhoholder);
        comandaholder = (LinearLayout) findViewById(R.id.comandaholder);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator);
        infoTaxaEntrega = (TextView) findViewById(R.id.infotaxaentrega);
        infoTotalItens = (TextView) findViewById(R.id.totalitens);
        taxaEntrega = (TextView) findViewById(R.id.taxaentrega);
        totalPedido = (TextView) findViewById(R.id.totalpedido);
        totalCarrinho = (TextView) findViewById(R.id.totalcarrinho);
        confirmar = (Button) findViewById(R.id.finalizar);
        confirmar.setOnClickListener(finalizarListener);
        cartaoDebito = (LinearLayout) findViewById(R.id.cartaodebito);
        cartaoDebitoSelecionado = (ImageView) findViewById(R.id.cartaodebitoselecionado);
        cartaoCredito = (LinearLayout) findViewById(R.id.credito);
        cartaoCreditoSelecionado = (ImageView) findViewById(R.id.creditoselecionado);
        cheque = (LinearLayout) findViewById(R.id.cheque);
        chequeSelecionado = (ImageView) findViewById(R.id.chequeselecionado);
        dinheiroHolder = (LinearLayout) findViewById(R.id.dinheiroholder);
        dinheiro = (LinearLayout) findViewById(R.id.dinheiro);
        dinheiroSelecionado = (ImageView) findViewById(R.id.dinheiroselecionado);
        trocoHolder = (LinearLayout) findViewById(R.id.trocoholder);
        troco = (EditText) findViewById(R.id.troco);
        // The watcher formats the typed change as currency; MoneyTextWatcher.removeMask turns it
        // back into a number when the order is submitted.
        troco.addTextChangedListener(new MoneyTextWatcher(troco));

        // Each option is turned visible only when the business accepts it; nothing here hides an
        // option.
        if (empresa.isDebito()) {
            cartaoDebito.setVisibility(View.VISIBLE);
        }
        if (empresa.isCredito()) {
            cartaoCredito.setVisibility(View.VISIBLE);
        }
        if (empresa.isDinheiro()) {
            dinheiroHolder.setVisibility(View.VISIBLE);
        }
        if (empresa.isCheque()) {
            cheque.setVisibility(View.VISIBLE);
        }

        // Each option listener shows its own check mark, hides the other three, and stores the
        // method on the comanda or on the cart's order. Only cash shows the change field.
        cartaoDebito.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cartaoDebitoSelecionado.setVisibility(View.VISIBLE);
                        if (comanda.getId() != null) {
                            comanda.setFormaPagamento(FormaPagamento.DEBITO);
                        } else {
                            carrinho.getPedido().setFormaPagamento(FormaPagamento.DEBITO);
                        }
                        cartaoCreditoSelecionado.setVisibility(View.GONE);
                        chequeSelecionado.setVisibility(View.GONE);
                        dinheiroSelecionado.setVisibility(View.GONE);
                        // Hiding the change field does not clear its text. The text is read only
                        // when the stored method is DINHEIRO.
                        trocoHolder.setVisibility(View.GONE);
                    }
                }
        );
        cartaoCredito.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cartaoCreditoSelecionado.setVisibility(View.VISIBLE);
                        if (comanda.getId() != null) {
                            comanda.setFormaPagamento(FormaPagamento.CREDITO);
                        } else {
                            carrinho.getPedido().setFormaPagamento(FormaPagamento.CREDITO);
                        }
                        cartaoDebitoSelecionado.setVisibility(View.GONE);
                        chequeSelecionado.setVisibility(View.GONE);
                        dinheiroSelecionado.setVisibility(View.GONE);
                        trocoHolder.setVisibility(View.GONE);
                    }
                }
        );
        cheque.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        chequeSelecionado.setVisibility(View.VISIBLE);
                        if (comanda.getId() != null) {
                            comanda.setFormaPagamento(FormaPagamento.CHEQUE);
                        } else {
                            carrinho.getPedido().setFormaPagamento(FormaPagamento.CHEQUE);
                        }
                        cartaoCreditoSelecionado.setVisibility(View.GONE);
                        cartaoDebitoSelecionado.setVisibility(View.GONE);
                        dinheiroSelecionado.setVisibility(View.GONE);
                        trocoHolder.setVisibility(View.GONE);
                    }
                }
        );
        dinheiro.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dinheiroSelecionado.setVisibility(View.VISIBLE);
                        if (comanda.getId() != null) {
                            comanda.setFormaPagamento(FormaPagamento.DINHEIRO);
                        } else {
                            carrinho.getPedido().setFormaPagamento(FormaPagamento.DINHEIRO);
                        }
                        cartaoCreditoSelecionado.setVisibility(View.GONE);
                        chequeSelecionado.setVisibility(View.GONE);
                        cartaoDebitoSelecionado.setVisibility(View.GONE);
                        trocoHolder.setVisibility(View.VISIBLE);
                    }
                }
        );

        // The same id test picks which totals are computed and which panel is shown.
        if (this.comanda.getId() != null) {
            updateComanda();
            comandaholder.setVisibility(View.VISIBLE);
            carrinhoHolder.setVisibility(View.GONE);
        } else {
            updateCarrinho();
            comandaholder.setVisibility(View.GONE);
            carrinhoHolder.setVisibility(View.VISIBLE);
        }

    }


    /**
     * Marks the payment type as PAGARENTREGA and persists it, then asks whether the business is
     * open for the order type. A comanda always uses KONSITE; a cart order uses its own type. A
     * non-cancelable progress dialog covers the screen until a callback dismisses it.
     */
    private void finalizarPedido() {

        if (!finalizando) {

            finalizando = true;

            TipoPedido tipo;

            if (this.comanda.getId() != null) {
                this.comanda.setTipoFormaPagamento(TipoFormaPagamento.PAGARENTREGA);
                // The payment type is persisted before the open check, so it stays saved even when
                // the business turns out to be closed.
                this.comanda.update();
                tipo = TipoPedido.KONSITE;
            } else {
                tipo = this.carrinho.getPedido().getTipoPedido();
                this.carrinho.getPedido().setTipoFormaPagamento(TipoFormaPagamento.PAGARENTREGA);
                this.carrinho.update();
            }

            final ProgressDialog p = new ProgressDialog(this);
            p.setMessage(getString(R.string.aguarde));
            p.setCancelable(false);
            p.show();

            EmpresaDao.getInstance().isEmpresaOpen(tipo, new DaoListener() {
                @Override
                public void onSuccess(Object object) {

                    finalizando = false;
                    // The DAO result is unboxed as a boolean that says whether the business is
                    // open for tipo.
                    boolean aberto = (boolean) object;

                    if (aberto) {

                        // The finalize calls run in doInBackground, off the main thread.
                        // onPostExecute runs back on the main thread, where it can start
                        // activities and touch views.
                        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
                            @Override
                            protected Boolean doInBackground(Void... params) {
                                if (PagarDepoisActivity.this.comanda.getId() != null) {
                                    return ComandaDao.getInstance().finalizarComanda(comanda, null);
                                } else {
                                    return PedidoDao.getInstance().finalizarPedido(carrinho, null);
                                }
                            }

                            @Override
                            protected void onPostExecute(Boolean o) {
                                super.onPostExecute(o);
                                if (o) {
                                    if (PagarDepoisActivity.this.comanda.getId() != null) {
                                        Intent i = new Intent(PagarDepoisActivity.this, PedidoConcluidoActivity.class);
                                        // For a comanda, its parent order goes in as "pedido",
                                        // together with the comanda flag and number.
                                        // PedidoConcluidoActivity uses these to show its comanda
                                        // panel.
                                        i.putExtra("pedido", comanda.getPedidoPai());
                                        i.putExtra("comanda", true);
                                        i.putExtra("numero", comanda.getNumeroComanda());
                                        startActivityForResult(i, CONCLUIDO);
                                        // The singleton is cleared only after the intent carrying
                                        // its data has been started.
                                        Comanda.clear();
                                    } else {
                                        Intent i = new Intent(PagarDepoisActivity.this, PedidoConcluidoActivity.class);
                                        i.putExtra("pedido", carrinho.getPedido());
                                        startActivityForResult(i, CONCLUIDO);
                                        // The cart is emptied only after the confirmation screen
                                        // has been started with its order.
                                        carrinho.limparCarrinho();
                                    }
                                } else {
                                    Snackbar.make(coordinatorLayout, "Não foi possivel concluir o pedido, tente novamente por gentileza!", Snackbar.LENGTH_LONG).show();
                                }

                                // The dialog is dismissed on both success and failure.
                                p.dismiss();

                            }
                        };

                        task.execute();

                    } else {

                        finalizando = false;
                        p.dismiss();

                        // Business closed: the order stays unsubmitted and the user can try again.
                        estabelecimentoFechado();

                    }

                }

                @Override
                public void onError() {

                    finalizando = false;
                    p.dismiss();
                    // A failed check shows the same "closed" dialog as a closed business.
                    estabelecimentoFechado();

                }
            });

        }

    }

    /**
     * The order total is the items total plus the delivery value. For example, items 30.00 and
     * delivery 5.00 show 35.00. The delivery row is shown only for KONDELIVERY, but the sum always
     * includes getValorEntrega.
     */
    private void updateCarrinho() {

        // Currency formatting follows the device's default locale.
        NumberFormat numberFormat = NumberFormat.getCurrencyInstance();

        infoTotalItens.setText("Total " + carrinho.getPedido().getTotalitens() + " itens: ");

        totalCarrinho.setText(numberFormat.format(carrinho.getPedido().getTotal()));
        totalPedido.setText(numberFormat.format(carrinho.getPedido().getTotal() + carrinho.getPedido().getValorEntrega()));
        if (carrinho.getPedido().getTipoPedido() == TipoPedido.KONDELIVERY) {
            infoTaxaEntrega.setVisibility(View.VISIBLE);
            taxaEntrega.setVisibility(View.VISIBLE);
            taxaEntrega.setText(numberFormat.format(carrinho.getPedido().getValorEntrega()));
        } else {
            infoTaxaEntrega.setVisibility(View.GONE);
            taxaEntrega.setVisibility(View.GONE);
        }

    }

    /**
     * Adds up the item counts, totals and service fees of every order in the comanda. A fee counts
     * only when isPagarTaxa is true. For example, orders of 20.00 and 30.00 with fees of 2.00 and
     * 3.00 show 50.00 plus 5.00, a total of 55.00; without the fee the total is 50.00.
     */
    private void updateComanda() {

        NumberFormat numberFormat = NumberFormat.getCurrencyInstance();

        double valorTaxaServico = 0.0;
        double valorTotalAux = 0.0;

        int totalItensAux = 0;

        for (int i = 0; i < comanda.getPedidos().size(); i++) {
            totalItensAux += comanda.getPedidos().get(i).getTotalitens();
            if (comanda.isPagarTaxa()) {
                valorTaxaServico += comanda.getPedidos().get(i).getValorTaxaServico();
            }
            valorTotalAux += comanda.getPedidos().get(i).getTotal();
        }

        totalItensComanda.setText("Total " + totalItensAux + " itens: ");
        totalTaxaServico.setText(numberFormat.format(valorTaxaServico));
        totalComanda.setText(numberFormat.format(valorTotalAux));
        valorTotal.setText(numberFormat.format(valorTaxaServico + valorTotalAux));

    }

    /**
     * Requires a payment method first. For cash, it either confirms that no change is needed or
     * checks that the change amount covers what is owed, and only then calls finalizarPedido.
     */
    private View.OnClickListener finalizarListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The payment form is read from the comanda when one is open, else from the cart.
            FormaPagamento forma = comanda.getId() != null ? comanda.getFormaPagamento() : carrinho.getPedido().getFormaPagamento();
            if (forma != null) {
                if (forma == FormaPagamento.DINHEIRO) {
                    // An empty field asks for confirmation. "Não preciso" submits without setting
                    // trocoPara; "Preciso" only closes the dialog.
                    if (troco.getText().toString().equals("")) {
                        // Use the Builder class for convenient dialog construction
                        AlertDialog.Builder builder = new AlertDialog.Builder(PagarDepoisActivity.this);
                        builder.setMessage("Você realmente não precisa de troco?");
                        builder.setPositiveButton("Não preciso", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                finalizarPedido();
                            }
                        });
                        builder.setNegativeButton("Preciso", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                    } else {

                        Double valorDigitadoTroco = MoneyTextWatcher.removeMask(troco);

                        Double valorDevido;

                        // Recomputes the same comanda total as updateComanda, because only the
                        // formatted text was kept there.
                        if (comanda.getId() != null) {
                            double valorTaxaServico = 0.0;
                            double valorTotalAux = 0.0;

                            for (int i = 0; i < comanda.getPedidos().size(); i++) {
                                if (comanda.isPagarTaxa()) {
                                    valorTaxaServico += comanda.getPedidos().get(i).getValorTaxaServico();
                                }
                                valorTotalAux += comanda.getPedidos().get(i).getTotal();
                            }
                            valorDevido = valorTaxaServico + valorTotalAux;
                        } else {

                            valorDevido = carrinho.getPedido().getTotal() + carrinho.getPedido().getValorEntrega();
                        }

                        // The amount to change must be at least the amount due; an equal amount
                        // passes. For example, with 55.00 due, 50.00 is refused and 100.00 stores
                        // trocoPara = 100.00.
                        if (valorDigitadoTroco < valorDevido) {

                            // Use the Builder class for convenient dialog construction
                            AlertDialog.Builder builder = new AlertDialog.Builder(PagarDepoisActivity.this);
                            builder.setMessage("O valor de troco não pode ser menor que o valor do pedido!");
                            builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                            builder.show();

                        } else {

                            if (comanda.getId() != null) {
                                // trocoPara is stored only after the amount passes the check.
                                comanda.setTrocoPara(valorDigitadoTroco);
                            } else {
                                carrinho.getPedido().setTrocoPara(valorDigitadoTroco);
                            }

                            finalizarPedido();
                        }
                    }
                } else {
                    finalizarPedido();
                }
            } else {
                // No payment method was chosen, so nothing is submitted.
                Snackbar.make(coordinatorLayout, "Selecione um tipo de pagamento por gentileza.", Snackbar.LENGTH_LONG).show();
            }
        }
    };


    /**
     * Shared by the closed-business result and the error callback of the open check.
     */
    private void estabelecimentoFechado() {

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Desculpe, mas o estabelecimento se encontra fechado para esse tipo de pedido!");
        builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.show();

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Every menu item, the Up arrow included, finishes without setting a result, so the caller
        // gets the default RESULT_CANCELED.
        this.finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Passes the confirmation screen's RESULT_OK on so the caller can close as well.
        if (requestCode == CONCLUIDO && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            this.finish();
        }
    }

}
