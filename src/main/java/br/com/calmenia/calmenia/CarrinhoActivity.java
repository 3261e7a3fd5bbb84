/*
 * Shows the current order's items grouped under category headers, lets the user change quantities
 * or remove items, and keeps the item count, order total and delivery fee up to date. onCreate
 * wires the views and takes the Carrinho singleton, then montarCarrinho picks the list or the
 * empty state and starts MontarCarrinhoTask. The task groups items by category in the background,
 * rebuilds itensAux in section order and installs the sectioned adapter. The plus and minus
 * listeners edit items in itensAux, updatePreco sums the totals again, and updateCarrinho shows
 * and saves them. Continuing opens payment for a result, and RESULT_OK is passed back to the
 * caller.
 */
package br.com.calmenia.calmenia;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.calmenia.calmenia.adapters.CarrinhoAdapter;
import br.com.calmenia.calmenia.base.BaseActivity;
import br.com.calmenia.calmenia.beans.Carrinho;
import br.com.calmenia.calmenia.beans.CategoriaProduto;
import br.com.calmenia.calmenia.beans.ItemPedido;
import br.com.calmenia.calmenia.custom.SimpleSectionedRecyclerViewAdapter;
import br.com.calmenia.calmenia.enums.TipoPedido;
import br.com.calmenia.calmenia.listeners.ButtonItemClickListener;
import br.com.calmenia.calmenia.utils.Utils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CarrinhoActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private TextView totalCarrinho;
    private TextView infoTaxaEntrega;
    private TextView infoTotalItens;

    private LinearLayout carrinhoHolder;

    private Button continuar;
    private Button adicionar;

    private LinearLayout vazio;
    private TextView taxaEntrega;
    private Carrinho carrinho;
    /**
     * Flat list of items in section order, built in MontarCarrinhoTask.onPostExecute and then
     * shared with the order; the listener positions index into it. It is null until that method
     * has run.
     */
    private List<ItemPedido> itensAux;
    private CarrinhoAdapter adapter;
    /**
     * Request code for the payment screen, matched in onActivityResult.
     */
    private final int FORMAPAGAMENTO = 9;


    /**
     * Adds one unit and then recalculates prices, so the line total and the cart totals change
     * together.
     */
    private ButtonItemClickListener maisListener = new ButtonItemClickListener() {

        @Override
        public void onClick(int position) {
            //atualizar item
            itensAux.get(position).setQuantidade(itensAux.get(position).getQuantidade() + 1);
            updatePreco(itensAux.get(position));
            // Only the inner adapter is notified; the section headers keep their positions because
            // no item is added or removed.
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * At quantity 1 this asks before removing the item; above 1 it only subtracts, so this
     * listener never takes a quantity below 1.
     */
    private ButtonItemClickListener menosListener = new ButtonItemClickListener() {
        @Override
        public void onClick(final int position) {

            if (itensAux.get(position).getQuantidade() == 1) {

                AlertDialog.Builder builder = new AlertDialog.Builder(CarrinhoActivity.this);
                builder.setMessage(getString(R.string.removeritem));
                builder.setNegativeButton(getString(R.string.nao), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });

                builder.setPositiveButton(getString(R.string.sim), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        //confirmação para remover da quantidade de item
                        // itensAux is this order's item list, so one removal updates both and the totals.
                        carrinho.getPedido().removerItem(position);
                        updateCarrinho();
                        // The sections are rebuilt as on opening, so each header stays over its
                        // items; once the last item is removed the empty-state view replaces the
                        // list and the totals panel.
                        montarCarrinho();
                        dialogInterface.dismiss();
                    }
                });

                builder.show();
            } else {
                //atualizar item
                itensAux.get(position).setQuantidade(itensAux.get(position).getQuantidade() - 1);
                // Same recalculation as in maisListener, run after the decrement so the totals
                // reflect the new quantity.
                updatePreco(itensAux.get(position));
                adapter.notifyDataSetChanged();
            }

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carrinho);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        carrinhoHolder = (LinearLayout) findViewById(R.id.carrinhoholder);
        infoTaxaEntrega = (TextView) findViewById(R.id.infotaxaentrega);
        infoTotalItens = (TextView) findViewById(R.id.totalitens);
        taxaEntrega = (TextView) findViewById(R.id.taxaentrega);
        totalCarrinho = (TextView) findViewById(R.id.totalcarrinho);

        continuar = (Button) findViewById(R.id.continuar);
        continuar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Writes the edited list back to the cart before payment, so the next screen sees
                // the current quantities.
                carrinho.setItensPedido(itensAux);
                Intent i = new Intent(CarrinhoActivity.this, FormaPagamentoActivity.class);
                startActivityForResult(i, FORMAPAGAMENTO);
            }
        });

        vazio = (LinearLayout) findViewById(R.id.vazio);
        adicionar = (Button) findViewById(R.id.adicionar);
        adicionar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns to the caller with RESULT_OK. The payment path returns the same code, so
                // the caller cannot tell the two apart by result code alone.
                setResult(RESULT_OK);
                finish();
            }
        });

        Utils.aplicarFiltroPrimary(vazio);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Shared cart instance; every read and total in this screen goes through its order.
        carrinho = Carrinho.getInstance();

        montarCarrinho();
    }

    /**
     * Chooses between the list and the empty-state view. The order must exist and have at least
     * one item before the grouping task starts.
     */
    private void montarCarrinho() {
        if (carrinho.getPedido() != null) {
            if (carrinho.getPedido().getItensPedidos() != null && carrinho.getPedido().getItensPedidos().size() > 0) {
                // The task runs asynchronously, so the views below become visible before the
                // adapter is set; the list fills in when onPostExecute runs.
                new MontarCarrinhoTask().execute();
                recyclerView.setVisibility(View.VISIBLE);
                vazio.setVisibility(View.GONE);
                carrinhoHolder.setVisibility(View.VISIBLE);

            } else {
                recyclerView.setVisibility(View.GONE);
                vazio.setVisibility(View.VISIBLE);
                carrinhoHolder.setVisibility(View.GONE);
            }
        } else {
            recyclerView.setVisibility(View.GONE);
            vazio.setVisibility(View.VISIBLE);
            carrinhoHolder.setVisibility(View.GONE);
        }
    }

    private void updateCarrinho() {

        // Currency format of the device's default locale, used for both the total and the delivery
        // fee.
        NumberFormat format = NumberFormat.getCurrencyInstance();
        infoTotalItens.setText(String.format(getString(R.string.totalitens), carrinho.getPedido().getTotalitens()));
        totalCarrinho.setText(format.format(carrinho.getPedido().getTotal()));

        // The delivery fee and its label appear only for KONDELIVERY orders and are hidden for
        // every other order type.
        if (carrinho.getPedido().getTipoPedido() == TipoPedido.KONDELIVERY) {
            infoTaxaEntrega.setVisibility(View.VISIBLE);
            taxaEntrega.setVisibility(View.VISIBLE);
            taxaEntrega.setText(format.format(carrinho.getPedido().getValorEntrega()));
        } else {
            infoTaxaEntrega.setVisibility(View.GONE);
            taxaEntrega.setVisibility(View.GONE);
        }

        // Persists this screen's cart after each recalculation (the static one may be a newer copy).
        carrinho.saveInstance(carrinho);
    }

    @Override
    public void onBackPressed() {
        // The activity finishes first, and then the edited list is written back to the cart and
        // update() is called.
        super.onBackPressed();

        if (carrinho != null) {
            carrinho.setItensPedido(itensAux);
            carrinho.update();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the Up arrow, syncs the cart and closes the screen.
        if (carrinho != null) {
            carrinho.setItensPedido(itensAux);
            carrinho.update();
        }
        finish();
        return super.onOptionsItemSelected(item);
    }


    /*
    Atualizar a quantidade diminuindo ou aumentando o preços.
     */
    private void updatePreco(ItemPedido itemPedido) {
        // Line total is unit price times quantity, for example 12.50 × 3 = 37.50. The loop then
        // adds up the line totals and quantities of every item in the order, not only the changed
        // one. With lines of 37.50 (qty 3) and 10.00 (qty 1), the order total becomes 47.50 and
        // the item count 4.
        itemPedido.setValorTotal(itemPedido.getValorUnitario() * itemPedido.getQuantidade());

        int totalItens = 0;
        double totalValor = 0.0;

        for (int i = 0; i < carrinho.getPedido().getItensPedidos().size(); i++) {
            totalValor += carrinho.getPedido().getItensPedidos().get(i).getValorTotal();
            totalItens += carrinho.getPedido().getItensPedidos().get(i).getQuantidade();
        }

        carrinho.getPedido().setTotal(totalValor);
        carrinho.getPedido().setTotalitens(totalItens);

        updateCarrinho();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A successful payment closes the cart as well and passes RESULT_OK upward; any other
        // result leaves the cart open.
        if(requestCode == FORMAPAGAMENTO){
            if(resultCode == RESULT_OK){
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    /**
     * Groups the order's items by product category off the main thread, then builds the sectioned
     * list on the main thread.
     */
    private class MontarCarrinhoTask extends AsyncTask<Void, Void, HashMap<CategoriaProduto, List<ItemPedido>>> {

        @Override
        protected HashMap<CategoriaProduto, List<ItemPedido>> doInBackground(Void... voids) {
            List<ItemPedido> itens = carrinho.getPedido().getItensPedidos();
            HashMap<CategoriaProduto, List<ItemPedido>> mapAux = new HashMap<>();

            for(int i = 0; i < itens.size(); i++){
                // Items share a section only when their categories are equal HashMap keys, so
                // grouping depends on CategoriaProduto's equals and hashCode.
                if(!mapAux.containsKey(itens.get(i).getProduto().getCategoria()))
                    mapAux.put(itens.get(i).getProduto().getCategoria(), new ArrayList<ItemPedido>());

                mapAux.get(itens.get(i).getProduto().getCategoria()).add(itens.get(i));
            }

            return mapAux;
        }

        @Override
        protected void onPostExecute(HashMap<CategoriaProduto, List<ItemPedido>> map) {
            super.onPostExecute(map);

            List<SimpleSectionedRecyclerViewAdapter.Section> sections =
                    new ArrayList<SimpleSectionedRecyclerViewAdapter.Section>();
            // A zero-length array; toArray allocates a new array of the right size when the one
            // passed in is too small.
            SimpleSectionedRecyclerViewAdapter.Section[] dummy = new SimpleSectionedRecyclerViewAdapter.Section[sections.size()];

            itensAux = new ArrayList<>();

            // Sections follow HashMap iteration order, which is not guaranteed. Each header's
            // position is the number of items already added. For example, a category with 2 items
            // followed by one with 3 gives headers at 0 and 2 and a list of 5.
            for(Map.Entry<CategoriaProduto, List<ItemPedido>> entry : map.entrySet()){
                sections.add(new SimpleSectionedRecyclerViewAdapter.Section(itensAux.size(), entry.getKey().getDescricao()));
                itensAux.addAll(entry.getValue());
            }

            // The order's item list is replaced by the regrouped list, so adapter positions,
            // itensAux and the stored order all index the same items. removerItem and
            // updatePreco depend on that.
            carrinho.getPedido().setItensPedidos(itensAux);
            adapter = new CarrinhoAdapter(CarrinhoActivity.this, itensAux, menosListener, maisListener);
            SimpleSectionedRecyclerViewAdapter mSectionedAdapter = new SimpleSectionedRecyclerViewAdapter(CarrinhoActivity.this,
                    R.layout.section, R.id.section_text, adapter);

            mSectionedAdapter.setSections(sections.toArray(dummy));

            recyclerView.setLayoutManager(new LinearLayoutManager(CarrinhoActivity.this, LinearLayoutManager.VERTICAL, false));
            recyclerView.setAdapter(mSectionedAdapter);

            // Totals are shown only after the list is rebuilt, which is also what shows them when
            // the screen opens.
            updateCarrinho();
        }
    }
}
