package br.com.calmenia.calmenia;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import br.com.calmenia.calmenia.base.BaseActivity;
import br.com.calmenia.calmenia.beans.Usuario;
import br.com.calmenia.calmenia.custom.CircleTransform;
import br.com.calmenia.calmenia.dao.UsuarioDao;
import br.com.calmenia.calmenia.listeners.DaoListener;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sign-up form, with an optional photo. When a user is logged in it edits that user's data
 * instead: the password is hidden and the e-mail cannot be changed. Finishes with RESULT_OK on
 * success.
 */
public class CriarContaActivity extends BaseActivity {

    private final int ESCOLHER_FOTO = 1;

    private CoordinatorLayout coordinator;
    private EditText nome, sobrenome, email, telefone, cpf, senha;
    private ImageView imagem;
    /**
     * Copy of the chosen photo in the cache dir; null when none was chosen.
     */
    private File imagemFile;
    private boolean edicao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_criar_conta);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        coordinator = (CoordinatorLayout) findViewById(R.id.coordinator);
        imagem = (ImageView) findViewById(R.id.imagem);
        nome = (EditText) findViewById(R.id.nome);
        sobrenome = (EditText) findViewById(R.id.sobrenome);
        email = (EditText) findViewById(R.id.email);
        telefone = (EditText) findViewById(R.id.telefone);
        cpf = (EditText) findViewById(R.id.cpf);
        senha = (EditText) findViewById(R.id.senha);

        Button escolherFoto = (Button) findViewById(R.id.escolherfoto);
        escolherFoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, ESCOLHER_FOTO);
            }
        });

        Button salvar = (Button) findViewById(R.id.salvar);
        salvar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                salvar();
            }
        });

        // Edit mode: opened from the profile while logged in.
        Usuario usuario = Usuario.getInstance();
        edicao = usuario != null;
        if (edicao) {
            getSupportActionBar().setTitle(R.string.meusdados);
            nome.setText(usuario.getNome());
            sobrenome.setText(usuario.getSobrenome());
            email.setText(usuario.getEmail());
            email.setEnabled(false);
            telefone.setText(usuario.getTelefone());
            cpf.setText(usuario.getCpf());
            senha.setVisibility(View.GONE);
            if (usuario.getImagem() != null) {
                Picasso.with(this).load(usuario.getImagem()).fit().centerCrop().transform(new CircleTransform()).into(imagem);
            }
        }
    }

    /**
     * Every field is required (the password only on sign-up); the photo is optional.
     */
    private void salvar() {
        if (vazio(nome) || vazio(sobrenome) || vazio(email) || vazio(telefone) || vazio(cpf) || (!edicao && vazio(senha))) {
            Snackbar.make(coordinator, getString(R.string.preenchacampos), Snackbar.LENGTH_LONG).show();
            return;
        }

        final ProgressDialog p = new ProgressDialog(this);
        p.setMessage(getString(R.string.aguarde));
        p.setCancelable(false);
        p.show();

        DaoListener listener = new DaoListener() {
            @Override
            public void onSuccess(Object object) {
                p.dismiss();
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onError() {
                p.dismiss();
                Snackbar.make(coordinator, getString(R.string.errogenerico), Snackbar.LENGTH_LONG).show();
            }
        };

        if (edicao) {
            // salvarDados ignores the password.
            UsuarioDao.getInstance().salvarDados(texto(email), null, texto(nome), texto(sobrenome), texto(telefone), texto(cpf), imagemFile, listener);
        } else {
            UsuarioDao.getInstance().signUp(texto(email), senha.getText().toString(), texto(nome), texto(sobrenome), texto(telefone), texto(cpf), imagemFile, listener);
        }
    }

    private boolean vazio(EditText editText) {
        return texto(editText).equals("");
    }

    private String texto(EditText editText) {
        return editText.getText().toString().trim();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ESCOLHER_FOTO && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // The picked content is copied to a file, as the DAO uploads a java.io.File.
            File file = new File(getCacheDir(), "perfil_" + System.currentTimeMillis() + ".jpg");
            try {
                InputStream in = getContentResolver().openInputStream(data.getData());
                OutputStream out = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                int lidos;
                while ((lidos = in.read(buffer)) > 0) {
                    out.write(buffer, 0, lidos);
                }
                in.close();
                out.close();
                imagemFile = file;
                Picasso.with(this).load(file).fit().centerCrop().transform(new CircleTransform()).into(imagem);
            } catch (IOException e) {
                Snackbar.make(coordinator, getString(R.string.erroimagem), Snackbar.LENGTH_LONG).show();
            }
        }
    }
}
