package br.com.calmenia.calmenia.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import br.com.calmenia.calmenia.LoginActivity;
import br.com.calmenia.calmenia.VerPedidoActivity;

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
     * Called on "NOTIFICACAORECEIVED" with the message and the order id: shows the message, and
     * its button opens that order.
     */
    public void pedidoReceived(String mensagem, final String pedidoId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(mensagem);
        builder.setPositiveButton("Ver pedido", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(BaseActivity.this, VerPedidoActivity.class);
                intent.putExtra("id", pedidoId);
                startActivity(intent);
            }
        });
        builder.show();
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
