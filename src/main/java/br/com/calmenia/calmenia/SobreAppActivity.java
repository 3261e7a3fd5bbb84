/*
 * Fills one TextView with the build's version name and code, and closes on any toolbar item.
 */
package br.com.calmenia.calmenia;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import br.com.calmenia.calmenia.base.BaseActivity;

/**
 * Shows the app name and version.
 */
public class SobreAppActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sobre_app);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        TextView versao = (TextView) findViewById(R.id.versao);
        // Both values come from the generated BuildConfig at build time; a name of 1.2 with code
        // 5, for example, shows as "Versão 1.2 (5)".
        versao.setText("Versão " + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, the Up arrow included, finishes the screen.
        finish();
        return super.onOptionsItemSelected(item);
    }
}
