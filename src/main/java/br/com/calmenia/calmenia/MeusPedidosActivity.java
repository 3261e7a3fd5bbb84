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

import br.com.calmenia.calmenia.adapters.PedidosAdapter;
import br.com.calmenia.calmenia.base.BaseActivity;
import br.com.calmenia.calmenia.beans.Pedido;
import br.com.calmenia.calmenia.dao.PedidoDao;
import br.com.calmenia.calmenia.listeners.DaoListener;
import br.com.calmenia.calmenia.listeners.RecyclerItemClickListener;

import java.util.List;

/**
 * Lists the user's orders; a tap opens the order. When the order is placed again ("refazer"),
 * RESULT_OK is passed up to the caller.
 */
public class MeusPedidosActivity extends BaseActivity {

    private final int VER_PEDIDO = 9;

    private RecyclerView lista;
    private ProgressBar progressBar;
    private TextView vazio;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meus_pedidos);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        lista = (RecyclerView) findViewById(R.id.lista);
        lista.setLayoutManager(new LinearLayoutManager(this));
        progressBar = (ProgressBar) findViewById(R.id.progress);
        vazio = (TextView) findViewById(R.id.vazio);

        // PedidosAdapter tags each row with its Pedido.
        lista.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Intent intent = new Intent(MeusPedidosActivity.this, VerPedidoActivity.class);
                intent.putExtra("pedido", (Pedido) view.getTag());
                startActivityForResult(intent, VER_PEDIDO);
            }
        }));

        PedidoDao.getInstance().buscarMeusPedidos(new DaoListener() {
            @Override
            public void onSuccess(Object object) {
                progressBar.setVisibility(View.GONE);

                List<Pedido> pedidos = (List<Pedido>) object;
                lista.setAdapter(new PedidosAdapter(MeusPedidosActivity.this, pedidos));

                if (pedidos.isEmpty()) {
                    vazio.setText(getString(R.string.nenhumpedido));
                    vazio.setVisibility(View.VISIBLE);
                }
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == VER_PEDIDO && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
