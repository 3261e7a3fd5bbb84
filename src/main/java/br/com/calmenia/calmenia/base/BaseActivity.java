package br.com.calmenia.calmenia.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.app.AppCompatActivity;

import br.com.calmenia.calmenia.LoginActivity;

/**
 * Base of the app's screens: starts the login and, while the screen is in front, passes the
 * push broadcasts of NotificationReceiver to the hooks below.
 */
public class BaseActivity extends AppCompatActivity {

    private static final int LOGIN = 1;

    /**
     * Opens LoginActivity with "frombase", so a successful login returns here instead of starting
     * MainActivity.
     */
    public void login() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("frombase", true);
        startActivityForResult(intent, LOGIN);
    }

    /**
     * Called on "COMANDARECEIVED"; the message may be null.
     */
    public void comandaAtualizada(String mensagem) {
    }

    /**
     * Called on "NOTIFICACAORECEIVED" with the message and the order id.
     */
    public void pedidoReceived(String mensagem, String pedidoId) {
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("COMANDARECEIVED".equals(intent.getAction())) {
                comandaAtualizada(intent.getStringExtra("mensagem"));
            } else {
                pedidoReceived(intent.getStringExtra("mensagem"), intent.getStringExtra("id"));
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("COMANDARECEIVED");
        filter.addAction("NOTIFICACAORECEIVED");
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }
}
