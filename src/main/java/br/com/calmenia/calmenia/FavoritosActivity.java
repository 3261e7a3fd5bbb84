package br.com.calmenia.calmenia;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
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
 * Lists the logged-in user's favourite products.
 */
public class FavoritosActivity extends BaseActivity {

    private RecyclerView lista;
    private ProgressBar progressBar;
    private TextView vazio;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favoritos);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        lista = (RecyclerView) findViewById(R.id.lista);
        lista.setLayoutManager(new LinearLayoutManager(this));
        progressBar = (ProgressBar) findViewById(R.id.progress);
        vazio = (TextView) findViewById(R.id.vazio);
    }

    /**
     * Reloads on every return, so a product unfavourited in VerProdutoActivity leaves the list.
     */
    @Override
    protected void onResume() {
        super.onResume();

        progressBar.setVisibility(View.VISIBLE);
        ProdutoDao.getInstance().buscarFavoritos(new DaoListener() {
            @Override
            public void onSuccess(Object object) {
                progressBar.setVisibility(View.GONE);

                final List<Produto> produtos = (List<Produto>) object;
                lista.setAdapter(new ProdutosAdapter(FavoritosActivity.this, produtos, new ButtonItemClickListener() {
                    @Override
                    public void onClick(int position) {
                        Intent intent = new Intent(FavoritosActivity.this, VerProdutoActivity.class);
                        intent.putExtra("produto", produtos.get(position));
                        startActivity(intent);
                    }
                }));

                vazio.setText(getString(R.string.nenhumfavorito));
                vazio.setVisibility(produtos.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onError() {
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
