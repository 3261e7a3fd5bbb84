/*
 * Signs the user in with e-mail and password, and also offers account creation and a
 * password-recovery dialog. After a successful login the user's open comanda is looked up; whether
 * or not one is found, the screen then either opens MainActivity or, when started with the
 * frombase extra, returns RESULT_OK to its caller. Server calls go through the UsuarioDao and
 * ComandaDao singletons, which answer through DaoListener callbacks, while a non-cancelable
 * progress dialog blocks the screen. A successful account creation also opens MainActivity and
 * closes this screen.
 */
package br.com.calmenia.calmenia;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import br.com.calmenia.calmenia.beans.Comanda;
import br.com.calmenia.calmenia.dao.ComandaDao;
import br.com.calmenia.calmenia.dao.UsuarioDao;
import br.com.calmenia.calmenia.listeners.DaoListener;
import br.com.calmenia.calmenia.utils.Utils;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

public class LoginActivity extends AppCompatActivity {

    /**
     * Request code for CriarContaActivity, matched in onActivityResult.
     */
    private final int CRIAR_CONTA = 9;

    private EditText email, senha;
    private Button entrarFacebook, cadastrese, entrar, esqueceusenha;
    private CoordinatorLayout coordinator;

    private LinearLayout holderBotoes;

    /**
     * True when the caller asked, through the frombase extra, to get the login result back instead
     * of having MainActivity opened.
     */
    private boolean fromBase = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        holderBotoes = (LinearLayout) findViewById(R.id.holderbotoes);

        // Without the extra, fromBase stays false and a successful login opens MainActivity.
        if (getIntent().hasExtra("frombase")) {
            fromBase = getIntent().getBooleanExtra("frombase", false);
        }

        coordinator = (CoordinatorLayout) findViewById(R.id.coordinator);
        email = (EditText) findViewById(R.id.email);
        senha = (EditText) findViewById(R.id.senha);

        entrar = (Button) findViewById(R.id.entrar);
        entrarFacebook = (Button) findViewById(R.id.entrarfacebook);

        entrarFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        cadastrese = (Button) findViewById(R.id.cadastre);
        cadastrese.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, CriarContaActivity.class);
                startActivityForResult(intent, CRIAR_CONTA);
            }
        });

        esqueceusenha = (Button) findViewById(R.id.esqueci);
        esqueceusenha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The forgot-password tap is logged as a custom Answers event before the dialog is
                // shown.
                Answers.getInstance().logCustom(new CustomEvent("User tapped: Forgot Password"));
                esqueciSenhaDialog();
            }
        });

        entrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields must be non-empty; the text is not trimmed, so a field holding only
                // spaces counts as filled.
                if (!email.getText().toString().equals("") && !senha.getText().toString().equals("")) {

                    // The dialog cannot be cancelled by the user, so it stays up until one of the
                    // callbacks below dismisses it.
                    final ProgressDialog p = new ProgressDialog(LoginActivity.this);
                    p.setMessage(getString(R.string.aguarde));
                    p.setCancelable(false);
                    p.show();

                    UsuarioDao.getInstance().login(email.getText().toString(), senha.getText().toString(), new DaoListener() {
                        @Override
                        public void onSuccess(Object object) {
                            // The open-comanda lookup starts only after the login succeeds. Both
                            // of its outcomes leave the screen the same way, so a failed lookup
                            // never blocks the login.
                            ComandaDao.getInstance().buscarComandaAberta(new DaoListener() {
                                @Override
                                public void onSuccess(Object object) {
                                    Comanda comanda = (Comanda) object;

                                    // The found comanda is updated before the dialog is dismissed
                                    // and the screen moves on.
                                    comanda.update();

                                    p.dismiss();

                                    if (!fromBase) {
                                        Intent intentMain = new Intent(LoginActivity.this, MainActivity.class);
                                        startActivity(intentMain);
                                    } else {
                                        setResult(RESULT_OK);
                                    }

                                    finish();
                                }

                                @Override
                                public void onError() {
                                    p.dismiss();

                                    // A failed lookup still counts as a successful login; the only
                                    // difference is that no comanda is updated.
                                    if (!fromBase) {
                                        Intent intentMain = new Intent(LoginActivity.this, MainActivity.class);
                                        startActivity(intentMain);
                                    } else {
                                        setResult(RESULT_OK);
                                    }

                                    finish();
                                }
                            });
                        }

                        @Override
                        public void onError() {
                            // A failed login keeps the screen open, with both fields intact, so
                            // the user can try again.
                            p.dismiss();
                            Snackbar.make(coordinator, getString(R.string.errologin), Snackbar.LENGTH_LONG).show();
                        }
                    });
                } else {
                    Snackbar.make(coordinator, getString(R.string.camposobrigatorios), Snackbar.LENGTH_LONG).show();
                }

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return super.onOptionsItemSelected(item);
    }

    private void esqueciSenhaDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        // The edit_dialog layout supplies the single text field, and its input type is set to
        // e-mail so the keyboard suits an address.
        View aux = View.inflate(this, R.layout.edit_dialog, null);
        final EditText edittext = (EditText) aux.findViewById(R.id.edit);
        edittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        alert.setMessage("Digite seu e-mail de cadastro");
        alert.setTitle("Recuperar senha");
        alert.setView(aux);

        alert.setPositiveButton("Enviar", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int whichButton) {
                // The address is checked locally with Utils.isEmail before any request; an invalid
                // one only shows a Snackbar, and no request is sent.
                if (Utils.isEmail(edittext.getText().toString())) {
                    UsuarioDao.getInstance().esqueciMinhaSenha(edittext.getText().toString(), new DaoListener() {
                        @Override
                        public void onSuccess(Object object) {
                            // On success the entry dialog is closed and the server's reply, taken
                            // with object.toString(), is shown in a new alert with an Ok button.
                            dialog.dismiss();
                            AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                            builder.setMessage(object.toString());
                            builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                            builder.show();
                        }

                        @Override
                        public void onError() {
                            // On failure the message appears in a Snackbar on the login screen.
                            Snackbar.make(coordinator, "Ocorreu um erro ao enviar as instruções de renovação de senha para o e-mail informado. Tente novamente em alguns instantes.", Snackbar.LENGTH_LONG).show();
                        }
                    });
                } else {
                    Snackbar.make(coordinator, "Por gentileza digite o e-mail corretamente.", Snackbar.LENGTH_LONG).show();
                }
            }
        });

        alert.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        alert.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from account creation moves on, and it always opens MainActivity
        // without checking fromBase.
        if (requestCode == CRIAR_CONTA && resultCode == RESULT_OK) {
            Intent intentMain = new Intent(LoginActivity.this, MainActivity.class);
            startActivity(intentMain);
            finish();
        }
    }

    /**
     * Callback type that reports a keyboard visibility change as a boolean that is true when the
     * keyboard is shown.
     */
    public interface KeyboardVisibilityListener {
        void onKeyboardVisibilityChanged(boolean keyboardVisible);
    }


}
