/*
 * Shows one past order and lets the user place it again. The order comes either as a parcelable
 * intent extra or by id through PedidoDao, and both paths end in montarPedido, which fills the
 * header views and adds one inflated row per item. The refazer menu action asks EmpresaDao whether
 * the establishment is open for the order's type. For delivery and takeout it then asks the user
 * to confirm the average waiting time. It then reprices every item with updatePreco, stores the
 * order in the Carrinho singleton, returns RESULT_OK and closes. Pricing and waiting times are
 * read from the Empresa singleton.
 */
package br.com.calmenia.calmenia;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.calmenia.calmenia.base.BaseActivity;
import br.com.calmenia.calmenia.beans.Carrinho;
import br.com.calmenia.calmenia.beans.Empresa;
import br.com.calmenia.calmenia.beans.FormaPagamento;
import br.com.calmenia.calmenia.beans.ItemFreeText;
import br.com.calmenia.calmenia.beans.ItemPedido;
import br.com.calmenia.calmenia.beans.Pedido;
import br.com.calmenia.calmenia.beans.PedidoCampoDeRetorno;
import br.com.calmenia.calmenia.beans.PedidoItemComposicao;
import br.com.calmenia.calmenia.beans.PedidoItemFreeText;
import br.com.calmenia.calmenia.beans.Produto;
import br.com.calmenia.calmenia.dao.EmpresaDao;
import br.com.calmenia.calmenia.dao.PedidoDao;
import br.com.calmenia.calmenia.enums.TipoSomaSabor;
import br.com.calmenia.calmenia.listeners.DaoListener;
import br.com.calmenia.calmenia.utils.Utils;

import java.text.NumberFormat;

public class VerPedidoActivity extends BaseActivity {

    private Toolbar toolbar;
    private CoordinatorLayout coordinatorLayout;
    private TextView status;
    private TextView valorTotal;
    private TextView formaPagamento;
    /**
     * Keeps the visibility it has in the layout unless montarPedido finds a cash payment with a
     * non-zero change amount.
     */
    private LinearLayout trocoHolder;
    private TextView troco;
    private LinearLayout itensHolder;
    /**
     * Set either from the intent extra or inside the lookup callback; montarPedido and the reorder
     * action both read it and assume it has been set.
     */
    private Pedido pedido;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ver_pedido);

        toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        coordinatorLayout = findViewById(R.id.coordinator);
        valorTotal = findViewById(R.id.valortotal);
        status = findViewById(R.id.status);
        formaPagamento = findViewById(R.id.formapagamento);
        trocoHolder = findViewById(R.id.holdertroco);
        troco = findViewById(R.id.troco);
        itensHolder = findViewById(R.id.holderitens);

        // The two extras are checked independently: with "pedido" the screen renders at once, with
        // "id" it renders only when the DAO callback delivers the order.
        if (getIntent().hasExtra("pedido")) {
            this.pedido = getIntent().getParcelableExtra("pedido");
            montarPedido();
        }

        if (getIntent().hasExtra("id")) {
            // The dialog cannot be cancelled, so it blocks the screen until the lookup reports
            // back; both the success and the error callback dismiss it.
            final ProgressDialog p = new ProgressDialog(this);
            p.setMessage(getString(R.string.aguarde));
            p.setCancelable(false);
            p.show();

            PedidoDao.getInstance().buscarPedidoPorId(getIntent().getStringExtra("id"), new DaoListener() {
                @Override
                public void onSuccess(Object object) {
                    // The cast relies on the DAO handing a Pedido to onSuccess; the views are
                    // filled before the dialog is dismissed.
                    pedido = (Pedido) object;
                    montarPedido();
                    p.dismiss();
                }

                @Override
                public void onError() {
                    // On failure pedido is left unchanged and nothing is rendered, so the views
                    // keep their layout defaults.
                    Snackbar.make(coordinatorLayout, "Não foi possível vizualizar pedido, tente novamente.", Snackbar.LENGTH_LONG).show();
                    p.dismiss();
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu supplies the refazer item handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_ver_pedido, menu);
        return true;
    }

    // Recalcula o valor unitário e total do item conforme variação, sabores e adicionais
    private void updatePreco(ItemPedido itemPedido) {
        // Starts from the product's base price; a chosen variation replaces that base price
        // completely rather than adding to it.
        double valorDouble = itemPedido.getProduto().getValor();

        if (itemPedido.getVariacaoItem() != null)
            valorDouble = itemPedido.getVariacaoItem().getValor();

        // With MAISCARO the unit price is the highest of the base and all flavour prices.
        // Otherwise it is the average over the base plus every flavour, leaving out a flavour
        // without variations when a variation is chosen, as MAISCARO skips it. For example, a base
        // of 30 with flavours at 40 and 50 gives 50 with MAISCARO and (30+40+50)/3 = 40 otherwise.
        if (itemPedido.getSabores() != null) {
            if (Empresa.getInstance().getTipoSomaSabor() == TipoSomaSabor.MAISCARO) {
                double valorSabor = valorDouble;
                for (int i = 0; i < itemPedido.getSabores().size(); i++) {
                    if (itemPedido.getVariacaoItem() != null) {
                        if (itemPedido.getSabores().get(i).getVariacoesProdutos() != null) {
                            double valor = Utils.precoPorVariacao(itemPedido.getSabores().get(i), itemPedido.getVariacaoItem());
                            if (valor > valorSabor) {
                                valorSabor = valor;
                            }
                        }
                    } else {
                        double valor = itemPedido.getSabores().get(i).getValor();
                        if (valor > valorSabor) {
                            valorSabor = valor;
                        }
                    }
                }
                valorDouble = valorSabor;
            } else {
                int entradas = 1;
                for (int i = 0; i < itemPedido.getSabores().size(); i++) {
                    if (itemPedido.getVariacaoItem() != null) {
                        if (itemPedido.getSabores().get(i).getVariacoesProdutos() != null) {
                            double valor = Utils.precoPorVariacao(itemPedido.getSabores().get(i), itemPedido.getVariacaoItem());
                            valorDouble = valorDouble + valor;
                            entradas++;
                        }
                    } else {
                        double valor = itemPedido.getSabores().get(i).getValor();
                        valorDouble = valorDouble + valor;
                        entradas++;
                    }
                }

                // The divisor counts the base price as one share plus each counted flavour.
                valorDouble = valorDouble / entradas;
            }
        }

        // Add-on prices are summed once per unit, regardless of how many add-ons share a name.
        double valorDoubleAdicionais = 0;

        if (itemPedido.getAdicionais() != null) {
            for (int i = 0; i < itemPedido.getAdicionais().size(); i++) {
                valorDoubleAdicionais = valorDoubleAdicionais + itemPedido.getAdicionais().get(i).getValor();
            }
        }

        // Add-ons join the unit price before quantity is applied: unit 40 with add-ons 5 and 3 and
        // quantity 2 gives a unit price of 48 and a total of 96.
        double valorTotalDouble = (valorDouble + valorDoubleAdicionais) * itemPedido.getQuantidade();

        itemPedido.setValorTotal(valorTotalDouble);
        itemPedido.setValorUnitario(valorDouble + valorDoubleAdicionais);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only refazer starts the reorder flow; any other item, including the up arrow enabled in
        // onCreate, simply finishes the activity.
        if (item.getItemId() == R.id.refazer) {

            final ProgressDialog p = new ProgressDialog(this);
            p.setMessage("Aguarde...");
            p.setCancelable(false);
            p.show();

            // Opening hours are checked for this order's own type, and the listener receives a
            // Boolean telling whether it is open.
            EmpresaDao.getInstance().isEmpresaOpen(pedido.getTipoPedido(), new DaoListener() {
                @Override
                public void onSuccess(Object object) {
                    p.dismiss();

                    boolean aberto = (Boolean) object;

                    if (aberto) {
                        // Delivery and takeout ask for confirmation first, showing the average
                        // waiting time configured for that type; on-site orders go straight to
                        // repricing.
                        switch (pedido.getTipoPedido()) {
                            case KONDELIVERY:
                                AlertDialog.Builder builder = new AlertDialog.Builder(VerPedidoActivity.this);
                                builder.setTitle("Confirmar");
                                builder.setMessage("O tempo de entrega é de: " + Utils.getTempoEspera(Empresa.getInstance().getTempoMedioEntrega()) + ". Deseja continuar?");
                                builder.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                        // Prices are recomputed only after the user confirms, so
                                        // answering "Não" leaves the stored item prices untouched.
                                        for (int i = 0; i < pedido.getItensPedidos().size(); i++) {
                                            ItemPedido itemPedido = pedido.getItensPedidos().get(i);
                                            updatePreco(itemPedido);
                                        }

                                        // The repriced list is set back on the order before the
                                        // order is handed to the cart singleton.
                                        pedido.setItensPedidos(pedido.getItensPedidos());
                                        Carrinho.getInstance().setPedido(pedido);
                                        // The caller gets RESULT_OK and can read the order back
                                        // from Carrinho.
                                        setResult(RESULT_OK);
                                        finish();
                                    }
                                });
                                builder.setNegativeButton("Não", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                builder.show();
                                break;
                            case KTAKEOUT:
                                AlertDialog.Builder builderRetirada = new AlertDialog.Builder(VerPedidoActivity.this);
                                builderRetirada.setTitle("Confirmar");
                                // Same flow as delivery, but the waiting time comes from the
                                // takeout setting.
                                builderRetirada.setMessage("O tempo para entrega é de: " + Utils.getTempoEspera(Empresa.getInstance().getTempoMedioTakeout()) + ". Deseja continuar?");
                                builderRetirada.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                        for (int i = 0; i < pedido.getItensPedidos().size(); i++) {
                                            ItemPedido itemPedido = pedido.getItensPedidos().get(i);
                                            updatePreco(itemPedido);
                                        }

                                        pedido.setItensPedidos(pedido.getItensPedidos());
                                        Carrinho.getInstance().setPedido(pedido);
                                        setResult(RESULT_OK);
                                        finish();
                                    }
                                });
                                builderRetirada.setNegativeButton("Não", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                builderRetirada.show();
                                break;
                            case KONSITE:
                                // On-site orders are repriced and sent to the cart without any
                                // confirmation dialog.
                                for (int i = 0; i < pedido.getItensPedidos().size(); i++) {
                                    ItemPedido itemPedido = pedido.getItensPedidos().get(i);
                                    updatePreco(itemPedido);
                                }

                                pedido.setItensPedidos(pedido.getItensPedidos());
                                Carrinho.getInstance().setPedido(pedido);
                                setResult(RESULT_OK);
                                finish();
                                break;
                        }
                    } else {
                        // A closed establishment only shows a notice; the order is neither
                        // repriced nor put in the cart.
                        estabelecimentoFechado();
                    }
                }

                @Override
                public void onError() {
                    // On a failed check the progress dialog is closed and a generic error is
                    // shown, leaving the order as it was.
                    p.dismiss();
                    Snackbar.make(coordinatorLayout, getString(R.string.errogenerico), Snackbar.LENGTH_LONG).show();
                }
            });
        } else {
            finish();
        }

        // The superclass result is returned for every item, including after the asynchronous check
        // has been started.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Informational dialog whose single button only closes it; the user stays on this screen.
     */
    private void estabelecimentoFechado() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Desculpe, mas o estabelecimento se encontra fechado para esse tipo de pedido!");
        builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private class RefazerPedidoTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            for (int i = 0; i < pedido.getItensPedidos().size(); i++) {
            }

            return null;
        }
    }

    private void montarPedido() {
        // The currency format follows the device's default locale and is reused for the total, the
        // change and each item's value.
        NumberFormat format = NumberFormat.getCurrencyInstance();

        // With return fields the title becomes their "name: value" pairs joined by ", ", for
        // example "Mesa: 5, Senha: 12"; otherwise it falls back to the order id.
        if (pedido.getPedidoCampoDeRetornos() != null && pedido.getPedidoCampoDeRetornos().size() > 0) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < pedido.getPedidoCampoDeRetornos().size(); i++) {
                builder.append(pedido.getPedidoCampoDeRetornos().get(i).getCampoRetorno().getNome() + ": " + pedido.getPedidoCampoDeRetornos().get(i).getValor());

                if (i != pedido.getPedidoCampoDeRetornos().size() -1) {
                    builder.append(", ");
                }
            }
            setTitle(builder.toString());
        } else {
            setTitle("PEDIDO #" + pedido.getId());
        }

        // The displayed total includes the delivery fee: a total of 50 with a delivery fee of 5
        // shows 55 in the local currency.
        valorTotal.setText(format.format(pedido.getTotal() + pedido.getValorEntrega()));
        status.setText(pedido.getStatusPedido().getNome());

        // Any payment that is not debit, credit or cheque is labelled cash, and only in that case
        // can the change row appear.
        if (pedido.getFormaPagamento() == FormaPagamento.DEBITO) {
            formaPagamento.setText("Cartão de débito");
        } else if (pedido.getFormaPagamento() == FormaPagamento.CREDITO) {
            formaPagamento.setText("Cartão de crédito");
        } else if (pedido.getFormaPagamento() == FormaPagamento.CHEQUE) {
            formaPagamento.setText("Cheque");
        } else {
            formaPagamento.setText("Dinheiro ");
            // A change value of 0 means no change was requested, so the holder keeps its layout
            // visibility.
            if (pedido.getTrocoPara() != 0){
                trocoHolder.setVisibility(View.VISIBLE);
                troco.setText(format.format(pedido.getTrocoPara()));
            }
        }

        if (pedido.getItensPedidos() != null) {
            for (int k = 0; k <  pedido.getItensPedidos().size(); k++) {
                // Each item gets its own row, inflated without a parent so that addView at the end
                // of the loop attaches it.
                View holder = View.inflate(this, R.layout.meu_pedido_item, null);

                ItemPedido item = pedido.getItensPedidos().get(k);
                StringBuilder builderDescricao = new StringBuilder();
                StringBuilder builderTitulo = new StringBuilder();

                // The title puts the quantity on its own line above the product name, and flavours
                // are appended later with slashes, for example "2x" then
                // "Pizza/Calabresa/Mussarela".
                builderTitulo.append(item.getQuantidade() + "x");
                builderTitulo.append("\n");
                builderTitulo.append(item.getProduto().getNome());

                if (item.getAdicionais() != null && item.getAdicionais().size() > 0) {
                    for (int i = 0; i < item.getAdicionais().size(); i++) {
                        // Every add-on is listed as "1x", whatever the item quantity is.
                        builderDescricao.append("• 1x adicional de " + item.getAdicionais().get(i).getNome());
                        builderDescricao.append("\n");
                    }
                }

                // Products inside each composition and the entries of each free-text group are
                // each listed as a separate bullet line.
                if (item.getComposicoes() != null && item.getComposicoes().size() > 0) {
                    for (int i = 0; i < item.getComposicoes().size(); i++) {
                        for (int j = 0; j < item.getComposicoes().get(i).getProdutos().size(); j++) {
                            builderDescricao.append("• " + item.getComposicoes().get(i).getProdutos().get(j).getNome());
                            builderDescricao.append("\n");
                        }
                    }
                }

                if (item.getItensFree() != null && item.getItensFree().size() > 0) {
                    for (int i = 0; i < item.getItensFree().size(); i++) {
                        for (int j = 0; j < item.getItensFree().get(i).getItens().size(); j++) {
                            builderDescricao.append("• " + item.getItensFree().get(i).getItens().get(j).getNome());
                            builderDescricao.append("\n");
                        }
                    }
                }

                // Flavours go into the title rather than the description, so they appear next to
                // the product name.
                if (item.getSabores() != null && item.getSabores().size() > 0) {
                    for (int i = 0; i < item.getSabores().size(); i++) {
                        builderTitulo.append("/");
                        builderTitulo.append(item.getSabores().get(i).getNome());
                    }
                }

                TextView descricao = holder.findViewById(R.id.descricao);
                descricao.setText(builderDescricao.toString());

                TextView nome = holder.findViewById(R.id.nome);
                nome.setText(builderTitulo.toString());

                TextView observacao = holder.findViewById(R.id.observacao);
                // The note is shown only when it is neither null nor empty; otherwise the view is
                // removed from the layout with GONE.
                if (item.getObservacao() != null && !item.getObservacao().equals("")) {
                    observacao.setText("Observação:\n" + item.getObservacao());
                    observacao.setVisibility(View.VISIBLE);
                } else {
                    observacao.setVisibility(View.GONE);
                }

                TextView valorTotalItem = holder.findViewById(R.id.valortotal);
                // Shows the item's stored total as received; it is recalculated only by
                // updatePreco when the order is redone.
                valorTotalItem.setText(format.format(item.getValorTotal()));

                itensHolder.addView(holder);
            }
        }
    }
}
