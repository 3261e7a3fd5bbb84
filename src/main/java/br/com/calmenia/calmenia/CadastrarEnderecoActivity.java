/*
 * Form for creating or editing a delivery address. A CEP typed into the masked field can be looked
 * up in the background to fill street, district, city and state. Saving checks the required fields
 * and sends them through EnderecoDao. The server's JSON reply either closes the screen with
 * RESULT_OK, offers suggested addresses that are then saved again with force, or shows its
 * message. When an endereco extra is passed, the form is prefilled and that address's id is sent
 * with the save; otherwise the id is null.
 */
package br.com.calmenia.calmenia;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.calmenia.calmenia.base.BaseActivity;
import br.com.calmenia.calmenia.beans.Endereco;
import br.com.calmenia.calmenia.dao.EnderecoDao;
import br.com.calmenia.calmenia.listeners.DaoListener;
import br.com.calmenia.calmenia.rest.RestCaller;
import br.com.calmenia.calmenia.utils.Mask;
import br.com.calmenia.calmenia.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CadastrarEnderecoActivity extends BaseActivity {

    private CoordinatorLayout coordinator;
    private EditText titulo, cep, endereco, numero, complemento, bairro, cidade, pontoreferencia;
    private Button estado;
    private ImageView buscar;
    /**
     * These are the 27 abbreviations offered by the state picker. The picked string becomes the
     * button's text, and salvar later reads that text as the state.
     */
    private String[] estados = {"AC", "AL", "AM", "AP", "BA", "CE", "DF", "ES", "GO", "MA", "MT", "MS", "MG", "PA", "PB", "PR", "PE", "PI", "RJ", "RN", "RO", "RS", "RR", "SC", "SE", "SP", "TO"};
    /**
     * Set only in edit mode. Its id is passed to salvarEnderecoEntrega, and null is passed for a
     * new address.
     */
    private Endereco enderecoObj;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cadastrar_endereco);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        coordinator = (CoordinatorLayout) findViewById(R.id.coordinator);
        titulo = (EditText) findViewById(R.id.titulo);
        cep = (EditText) findViewById(R.id.cep);
        buscar = (ImageView) findViewById(R.id.buscarcep);
        endereco = (EditText) findViewById(R.id.endereco);
        numero = (EditText) findViewById(R.id.numero);
        complemento = (EditText) findViewById(R.id.complemento);
        bairro = (EditText) findViewById(R.id.bairro);
        cidade = (EditText) findViewById(R.id.cidade);
        estado = (Button) findViewById(R.id.estado);
        estado.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(CadastrarEnderecoActivity.this);
                builder.setItems(estados, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index of the tapped row, and it indexes straight into
                        // estados.
                        estado.setText(estados[which]);
                    }
                });
                builder.show();
            }
        });
        Utils.aplicarFiltroPrimary(buscar);
        pontoreferencia = (EditText) findViewById(R.id.pontoreferencia);
        // The mask has eight # slots, matching the eight characters buscarEndereco requires after
        // unmasking.
        cep.addTextChangedListener(Mask.insert("#####-###", cep));
        cep.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // && binds tighter than ||, so the key checks apply only to the Enter case. event
                // can be null, and it is tested before use.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        event != null &&
                                event.getAction() == KeyEvent.ACTION_DOWN &&
                                event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    buscarEndereco();
                    return true;
                }
                return false;
            }

        });
        buscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buscarEndereco();
            }
        });
        // In edit mode the fields are prefilled from the passed Endereco and the title changes;
        // without the extra the form starts empty.
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("endereco")) {
                getSupportActionBar().setTitle(getString(R.string.editarendereco));
                enderecoObj = getIntent().getExtras().getParcelable("endereco");
                titulo.setText(enderecoObj.getTitulo());
                cep.setText(enderecoObj.getCep());
                endereco.setText(enderecoObj.getEndereco());
                numero.setText(enderecoObj.getNumero());
                complemento.setText(enderecoObj.getComplemento());
                bairro.setText(enderecoObj.getBairro());
                cidade.setText(enderecoObj.getCidade());
                estado.setText(enderecoObj.getEstado());
                pontoreferencia.setText(enderecoObj.getPontoReferencia());
            }
        }
    }

    private void buscarEndereco() {
        String cepStr = Mask.unmask(cep.getText().toString());
        // Any other length shows errocep and starts no lookup. The soft keyboard is hidden first
        // so the progress dialog and the filled fields are not covered.
        if (cepStr.length() == 8) {
            InputMethodManager imm = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(cep.getApplicationWindowToken(), 0);
            new BuscarCEPTask().execute(cepStr);
        } else
            Snackbar.make(coordinator, getString(R.string.errocep), Snackbar.LENGTH_LONG).show();
    }

    /**
     * Runs the lookup off the main thread and applies the result on it. A progress dialog is
     * opened before the request and closed once it returns.
     */
    private class BuscarCEPTask extends AsyncTask<String, Void, JSONObject> {

        private ProgressDialog p;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            p = new ProgressDialog(CadastrarEnderecoActivity.this);
            p.setMessage(getString(R.string.buscandoendereco));
            p.show();
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            // params[0] is the unmasked CEP appended to the lookup path. A null result is handled
            // in onPostExecute by leaving the form unchanged.
            return RestCaller.getInstance().parse("http://api.postmon.com.br/v1/cep/" + params[0]);
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            p.dismiss();
            if (jsonObject != null) {
                try {
                    // Each field is overwritten only when its key is present, so number,
                    // complement, title and reference point are never touched. A JSONException
                    // stops at the failing key, and fields already set keep their new values.
                    if (jsonObject.has("bairro"))
                        bairro.setText(jsonObject.getString("bairro"));
                    if (jsonObject.has("logradouro"))
                        endereco.setText(jsonObject.getString("logradouro"));
                    if (jsonObject.has("cidade"))
                        cidade.setText(jsonObject.getString("cidade"));
                    if (jsonObject.has("estado"))
                        estado.setText(jsonObject.getString("estado"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void salvar(boolean force) {
        // Title, CEP, street, number, district and city must be non-empty, and the state button
        // must no longer show its hint text. Complement and reference point are optional.
        if (!titulo.getText().toString().equals("") &&
                !cep.getText().toString().equals("") &&
                !endereco.getText().toString().equals("") &&
                !numero.getText().toString().equals("") &&
                !bairro.getText().toString().equals("") &&
                !cidade.getText().toString().equals("") &&
                !estado.getText().toString().equals(getString(R.string.hintestado))) {
            final ProgressDialog p = new ProgressDialog(this);
            p.setMessage(getString(R.string.aguarde));
            // The dialog is not cancelable, so the user cannot start another save while this one
            // is pending.
            p.setCancelable(false);
            p.show();
            // force is true only after the user picked one of the server's suggestions.
            EnderecoDao.getInstance().salvarEnderecoEntrega(enderecoObj != null ? enderecoObj.getId() : null, bairro.getText().toString(), cep.getText().toString(), cidade.getText().toString(), complemento.getText().toString(),
                    endereco.getText().toString(), estado.getText().toString(), numero.getText().toString(), pontoreferencia.getText().toString(), titulo.getText().toString(), force, new DaoListener() {
                        @Override
                        public void onSuccess(Object object) {
                            p.dismiss();
                            // The server answers a JSONObject, handled as FragmentCep does: saved,
                            // suggested addresses to pick from, or a message.
                            JSONObject json = (JSONObject) object;
                            try {
                                // A missing status key, or a missing message key in the fallback
                                // branch, throws and ends in errogenerico.
                                if (json.getBoolean("status")) {
                                    setResult(RESULT_OK);
                                    finish();
                                } else if (json.optJSONArray("addressList") != null && json.getJSONArray("addressList").length() > 0) {
                                    enderecosDialog(json.getJSONArray("addressList"));
                                } else {
                                    Snackbar.make(coordinator, json.getString("message"), Snackbar.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                Snackbar.make(coordinator, getString(R.string.errogenerico), Snackbar.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onError() {
                            Snackbar.make(coordinator, getString(R.string.errogenerico), Snackbar.LENGTH_LONG).show();
                            p.dismiss();
                        }
                    });
        } else
            Snackbar.make(coordinator, getString(R.string.enderecoobrigatorio), Snackbar.LENGTH_LONG).show();
    }

    /**
     * Lists the server's suggestions; the picked one fills street, number, city and state and is
     * saved with force.
     */
    private void enderecosDialog(final JSONArray enderecos) throws JSONException {
        // A suggestion lacking logradouro, numero, cidade or estado makes getString throw. The
        // exception reaches the catch in salvar's callback, which shows errogenerico.
        String[] end = new String[enderecos.length()];
        for (int i = 0; i < enderecos.length(); i++) {
            JSONObject e = enderecos.getJSONObject(i);
            end[i] = e.getString("logradouro") + ", " + e.getString("numero") + " - " + e.getString("cidade") + ", " + e.getString("estado");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Selecione seu endereço");
        builder.setItems(end, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Missing keys give empty text here, so the next save may fail validation.
                // District, CEP, complement and the other fields keep what the user entered, and
                // salvar(true) checks everything again before sending.
                JSONObject e = enderecos.optJSONObject(which);
                endereco.setText(e.optString("logradouro"));
                numero.setText(e.optString("numero"));
                cidade.setText(e.optString("cidade"));
                estado.setText(e.optString("estado"));
                salvar(true);
            }
        });
        builder.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.salvar) {
            // Any other menu item, including the up arrow, closes the screen without a result.
            salvar(false);
        } else
            finish();
        return super.onOptionsItemSelected(item);
    }
}
