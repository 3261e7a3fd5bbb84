package br.com.calmenia.calmenia;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import br.com.calmenia.calmenia.base.BaseActivity;
import br.com.calmenia.calmenia.beans.Usuario;
import br.com.calmenia.calmenia.dao.FeedbackDao;
import br.com.calmenia.calmenia.listeners.DaoListener;

import java.util.List;

/**
 * Sends a message on a chosen subject (AssuntoFeedback) to the restaurant.
 */
public class FeedbackActivity extends BaseActivity {

    private Spinner assunto;
    private EditText mensagem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        assunto = (Spinner) findViewById(R.id.assunto);
        mensagem = (EditText) findViewById(R.id.mensagem);
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress);

        FeedbackDao.getInstance().buscarAssuntos(new DaoListener() {
            @Override
            public void onSuccess(Object object) {
                progressBar.setVisibility(View.GONE);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(FeedbackActivity.this,
                        android.R.layout.simple_spinner_item, (List<String>) object);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                assunto.setAdapter(adapter);
            }

            @Override
            public void onError() {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(FeedbackActivity.this, getString(R.string.errogenerico), Toast.LENGTH_LONG).show();
            }
        });

        Button enviar = (Button) findViewById(R.id.enviar);
        enviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enviar();
            }
        });
    }

    private void enviar() {
        String texto = mensagem.getText().toString().trim();
        if (texto.isEmpty()) {
            mensagem.setError(getString(R.string.mensagemobrigatoria));
            return;
        }
        // The feedback is saved with the user, so a logged-out user logs in first.
        if (Usuario.getInstance() == null) {
            login();
            return;
        }

        final ProgressDialog p = new ProgressDialog(this);
        p.setMessage(getString(R.string.aguarde));
        p.setCancelable(false);
        p.show();

        // With no subjects loaded the subject is sent as null.
        FeedbackDao.getInstance().enviarFeedback((String) assunto.getSelectedItem(), texto, new DaoListener() {
            @Override
            public void onSuccess(Object object) {
                p.dismiss();
                Toast.makeText(FeedbackActivity.this, getString(R.string.feedbackenviado), Toast.LENGTH_LONG).show();
                finish();
            }

            @Override
            public void onError() {
                p.dismiss();
                Toast.makeText(FeedbackActivity.this, getString(R.string.errogenerico), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return super.onOptionsItemSelected(item);
    }
}
