/*
 * Builds a plain list from two string resources matched by index: one holds brand ids and the
 * other display names. A tap packs the chosen pair into a Gson JsonObject and returns it to the
 * caller as a string. Leaving by the toolbar finishes without a result, so the caller sees
 * RESULT_CANCELED.
 */
package br.com.calmenia.calmenia;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import br.com.calmenia.calmenia.base.BaseActivity;

import com.google.gson.JsonObject;

/**
 * Lists the card brands; the tapped one is returned with RESULT_OK as "paymentMethod", the JSON of
 * a Mercado Pago PaymentMethod (id and name).
 */
public class SelecionarCartaoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selecionar_cartao);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        // Both arrays are read at the same position, so they must list the brands in the same
        // order and have the same length; the adapter shows only the names.
        final String[] ids = getResources().getStringArray(R.array.bandeiras_ids);
        final String[] nomes = getResources().getStringArray(R.array.bandeiras_nomes);

        ListView lista = (ListView) findViewById(R.id.lista);
        lista.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, nomes));
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JsonObject paymentMethod = new JsonObject();
                paymentMethod.addProperty("id", ids[position]);
                paymentMethod.addProperty("name", nomes[position]);

                Intent intent = new Intent();
                // Sent as a JSON string rather than a parcel, so the caller must parse it back;
                // position 0, for example, gives an object with "id" from ids[0] and "name" from
                // nomes[0].
                intent.putExtra("paymentMethod", paymentMethod.toString());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, the Up arrow included, closes the screen; no result is set on this path.
        finish();
        return super.onOptionsItemSelected(item);
    }
}
