/*
 * Shows an open tab (comanda) that gathers several orders: it sums their item counts and totals,
 * adds the service fee when the checkbox is ticked, and lists every order's items under category
 * headers. updateComanda rereads the Comanda singleton and redraws the totals. It starts
 * MontarComandaTask only when called with true, which happens once from onCreate, so toggling the
 * checkbox recomputes the numbers without rebuilding the list. Finalizar saves the checkbox and
 * opens payment when there are orders, and otherwise closes the empty tab through FinalizarTask.
 */
package br.com.calmenia.calmenia;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.calmenia.calmenia.adapters.ComandaAdapter;
import br.com.calmenia.calmenia.beans.CategoriaProduto;
import br.com.calmenia.calmenia.beans.Comanda;
import br.com.calmenia.calmenia.beans.ItemPedido;
import br.com.calmenia.calmenia.beans.Pedido;
import br.com.calmenia.calmenia.custom.SimpleSectionedRecyclerViewAdapter;
import br.com.calmenia.calmenia.dao.ComandaDao;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ComandaActivity extends AppCompatActivity {

    private TextView totalItens;
    private TextView totalTaxaServico;
    private TextView totalComanda;
    private TextView valorTotal;
    private CheckBox pagarTaxa;
    private RecyclerView itens;
    private LinearLayout comandaVazia;
    private LinearLayout comandaHolder;
    private Comanda comanda;
    private Button adicionar;
    private Button finalizar;
    /**
     * Request code for the payment screen, checked in onActivityResult.
     */
    private final int FINALIZAR = 10;
    private ComandaAdapter adapter;
    /**
     * Items of all orders flattened in section order, rebuilt each time MontarComandaTask
     * finishes.
     */
    private List<ItemPedido> itensAux;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comanda);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        pagarTaxa = (CheckBox) findViewById(R.id.pagartaxa);
        itens = (RecyclerView) findViewById(R.id.recycler);
        comandaVazia = (LinearLayout) findViewById(R.id.vazio);
        comandaHolder = (LinearLayout) findViewById(R.id.comandaholder);
        adicionar = (Button) findViewById(R.id.adicionar);
        adicionar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns to the previous screen without setting a result.
                finish();
            }
        });

        totalComanda = (TextView) findViewById(R.id.totalcomanda);
        totalTaxaServico = (TextView) findViewById(R.id.taxaservico);
        totalItens = (TextView) findViewById(R.id.totalitens);
        valorTotal = (TextView) findViewById(R.id.valortotal);

        finalizar = (Button) findViewById(R.id.finalizar);
        finalizar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The comanda field is set by updateComanda during onCreate, so it holds the
                // singleton by the time this button can be pressed.
                if (comanda.getPedidos() != null && comanda.getPedidos().size() > 0) {
                    //salvar estado do checkbox taxaServico
                    comanda.setPagarTaxa(pagarTaxa.isChecked());
                    comanda.update();

                    //finalizar e escolher a forma de pagamento
                    Intent intent = new Intent(ComandaActivity.this, FormaPagamentoActivity.class);
                    startActivityForResult(intent, FINALIZAR);

                } else {
                    //finalizar comanda vazia
                    finalizarComanda();
                }

            }
        });


        pagarTaxa.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // false skips the list task, because changing the fee changes only the totals, not
                // the items.
                updateComanda(false);
            }
        });

        updateComanda(true);
    }

    private void finalizarComanda() {
        new FinalizarTask().execute(comanda);
    }

    /**
     * Rereads the singleton on each call, so totals reflect its current state. For example, two
     * orders with totals 30 and 20 and fees 3 and 2 give 50 plus a fee of 5 and a grand total of
     * 55 when ticked, and a fee of 0 and a total of 50 when not.
     */
    private void updateComanda(boolean task) {

        comanda = Comanda.getInstance();
        NumberFormat format = NumberFormat.getCurrencyInstance();

        getSupportActionBar().setTitle(String.format(getString(R.string.titulocomanda), comanda.getNumeroComanda()));

        if (comanda.getPedidos() != null && comanda.getPedidos().size() > 0) {
            //mostrar layout de comanda

            comandaVazia.setVisibility(View.GONE);
            comandaHolder.setVisibility(View.VISIBLE);

            double valorTaxaServico = 0;
            double valorTotalAux = 0;
            int totalItensAux = 0;

            //somar os totais dos pedidos
            for (int i = 0; i < comanda.getPedidos().size(); i++) {
                totalItensAux += comanda.getPedidos().get(i).getTotalitens();

                // The fee is summed per order only while the box is ticked; otherwise it stays 0
                // and the grand total equals the orders' total.
                if (pagarTaxa.isChecked())
                    valorTaxaServico += comanda.getPedidos().get(i).getValorTaxaServico();

                valorTotalAux += comanda.getPedidos().get(i).getTotal();
            }

            totalItens.setText(String.format(getString(R.string.totalitens), totalItensAux));
            totalTaxaServico.setText(format.format(valorTaxaServico));
            totalComanda.setText(format.format(valorTotalAux));
            valorTotal.setText(format.format(valorTaxaServico + valorTotalAux));

            if (task) {
                new MontarComandaTask().execute(comanda);
            }

        } else {
            // Empty tab: no totals are computed and no list task runs.
            comandaHolder.setVisibility(View.VISIBLE);
            comandaVazia.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A successful payment closes this screen too and passes RESULT_OK to the caller.
        if (requestCode == FINALIZAR) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including Up, closes the screen without a result or a save of the
        // checkbox.
        finish();
        return super.onOptionsItemSelected(item);
    }

    //tasks
    private class MontarComandaTask extends AsyncTask<Comanda, Void, HashMap<CategoriaProduto, List<ItemPedido>>> {

        @Override
        protected HashMap<CategoriaProduto, List<ItemPedido>> doInBackground(Comanda... comandas) {

            HashMap<CategoriaProduto, List<ItemPedido>> mapAux = new HashMap<>();

            //carregar a lista do adapter com os itens
            for (int i = 0; i < comandas[0].getPedidos().size(); i++) {
                List<ItemPedido> itens = comandas[0].getPedidos().get(i).getItensPedidos();

                //agrupar os itens por categoria
                for (int j = 0; j < itens.size(); j++) {
                    if (!mapAux.containsKey(itens.get(j).getProduto().getCategoria()))
                        mapAux.put(itens.get(j).getProduto().getCategoria(), new ArrayList<ItemPedido>());

                    mapAux.get(itens.get(j).getProduto().getCategoria()).add(itens.get(j));
                }
            }

            return mapAux;
        }

        @Override
        protected void onPostExecute(HashMap<CategoriaProduto, List<ItemPedido>> map) {
            super.onPostExecute(map);

            List<SimpleSectionedRecyclerViewAdapter.Section> sections =
                    new ArrayList<SimpleSectionedRecyclerViewAdapter.Section>();
            // Zero-length array passed to toArray, which then returns a new array sized to the
            // list.
            SimpleSectionedRecyclerViewAdapter.Section[] dummy = new SimpleSectionedRecyclerViewAdapter.Section[sections.size()];

            itensAux = new ArrayList<>();

            // Section order follows HashMap iteration. Each header sits at the number of items
            // already added, as in the cart screen.
            for (Map.Entry<CategoriaProduto, List<ItemPedido>> entry : map.entrySet()) {
                sections.add(new SimpleSectionedRecyclerViewAdapter.Section(itensAux.size(), entry.getKey().getDescricao()));
                itensAux.addAll(entry.getValue());
            }

            // Only the item list is passed, with no quantity listeners, unlike the cart's adapter.
            adapter = new ComandaAdapter(itensAux);
            SimpleSectionedRecyclerViewAdapter mSectionedAdapter = new SimpleSectionedRecyclerViewAdapter(ComandaActivity.this,
                    R.layout.section, R.id.section_text, adapter);

            mSectionedAdapter.setSections(sections.toArray(dummy));

            // The list becomes visible only once its adapter is ready.
            itens.setVisibility(View.VISIBLE);
            itens.setLayoutManager(new LinearLayoutManager(ComandaActivity.this, LinearLayoutManager.VERTICAL, false));
            itens.setAdapter(mSectionedAdapter);
        }
    }

    /**
     * Closes an empty comanda through the DAO while a non-cancelable progress dialog blocks the
     * screen.
     */
    private class FinalizarTask extends AsyncTask<Comanda, Void, Boolean> {

        private ProgressDialog p;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            p = new ProgressDialog(ComandaActivity.this);
            p.setMessage(getString(R.string.aguarde));
            p.setCancelable(false);
            p.show();
        }

        @Override
        protected Boolean doInBackground(Comanda... comandas) {
            // Runs on the background thread; the returned flag decides what onPostExecute does.
            return ComandaDao.getInstance().fecharComandaVazia(comandas[0]);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            p.dismiss();

            // The local comanda is cleared and the screen finishes with RESULT_OK only when the
            // DAO closed it.
            if (aBoolean) {
                Comanda.clear();
                setResult(RESULT_OK);
                finish();
            } else {
                // On failure the comanda stays as it is and the user sees a generic error.
                Snackbar.make(itens, getString(R.string.errogenerico), Snackbar.LENGTH_LONG).show();
            }
        }
    }
}
