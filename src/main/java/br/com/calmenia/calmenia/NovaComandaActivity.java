/*
 * Opens a new tab for a table. The user types a tab number and a table number, and the button
 * checks that both are filled. It then shows a progress dialog and asks ComandaDao to open the tab
 * for the branch passed in the intent. On success the returned comanda is stored. If a product was
 * passed in, the add-product screen is started, and the screen finishes with RESULT_OK. On error a
 * snackbar is shown and the form stays as typed, so the user can try again.
 */
package br.com.calmenia.calmenia;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import br.com.calmenia.calmenia.beans.Comanda;
import br.com.calmenia.calmenia.beans.Empresa;
import br.com.calmenia.calmenia.beans.Produto;
import br.com.calmenia.calmenia.dao.ComandaDao;
import br.com.calmenia.calmenia.listeners.DaoListener;

public class NovaComandaActivity extends AppCompatActivity {

    private EditText numeroComanda;
    private EditText numeroMesa;
    private Button abrirComanda;
    private CoordinatorLayout coordinatorLayout;
    /**
     * Both are read from intent extras at the end of onCreate and stay null when the extra is
     * absent. A null branch is still passed to abrirComanda as is.
     */
    private Empresa empresaSelecionada;
    private Produto produto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nova_comanda);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator);
        numeroComanda = (EditText) findViewById(R.id.numerocomanda);
        numeroMesa = (EditText) findViewById(R.id.numeromesa);
        abrirComanda = (Button) findViewById(R.id.abrircomanda);
        abrirComanda.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only emptiness is checked: a single space has length 1 and passes. Both values
                // go to the DAO as raw strings, not parsed as numbers.
                if (numeroComanda.getText().toString().length() == 0 || numeroMesa.getText().toString().length() == 0) {
                    Snackbar.make(coordinatorLayout, "Por gentileza digite o numero da comanda e da mesa!", Snackbar.LENGTH_LONG).show();
                } else {
                    final ProgressDialog p = new ProgressDialog(NovaComandaActivity.this);
                    p.setMessage(getString(R.string.aguarde));
                    // Non-cancelable, so the form cannot be touched while the request runs. Each
                    // callback dismisses it.
                    p.setCancelable(false);
                    p.show();
                    ComandaDao.getInstance().abrirComanda(numeroComanda.getText().toString(), numeroMesa.getText().toString(), empresaSelecionada, new DaoListener() {
                        @Override
                        public void onSuccess(Object object) {
                            p.dismiss();
                            // The cast relies on the DAO handing a Comanda to onSuccess.
                            Comanda comanda = (Comanda) object;
                            // Stores the returned comanda before moving on, so screens that read
                            // Comanda.getInstance(), such as the profile's logout check, see it as
                            // open. The chosen branch goes with it, so the items are ordered there.
                            comanda.setEmpresaSelecionada(empresaSelecionada);
                            comanda.update();
                            // When a produto extra was passed, the add-product screen is started
                            // with it right before this one finishes, so the flow continues there.
                            if (produto != null) {
                                Intent i = new Intent(NovaComandaActivity.this, AdicionarProdutoActivity.class);
                                i.putExtra("produto", produto);
                                startActivity(i);
                            }
                            setResult(RESULT_OK);
                            finish();
                        }

                        @Override
                        public void onError() {
                            Snackbar.make(coordinatorLayout, "Não foi possivel abrir uma nova comanda, verifique se existe uma comanda em aberto!", Snackbar.LENGTH_LONG).show();
                            p.dismiss();
                        }
                    });
                }
            }
        });

        // Reading the extras after the listener is attached is fine, because no click can arrive
        // before onCreate returns.
        if (getIntent().hasExtra("empresa")) {
            empresaSelecionada = getIntent().getParcelableExtra("empresa");
        }

        if (getIntent().hasExtra("produto")) {
            produto = getIntent().getParcelableExtra("produto");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, not only the up arrow, closes the screen without a result.
        finish();
        return super.onOptionsItemSelected(item);
    }
}
