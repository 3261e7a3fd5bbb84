package br.com.calmenia.calmenia;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.calmenia.calmenia.adapters.ProdutosAdapter;
import br.com.calmenia.calmenia.base.BaseActivity;
import br.com.calmenia.calmenia.beans.Produto;
import br.com.calmenia.calmenia.dao.ProdutoDao;
import br.com.calmenia.calmenia.listeners.ButtonItemClickListener;
import br.com.calmenia.calmenia.listeners.DaoListener;

import java.util.List;

/**
 * Searches the restaurant's products by name as the user types (from 2 characters on).
 */
public class BuscarActivity extends BaseActivity {

    private EditText busca;
    private RecyclerView lista;
    private ProgressBar progressBar;
    private TextView vazio;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buscar);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        lista = (RecyclerView) findViewById(R.id.lista);
        lista.setLayoutManager(new LinearLayoutManager(this));
        progressBar = (ProgressBar) findViewById(R.id.progress);
        vazio = (TextView) findViewById(R.id.vazio);

        busca = (EditText) findViewById(R.id.busca);
        busca.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                buscar(s.toString().trim());
            }
        });
    }

    private void buscar(final String texto) {
        vazio.setVisibility(View.GONE);
        if (texto.length() < 2) {
            progressBar.setVisibility(View.GONE);
            lista.setAdapter(null);
            return;
        }

        progressBar.setVisibility(View.VISIBLE);
        ProdutoDao.getInstance().buscarProdutosPorNome(texto, new DaoListener() {
            @Override
            public void onSuccess(Object object) {
                // An answer to an older text is dropped; the newest search shows.
                if (!texto.equals(busca.getText().toString().trim())) {
                    return;
                }
                progressBar.setVisibility(View.GONE);

                final List<Produto> produtos = (List<Produto>) object;
                lista.setAdapter(new ProdutosAdapter(BuscarActivity.this, produtos, new ButtonItemClickListener() {
                    @Override
                    public void onClick(int position) {
                        Intent intent = new Intent(BuscarActivity.this, VerProdutoActivity.class);
                        intent.putExtra("produto", produtos.get(position));
                        startActivity(intent);
                    }
                }));

                if (produtos.isEmpty()) {
                    vazio.setText(getString(R.string.nenhumproduto));
                    vazio.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError() {
                if (!texto.equals(busca.getText().toString().trim())) {
                    return;
                }
                progressBar.setVisibility(View.GONE);
                vazio.setText(getString(R.string.errogenerico));
                vazio.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return super.onOptionsItemSelected(item);
    }
}
