/*
 * Shows the branch list in a RecyclerView and routes a tap by two intent extras. "takeout" chooses
 * between changing the shared Carrinho and opening NovaComandaActivity, and an optional "produto"
 * is carried on to the next screen. Every path through selecionar ends in finish(), so going back
 * from the next screen skips this one.
 */
package br.com.calmenia.calmenia;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import br.com.calmenia.calmenia.adapters.EmpresaAdapter;
import br.com.calmenia.calmenia.base.BaseActivity;
import br.com.calmenia.calmenia.beans.Carrinho;
import br.com.calmenia.calmenia.beans.Empresa;
import br.com.calmenia.calmenia.beans.Produto;
import br.com.calmenia.calmenia.enums.TipoPedido;
import br.com.calmenia.calmenia.listeners.RecyclerItemClickListener;

import java.util.List;

/**
 * Lets the user pick one of the company's branches. With "takeout" the cart becomes a takeout
 * order at the chosen one and the product screen opens; otherwise a new comanda is opened there.
 */
public class SelecionarEmpresasActivity extends BaseActivity {

    /**
     * Read once from the intent in onCreate; false when the extra is absent.
     */
    private boolean takeout;
    /**
     * Null unless the caller passed "produto"; when set, it is handed to whichever screen opens
     * next.
     */
    private Produto produto;
    /**
     * Kept as a field so the click listener can map the tapped position back to the same list the
     * adapter shows.
     */
    private List<Empresa> empresas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selecionar_empresas);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        takeout = getIntent().getBooleanExtra("takeout", false);
        if (getIntent().hasExtra("produto")) {
            produto = getIntent().getParcelableExtra("produto");
        }

        // Its callers open it only when the company has branches: the user picks one of them.
        empresas = Empresa.getInstance().getFiliais();

        RecyclerView lista = (RecyclerView) findViewById(R.id.lista);
        lista.setLayoutManager(new LinearLayoutManager(this));
        lista.setAdapter(new EmpresaAdapter(empresas));
        // RecyclerView has no item click callback of its own, so RecyclerItemClickListener turns
        // touches into adapter positions.
        lista.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                selecionar(empresas.get(position));
            }
        }));
    }

    /**
     * In takeout mode the singleton cart is changed in place: the branch and order type are set
     * before update(). The product screen opens only if a product came in; with none, the screen
     * just closes back to its caller. Otherwise the branch, and the product if present, go to
     * NovaComandaActivity.
     */
    private void selecionar(Empresa empresa) {
        if (takeout) {
            Carrinho carrinho = Carrinho.getInstance();
            carrinho.setEmpresaSelecionada(empresa);
            carrinho.getPedido().setTipoPedido(TipoPedido.KTAKEOUT);
            carrinho.update();
            if (produto != null) {
                Intent intent = new Intent(this, AdicionarProdutoActivity.class);
                intent.putExtra("produto", produto);
                startActivity(intent);
            }
        } else {
            Intent intent = new Intent(this, NovaComandaActivity.class);
            intent.putExtra("empresa", empresa);
            if (produto != null) {
                intent.putExtra("produto", produto);
            }
            startActivity(intent);
        }
        // Runs on both paths after any startActivity, so this screen leaves the back stack once
        // the choice is made.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return super.onOptionsItemSelected(item);
    }
}
