/*
 * Edits a delivery address starting from its CEP: the user types the CEP under a mask, a lookup on
 * the postmon web service fills state, city, neighbourhood and street, and the user adds number
 * and complement. When the host calls onSalvarClicked, the form is validated, a title is asked for
 * in a dialog, and EnderecoDao.salvarEnderecoEntrega sends everything with a DaoListener callback.
 * A successful save finishes the activity with RESULT_OK; otherwise either a list of
 * server-suggested addresses is offered, whose chosen entry is saved in turn, or the server's
 * message is shown. An Endereco passed to newInstance prefills the form and supplies the id and
 * title.
 */
package br.com.calmenia.calmenia.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.calmenia.calmenia.R;
import br.com.calmenia.calmenia.beans.Endereco;
import br.com.calmenia.calmenia.dao.EnderecoDao;
import br.com.calmenia.calmenia.listeners.DaoListener;
import br.com.calmenia.calmenia.listeners.EnderecoListener;
import br.com.calmenia.calmenia.listeners.FragCOMEndereco;
import br.com.calmenia.calmenia.rest.RestCaller;
import br.com.calmenia.calmenia.utils.Mask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentCep extends Fragment implements EnderecoListener {


    /**
     * Masked CEP text; buscarEndereco and onSalvarClicked strip the mask and accept only exactly 8
     * digits.
     */
    private TextInputEditText cep;
    private ImageView buscarCep;
    private TextView estado;
    private TextView cidade;
    private TextView bairro;
    private TextView rua;
    private TextInputEditText numero;
    private TextInputEditText complemento;
    /**
     * Container of the address fields, made visible after a lookup or when prefilling from an
     * existing address.
     */
    private LinearLayout holderEndereco;
    /**
     * Anchor view for every Snackbar this fragment shows.
     */
    private LinearLayout coordinator;
    private FragCOMEndereco fragCOM;

    /**
     * Address being edited, or null when creating one; set only in onCreate from the arguments,
     * and read to prefill the form, to pass its id to both save calls and to prefill the title.
     */
    private Endereco enderecoObj;

    /**
     * Always attaches a Bundle, even for a null address, so onCreate can call containsKey on
     * getArguments; the address is stored only when non-null.
     */
    public static FragmentCep newInstance(Endereco endereco) {
        FragmentCep fragment = new FragmentCep();

        Bundle b = new Bundle();
        if (endereco != null) {
            b.putParcelable("endereco", endereco);
        }

        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Relies on creation through newInstance: without arguments getArguments returns null and
        // this line throws.
        if (getArguments().containsKey("endereco")) {
            enderecoObj = getArguments().getParcelable("endereco");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cep, container, false);

        // The host activity must implement FragCOMEndereco, or this cast throws
        // ClassCastException.
        fragCOM = (FragCOMEndereco) getActivity();

        coordinator = (LinearLayout) view.findViewById(R.id.coordinator);
        holderEndereco = (LinearLayout) view.findViewById(R.id.holderendereco);
        cep = (TextInputEditText) view.findViewById(R.id.cep);
        buscarCep = (ImageView) view.findViewById(R.id.buscarcep);
        estado = (TextView) view.findViewById(R.id.estado);
        cidade = (TextView) view.findViewById(R.id.cidade);
        bairro = (TextView) view.findViewById(R.id.bairro);
        rua = (TextView) view.findViewById(R.id.rua);
        numero = (TextInputEditText) view.findViewById(R.id.numero);
        complemento = (TextInputEditText) view.findViewById(R.id.complemento);

        // The pattern has eight # slots and one dash, so a full CEP shows as 9 characters, e.g.
        // 12345678 as 12345-678; the Enter-key length check below and the 8-digit checks after
        // unmasking both depend on this shape.
        cep.addTextChangedListener(Mask.insert("#####-###", cep));

        cep.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Because && binds tighter than ||, the length check only guards the Enter-key
                // branch, and the SEARCH and DONE actions skip it.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        event.getAction() == KeyEvent.ACTION_DOWN &&
                                event.getKeyCode() == KeyEvent.KEYCODE_ENTER &&
                                cep.getText().length() == 9) {
                    // buscarEndereco repeats the 8-digit check, so a SEARCH or DONE action with a
                    // short CEP is consumed here without a lookup or any message.
                    buscarEndereco();
                    return true;
                } else {

                    // Any other action shows the CEP error and returns false, leaving the event to
                    // the default editor handling.
                    Snackbar.make(coordinator, getString(R.string.errocep), Snackbar.LENGTH_LONG).show();
                    return false;
                }
            }
        });

        // The search icon runs the same lookup, guarded only by buscarEndereco's 8-digit check.
        buscarCep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buscarEndereco();
            }
        });


        // Prefills every field from the address being edited and shows the block at once, so an
        // edit needs no new lookup.
        if (enderecoObj != null) {

            cep.setText(enderecoObj.getCep());
            estado.setText(enderecoObj.getEstado());
            cidade.setText(enderecoObj.getCidade());
            bairro.setText(enderecoObj.getBairro());
            rua.setText(enderecoObj.getEndereco());
            numero.setText(enderecoObj.getNumero());
            complemento.setText(enderecoObj.getComplemento());

            holderEndereco.setVisibility(View.VISIBLE);

        }

        return view;
    }

    /**
     * Unmasks the input and starts a lookup only for exactly 8 digits; shorter or longer input is
     * ignored without feedback. The keyboard is hidden first so it does not cover the progress
     * dialog and results. A new task is built on each call because an AsyncTask instance can
     * execute only once.
     */
    private void buscarEndereco() {
        String cepStr = Mask.unmask(cep.getText().toString());
        if (cepStr.length() == 8) {

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(cep.getApplicationWindowToken(), 0);

            new BuscarCEPTask().execute(cepStr);
        }
    }

    /**
     * Runs the CEP lookup: onPreExecute and onPostExecute run on the UI thread around
     * doInBackground, which makes the network call off it. The non-cancelable dialog blocks input
     * until onPostExecute dismisses it.
     */
    private class BuscarCEPTask extends AsyncTask<String, Void, JSONObject> {
        private ProgressDialog p;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            p = new ProgressDialog(getContext());
            p.setMessage(getString(R.string.buscandoendereco));
            p.setCancelable(false);
            p.show();
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            // The unmasked CEP is appended as the last path segment, e.g. 12345678 ends the path
            // with /cep/12345678; a null result is handled in onPostExecute.
            return RestCaller.getInstance().parse("http://api.postmon.com.br/v1/cep/" + params[0]);
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            p.dismiss();

            // The block is shown even for a null result, and each field is overwritten only when
            // its key is present, so a reply without "bairro" keeps whatever neighbourhood text
            // was there before, such as one from a prefilled address.
            holderEndereco.setVisibility(View.VISIBLE);

            if (jsonObject != null) {
                try {

                    if (jsonObject.has("bairro")) {
                        bairro.setText(jsonObject.getString("bairro"));
                    }
                    if (jsonObject.has("logradouro")) {
                        rua.setText(jsonObject.getString("logradouro"));
                    }
                    if (jsonObject.has("cidade")) {
                        cidade.setText(jsonObject.getString("cidade"));
                    }
                    if (jsonObject.has("estado")) {
                        estado.setText(jsonObject.getString("estado"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Called by the host activity through EnderecoListener. Saving needs exactly 8 CEP digits and
     * non-empty state, city, neighbourhood, street and number; the complement may be empty.
     * Failures are reported in order, CEP first, then number, then a Snackbar for any empty lookup
     * field, e.g. a valid CEP and number with an empty city shows the Snackbar.
     */
    @Override
    public void onSalvarClicked() {
        String cepStr = Mask.unmask(cep.getText().toString());

        if (cepStr.length() == 8 && !estado.getText().toString().equals("") &&
                !cidade.getText().toString().equals("") && !bairro.getText().toString().equals("") &&
                !rua.getText().toString().equals("") && !numero.getText().toString().equals("")) {

            // The dialog's text field collects the address title, prefilled from the address being
            // edited.
            View aux = View.inflate(getContext(), R.layout.edit_dialog, null);
            final EditText edittext = (EditText) aux.findViewById(R.id.edit);
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

            builder.setTitle(getString(R.string.titulo));
            builder.setMessage(getString(R.string.hinttitulo));

            if (enderecoObj != null) {
                edittext.setText(enderecoObj.getTitulo());
            }

            builder.setView(aux);
            builder.setPositiveButton(getString(R.string.continuar), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Blocks further input until a DaoListener callback dismisses it.
                    final ProgressDialog p = new ProgressDialog(getContext());
                    p.setMessage(getString(R.string.aguarde));
                    p.setCancelable(false);
                    p.show();

                    // Sends the id of the edited address or null for a new one, the CEP with its
                    // mask still in place, an empty string in the ninth position and false as the
                    // flag; enderecosDialog passes true there.
                    EnderecoDao.getInstance().salvarEnderecoEntrega(enderecoObj != null ? enderecoObj.getId() : null, bairro.getText().toString(), cep.getText().toString(), cidade.getText().toString(),
                            complemento.getText().toString(), rua.getText().toString(), estado.getText().toString(), numero.getText().toString(), "",
                            edittext.getText().toString(), false, new DaoListener() {
                                @Override
                                public void onSuccess(Object object) {

                                    p.dismiss();

                                    JSONObject json = (JSONObject) object;

                                    try {

                                        // Three outcomes: a true status finishes the host with
                                        // RESULT_OK; a false status with a non-empty addressList
                                        // opens the choice dialog, reusing the typed title;
                                        // anything else shows the server's message field. A
                                        // missing status or message raises JSONException, which
                                        // shows the generic error.
                                        if (json.getBoolean("status")) {
                                            getActivity().setResult(Activity.RESULT_OK);
                                            getActivity().finish();
                                        } else if (json.optJSONArray("addressList") != null && json.getJSONArray("addressList").length() > 0) {

                                            // the server suggested matching addresses; let the user choose one
                                            enderecosDialog(json.getJSONArray("addressList"), edittext.getText().toString());
                                        } else {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                            builder.setTitle("Ops!");
                                            builder.setMessage(json.getString("message"));
                                            builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    dialogInterface.dismiss();
                                                }
                                            });
                                            builder.show();
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Snackbar.make(coordinator, getString(R.string.errogenerico), Snackbar.LENGTH_LONG).show();
                                        p.dismiss();
                                    }
                                }

                                @Override
                                public void onError() {
                                    // Failure reported by the DAO: the generic error is shown and
                                    // the progress dialog is closed.
                                    Snackbar.make(coordinator, getString(R.string.errogenerico), Snackbar.LENGTH_LONG).show();
                                    p.dismiss();
                                }
                            });


                }
            });
            builder.setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // Built with create instead of show so the OnShowListener can be attached first; focus
            // moves to the title field only once the dialog is on screen.
            final AlertDialog dialog = builder.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    edittext.requestFocus();
                }
            });
            dialog.show();


        } else if (cepStr.length() != 8) {
            cep.setError("Digite um cep válido");
        } else if (numero.getText().toString().equals("")) {
            numero.setError("Digite o número");
        } else {
            // Reached only with a valid CEP and a number, so one of state, city, neighbourhood or
            // street is empty.
            Snackbar.make(coordinator, getString(R.string.enderecoobrigatorio), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Lists the server's suggested addresses as "logradouro, numero - cidade, estado", e.g. an
     * entry with street Rua A, number 10, city X and state Y reads "Rua A, 10 - X, Y". An entry
     * missing one of these keys is logged and its slot left null. Choosing an entry saves it at
     * once with the title typed earlier.
     */
    private void enderecosDialog(final JSONArray enderecos, final String titulo) {
        String[] end = new String[enderecos.length()];

        for (int i = 0; i < enderecos.length(); i++) {
            StringBuilder builder = new StringBuilder();

            try {
                builder.append(enderecos.getJSONObject(i).getString("logradouro"));
                builder.append(", ");
                builder.append(enderecos.getJSONObject(i).getString("numero"));
                builder.append(" - ");
                builder.append(enderecos.getJSONObject(i).getString("cidade"));
                builder.append(", ");
                builder.append(enderecos.getJSONObject(i).getString("estado"));
                end[i] = builder.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle("Selecione seu endereço");

        builder.setItems(end, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                final ProgressDialog p = new ProgressDialog(getContext());
                p.setMessage(getString(R.string.aguarde));
                p.setCancelable(false);
                p.show();

                try {
                    // The chosen entry supplies city, street, state and number, while
                    // neighbourhood, masked CEP and complement still come from the form; the flag
                    // is true here, unlike the first save.
                    EnderecoDao.getInstance().salvarEnderecoEntrega(enderecoObj != null ? enderecoObj.getId() : null, bairro.getText().toString(), cep.getText().toString(),
                            enderecos.getJSONObject(i).getString("cidade"), complemento.getText().toString(),
                            enderecos.getJSONObject(i).getString("logradouro"), enderecos.getJSONObject(i).getString("estado"),
                            enderecos.getJSONObject(i).getString("numero"), "", titulo, true, new DaoListener() {
                                @Override
                                public void onSuccess(Object object) {
                                    p.dismiss();
                                    JSONObject json = (JSONObject) object;

                                    try {
                                        // No further suggestions are offered here: a false status
                                        // only shows the server's message.
                                        if (json.getBoolean("status")) {
                                            getActivity().setResult(Activity.RESULT_OK);
                                            getActivity().finish();
                                        } else {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                            builder.setTitle("Ops!");
                                            builder.setMessage(json.getString("message"));
                                            builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    dialogInterface.dismiss();
                                                }
                                            });
                                            builder.show();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Snackbar.make(coordinator, getString(R.string.errogenerico), Snackbar.LENGTH_LONG).show();
                                        p.dismiss();
                                    }
                                }

                                @Override
                                public void onError() {
                                    Snackbar.make(coordinator, getString(R.string.errogenerico), Snackbar.LENGTH_LONG).show();
                                    p.dismiss();
                                }
                            });
                } catch (JSONException e) {
                    // Thrown when the chosen entry lacks one of the four keys; the save is not
                    // sent and the progress dialog is closed.
                    e.printStackTrace();
                    Snackbar.make(coordinator, getString(R.string.errogenerico), Snackbar.LENGTH_LONG).show();
                    p.dismiss();
                }
            }
        });

        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        // Cancelling, by button or back, closes the list without saving and leaves the form as
        // typed.
        builder.setCancelable(true);
        builder.show();
    }
}
