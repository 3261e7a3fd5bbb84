/*
 * Shows the signed-in user's profile: a header with the name and round photo, and rows that open
 * favorites, orders, delivery addresses and account data, plus a logout row. updateInfo fills the
 * header from Usuario.getInstance(). It runs on create, whenever an "IMAGEMPERFILALTERADA"
 * broadcast arrives, and when the account-data screen returns RESULT_OK. Logout is refused while
 * Comanda.getInstance() holds an id. Otherwise it logs out and finishes with RESULT_OK. An OK
 * result from the orders screen is passed back to the caller in the same way.
 */
package br.com.calmenia.calmenia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.calmenia.calmenia.base.BaseActivity;
import br.com.calmenia.calmenia.beans.Comanda;
import br.com.calmenia.calmenia.beans.Usuario;
import br.com.calmenia.calmenia.custom.CircleTransform;
import br.com.calmenia.calmenia.utils.Utils;

import com.squareup.picasso.Picasso;

public class MeuPerfilActivity extends BaseActivity {

    private LinearLayout meusDados;
    private LinearLayout meusPedidos;
    private LinearLayout favoritos;
    private LinearLayout enderecosEntrega;
    private LinearLayout sair;
    private TextView nome;
    private ImageView imagem;

    /**
     * Request codes for the two screens started for a result. onActivityResult tells them apart
     * only by these values, so they must stay distinct.
     */
    private final int MEUS_DADOS = 9;
    private final int MEUS_PEDIDOS = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eu_perfil);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setElevation(0);

        imagem = (ImageView) findViewById(R.id.imagem);
        nome = (TextView) findViewById(R.id.nome);
        favoritos = (LinearLayout) findViewById(R.id.favoritos);
        meusPedidos = (LinearLayout) findViewById(R.id.meuspedidos);
        enderecosEntrega = (LinearLayout) findViewById(R.id.enderecosentrega);
        meusDados = (LinearLayout) findViewById(R.id.meusdados);
        sair = (LinearLayout) findViewById(R.id.sair);

        Utils.aplicarFiltroPrimary(favoritos);
        Utils.aplicarFiltroPrimary(meusPedidos);
        Utils.aplicarFiltroPrimary(enderecosEntrega);
        Utils.aplicarFiltroPrimary(meusDados);
        Utils.aplicarFiltroPrimary(sair);

        favoritos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MeuPerfilActivity.this, FavoritosActivity.class);
                startActivity(i);
            }
        });

        meusPedidos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MeuPerfilActivity.this, MeusPedidosActivity.class);
                // Started for a result because an OK from the orders screen makes this screen
                // finish with OK too.
                startActivityForResult(i, MEUS_PEDIDOS);
            }
        });

        enderecosEntrega.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MeuPerfilActivity.this, EnderecosActivity.class);
                // Flags the address screen as launched from the profile. The flag is only set
                // here.
                i.putExtra("fromPerfil", true);
                startActivity(i);
            }
        });

        meusDados.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MeuPerfilActivity.this, CriarContaActivity.class);
                // Started for a result so that an OK return refreshes the header through
                // updateInfo.
                startActivityForResult(i, MEUS_DADOS);
            }
        });

        sair.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-null comanda id is treated as an open tab. The user is offered the tab
                // screen instead of being logged out, and this screen stays open whichever button
                // is pressed.
                if (Comanda.getInstance().getId() != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MeuPerfilActivity.this);
                    builder.setMessage("Você não pode deslogar com uma conta em aberto! Deseja fechar?");
                    builder.setPositiveButton("Fechar agora", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i = new Intent(MeuPerfilActivity.this, ComandaActivity.class);
                            startActivity(i);
                        }
                    });
                    builder.setNegativeButton("Fechar depois", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                } else {
                    // Logs out, then reports RESULT_OK before closing so the caller can react to
                    // the session ending.
                    Usuario.logout();
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });

        updateInfo();
        // The receiver stays registered for the activity's whole life, including while it is in
        // the background, until onDestroy removes it.
        registerReceiver(receiver, new IntentFilter("IMAGEMPERFILALTERADA"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Must stay paired with the registerReceiver in onCreate. Android throws
        // IllegalArgumentException when unregistering a receiver that is not registered.
        unregisterReceiver(receiver);
    }

    /**
     * Ignores the intent's contents. Any broadcast with that action just rereads the user
     * singleton.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            updateInfo();
        }
    };

    /**
     * With no signed-in user the header is left as it is. The photo loads only when an image is
     * set, so a missing image keeps whatever the ImageView already shows. The name is set in every
     * case. Picasso fits and center-crops to the view's size before CircleTransform rounds it.
     */
    private void updateInfo(){
        if (Usuario.getInstance() != null) {
            Usuario usuario = Usuario.getInstance();
            if (usuario.getImagem() != null) {
                Picasso.with(this).load(usuario.getImagem()).fit().centerCrop().transform(new CircleTransform()).into(imagem);
            }
            nome.setText(usuario.getNome());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Closes the screen for any menu item, not only the up arrow.
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For both request codes, any result other than RESULT_OK, such as RESULT_CANCELED from
        // pressing back, changes nothing.
        if(requestCode == MEUS_DADOS) {
            if(resultCode == RESULT_OK){
                updateInfo();
            }
        }else if(requestCode == MEUS_PEDIDOS){
            if(resultCode == RESULT_OK){
                setResult(RESULT_OK);
                finish();
            }
        }
    }
}
