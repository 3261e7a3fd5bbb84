/*
 * Starts the company load as soon as the layout is set and waits on the DaoListener. Success moves
 * on to MainActivity and drops the splash; failure blocks with a retry dialog that starts the same
 * load again. It extends AppCompatActivity, not BaseActivity, so the push broadcasts handled there
 * do not reach it.
 */
package br.com.calmenia.calmenia;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import br.com.calmenia.calmenia.dao.EmpresaDao;
import br.com.calmenia.calmenia.listeners.DaoListener;

/**
 * Launcher: loads the restaurant (EmpresaDao saves it as Empresa.getInstance) and then opens
 * MainActivity.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        carregarEmpresa();
    }

    private void carregarEmpresa() {
        // The company id comes from the string resource empresaId, so the build decides which
        // restaurant is loaded.
        EmpresaDao.getInstance().getEmpresaById(getString(R.string.empresaId), new DaoListener() {
            @Override
            public void onSuccess(Object object) {
                startActivity(new Intent(SplashActivity.this, MainActivity.class));
                // Finishing here keeps the splash off the back stack, so Back from MainActivity
                // does not return to it.
                finish();
            }

            @Override
            public void onError() {
                AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
                // Not cancelable, so retrying is the only way on; each failed attempt shows a new
                // dialog.
                builder.setCancelable(false);
                builder.setMessage(getString(R.string.erroempresa));
                builder.setPositiveButton(getString(R.string.tentarnovamente), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        carregarEmpresa();
                    }
                });
                builder.show();
            }
        });
    }
}
