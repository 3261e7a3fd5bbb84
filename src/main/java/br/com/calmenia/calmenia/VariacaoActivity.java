/*
 * Receives a parcelled list of VariacaoItem, shows it with VariacaoAdapter, and on a tap marks
 * that item as the only selected one before returning it. The "titulo" extra replaces the default
 * toolbar title only when present.
 */
package br.com.calmenia.calmenia;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import br.com.calmenia.calmenia.adapters.VariacaoAdapter;
import br.com.calmenia.calmenia.base.BaseActivity;
import br.com.calmenia.calmenia.beans.VariacaoItem;

import java.util.ArrayList;

/**
 * Lists the items of one variation ("variacoes", titled by "titulo"); the tapped item is returned
 * with RESULT_OK as "variacao".
 */
public class VariacaoActivity extends BaseActivity {

    /**
     * Never null after onCreate: a missing extra becomes an empty list, which gives an empty
     * screen.
     */
    private ArrayList<VariacaoItem> variacoes;
    /**
     * Kept as a field so the rows can be refreshed after the selection flags change.
     */
    private VariacaoAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_variacao);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        if (getIntent().hasExtra("titulo")) {
            getSupportActionBar().setTitle(getIntent().getStringExtra("titulo"));
        }

        variacoes = getIntent().getParcelableArrayListExtra("variacoes");
        if (variacoes == null) {
            variacoes = new ArrayList<>();
        }

        ListView lista = (ListView) findViewById(R.id.lista);
        adapter = new VariacaoAdapter(this, variacoes);
        lista.setAdapter(adapter);
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clearing every flag first leaves exactly one item with its flag set, the tapped
                // one, and that flag is set before the item is put in the result.
                for (VariacaoItem item : variacoes) {
                    item.setSelected(false);
                }
                VariacaoItem variacaoItem = variacoes.get(position);
                variacaoItem.setSelected(true);
                // Redraws the rows with the new flags before the screen closes.
                adapter.notifyDataSetChanged();

                Intent intent = new Intent();
                intent.putExtra("variacao", variacaoItem);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item closes the screen without setting a result, so the caller sees
        // RESULT_CANCELED.
        finish();
        return super.onOptionsItemSelected(item);
    }
}
