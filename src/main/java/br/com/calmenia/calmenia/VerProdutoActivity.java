/*
 * Shows one product passed in the launching intent as the parcelable extra "produto": its image,
 * name, price or per-variation prices, description and overall rating as stars. For a logged-in
 * user it also shows whether the product is a favorite and the user's own rating. onCreate binds
 * the views, fills them from the product and starts asynchronous ProdutoDao lookups whose
 * DaoListener callbacks set the favorito and classificacaoObj fields and update icons. Later taps
 * read those two fields: favoritar toggles on favorito, and a star tap submits a rating only while
 * classificacaoObj is null. Actions that need an account call login when Usuario.getInstance() is
 * null.
 */
package br.com.calmenia.calmenia;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.text.style.StrikethroughSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import br.com.calmenia.calmenia.base.BaseActivity;
import br.com.calmenia.calmenia.beans.Carrinho;
import br.com.calmenia.calmenia.beans.Classificacao;
import br.com.calmenia.calmenia.beans.Empresa;
import br.com.calmenia.calmenia.beans.Favorito;
import br.com.calmenia.calmenia.beans.Produto;
import br.com.calmenia.calmenia.beans.Usuario;
import br.com.calmenia.calmenia.beans.VariacaoItem;
import br.com.calmenia.calmenia.beans.VariacaoProduto;
import br.com.calmenia.calmenia.dao.ProdutoDao;
import br.com.calmenia.calmenia.dialog.TipoEntregaDialog;
import br.com.calmenia.calmenia.listeners.DaoListener;
import br.com.calmenia.calmenia.utils.Utils;

import com.squareup.picasso.Picasso;

import java.text.NumberFormat;
import java.util.List;

public class VerProdutoActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Read from the intent in onCreate and used by every later method; onCreate calls methods on
     * it at once, so the extra must be present.
     */
    private Produto produto;

    private ImageView imagem, promocao, star1, star2, star3, star4, star5;
    private TextView nomeProduto, precoProduto, descricao, precoPromocional, infoAvaliacao;
    private LinearLayout holderIngredientes, starsHolder,minhaClassificacaoHolder;
    private TextView ingredientes, classificacao;
    private FloatingActionButton carrinho;
    private ImageButton favoritar;
    private CoordinatorLayout coordinatorLayout;

    private Empresa empresa;

    /**
     * The current user's favorite record, or null when the product is not a favorite or the lookup
     * failed; favoritar uses null to choose between adding and removing.
     */
    private Favorito favorito;
    /**
     * The user's own rating once fetched or submitted; while it is null, star taps in onClick
     * submit a new rating, and once it is set further taps do nothing.
     */
    private Classificacao classificacaoObj;
    private TableLayout variacoesholder;

    private static final StrikethroughSpan STRIKE_THROUGH_SPAN = new StrikethroughSpan();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ver_produto);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        empresa = Empresa.getInstance();
        variacoesholder=(TableLayout) findViewById(R.id.variacoesholder);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator);
        imagem = (ImageView) findViewById(R.id.imagem);
        nomeProduto = (TextView) findViewById(R.id.nomeproduto);
        precoProduto = (TextView) findViewById(R.id.preco);
        descricao = (TextView) findViewById(R.id.descricao);
        holderIngredientes = (LinearLayout) findViewById(R.id.holderingredientes);
        ingredientes = (TextView) findViewById(R.id.ingredientes);
        favoritar = (ImageButton) findViewById(R.id.favoritar);
        starsHolder = (LinearLayout) findViewById(R.id.starsholder);
        classificacao = (TextView) findViewById(R.id.classificacao);
        carrinho = (FloatingActionButton) findViewById(R.id.carrinho);
        promocao = (ImageView) findViewById(R.id.promocao);
        precoPromocional = (TextView) findViewById(R.id.valorpromocao);
        star1 = (ImageView) findViewById(R.id.star1);
        star2 = (ImageView) findViewById(R.id.star2);
        star3 = (ImageView) findViewById(R.id.star3);
        star4 = (ImageView) findViewById(R.id.star4);
        star5 = (ImageView) findViewById(R.id.star5);
        Utils.aplicarFiltroPrimary(star1);
        Utils.aplicarFiltroPrimary(star2);
        Utils.aplicarFiltroPrimary(star3);
        Utils.aplicarFiltroPrimary(star4);
        Utils.aplicarFiltroPrimary(star5);

        infoAvaliacao = (TextView) findViewById(R.id.infoavalie);
        minhaClassificacaoHolder = (LinearLayout) findViewById(R.id.minhaclassificacaoholder);

        star1.setOnClickListener(this);
        star2.setOnClickListener(this);
        star3.setOnClickListener(this);
        star4.setOnClickListener(this);
        star5.setOnClickListener(this);

        // No null check follows, so a launch without this extra fails on the next calls.
        produto = getIntent().getParcelableExtra("produto");

        // The currency format follows the device's default locale.
        final NumberFormat numberFormat = NumberFormat.getCurrencyInstance();

        if (produto.getImagem() != null) {
            Picasso.with(this).load(produto.getImagem()).placeholder(R.drawable.placeholder).into(imagem);
        }

        nomeProduto.setText(produto.getNome());
        precoProduto.setText(numberFormat.format(produto.getValor()));
        // Any nonzero old value counts as a promotion and shows the badge; 0 means there is no
        // earlier price.
        if (produto.getValorAntigo() != 0) {
            promocao.setVisibility(View.VISIBLE);
        }else{
            promocao.setVisibility(View.GONE);
        }
        descricao.setText(produto.getDescricao());
        favoritar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Usuario.getInstance() != null) {
                    favoritar();
                }else{
                    login();
                }
            }
        });

        // The ingredients section is hidden unconditionally, and nothing later in this class makes
        // it visible.
        holderIngredientes.setVisibility(View.GONE);

        carrinho.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Usuario.getInstance()!=null){
                    // If the cart asks for a delivery type first, the dialog receives the product;
                    // otherwise the product goes straight to AdicionarProdutoActivity under the
                    // same "produto" key.
                    if (Carrinho.getInstance().selecionarFormaDeEntrega()) {
                        TipoEntregaDialog dialog = new TipoEntregaDialog(VerProdutoActivity.this, produto);
                        dialog.show();
                    } else {
                        Intent intent = new Intent(VerProdutoActivity.this, AdicionarProdutoActivity.class);
                        intent.putExtra("produto", produto);
                        startActivity(intent);
                    }
                }else{
                    login();
                }
            }
        });
        // The listener stays attached, but when the company has no sales the button is gone and
        // can't be tapped.
        if (!empresa.isHasSale()) {
            carrinho.setVisibility(View.GONE);
        }

        // Both lookups run only for a logged-in user and answer later through callbacks, so
        // favorito and classificacaoObj stay null until a reply arrives.
        if (Usuario.getInstance() != null) {
            ProdutoDao.getInstance().isFavorito(produto, new DaoListener() {
                @Override
                public void onSuccess(Object object) {
                    favorito = (Favorito) object;
                    favoritar.setImageResource(R.drawable.ic_favorito);
                }

                @Override
                public void onError() {
                    favorito = null;
                    favoritar.setImageResource(R.drawable.ic_favorito_off);
                }
            });
            ProdutoDao.getInstance().buscarClassificacao(produto, new DaoListener() {
                @Override
                public void onSuccess(Object object) {

                    classificacaoObj = (Classificacao) object;
                    minhaClassificacaoProduto(classificacaoObj);
                }

                @Override
                public void onError() {

                }
            });
        }
        // The overall rating is drawn for everyone, logged in or not.
        classificacaoTotalProduto();

        // When variations exist, the single price is replaced by one row per variation item.
        if(produto.getVariacoesProdutos()!=null){
            mostrarVariacoes(produto.getVariacoesProdutos());
        }

    }

    /**
     * Hides the single price and appends one inflated row per VariacaoItem, walking the variations
     * in list order and each variation's items in order. Each row shows the item's variation name
     * and its value as currency. Every variation's getVariacoesItens() is dereferenced, so it must
     * not be null. Rows are only ever added, so a second call would list every item again.
     */
    private void mostrarVariacoes(List<VariacaoProduto> variacoes){
        precoProduto.setVisibility(View.GONE);
        NumberFormat numberFormat = NumberFormat.getCurrencyInstance();
        for(int i=0;i<variacoes.size();i++){
            for(int j=0;j<variacoes.get(i).getVariacoesItens().size();j++){
                VariacaoItem variacaoItem= variacoes.get(i).getVariacoesItens().get(j);
                View view=View.inflate(VerProdutoActivity.this,R.layout.variacao_produto_item,null);
                TextView chave=(TextView)view.findViewById(R.id.chave);
                TextView valor=(TextView)view.findViewById(R.id.valor);
                chave.setText(variacaoItem.getVariacao().getNome());
                valor.setText(numberFormat.format(variacaoItem.getValor()));
                variacoesholder.addView(view);
            }
        }
    }



    /**
     * Toggles the favorite based on the favorito field: null adds one, otherwise the stored record
     * is removed. If adding fails, the state resets to not favorited and a Snackbar reports it. If
     * removing fails, favorito and the icon stay as they were. The field changes only in
     * callbacks, so a second tap before the first reply arrives still reads the old state.
     */
    private void favoritar() {
        if (favorito == null) {
            ProdutoDao.getInstance().favoritarProduto(produto, new DaoListener() {
                @Override
                public void onSuccess(Object object) {
                    favorito = (Favorito) object;
                    favoritar.setImageResource(R.drawable.ic_favorito);

                }

                @Override
                public void onError() {
                    favorito = null;
                    favoritar.setImageResource(R.drawable.ic_favorito_off);
                    Snackbar.make(coordinatorLayout, getString(R.string.errofavoritar), Snackbar.LENGTH_LONG).show();
                }
            });
        } else {
            ProdutoDao.getInstance().desfavoritarProduto(favorito, new DaoListener() {
                @Override
                public void onSuccess(Object object) {
                    favorito = null;
                    favoritar.setImageResource(R.drawable.ic_favorito_off);
                }

                @Override
                public void onError() {
                    Snackbar.make(coordinatorLayout, getString(R.string.errodesfavoritar), Snackbar.LENGTH_LONG).show();
                }
            });
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any selected item, including the Up arrow enabled in onCreate, closes the screen.
        finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Draws the user's own rating into the children of minhaClassificacaoHolder. These are cast to
     * ImageView and indexed from 0, so the holder needs at least as many children as the rating
     * rounded up.
     */
    private void minhaClassificacaoProduto(Classificacao classificacaoObj) {
        double rating = classificacaoObj.getRating();
        // Worked example with rating 3.5: the loop runs for j = 0, 1, 2 and fills children 0 to 2,
        // then at j = 2 it also sets child 3 to a half star. A whole rating such as 4 takes the
        // first branch and fills children 0 to 3. Children beyond the rating keep their layout
        // image.
        if (rating % 1 == 0) {
            for (int j = 0; j < rating; j++) {
                ImageView imageAux = (ImageView) minhaClassificacaoHolder.getChildAt(j);
                imageAux.setImageResource(R.drawable.star_red_on);

            }
        } else if (rating % 1 != 0) {

            for (int j = 0; j < rating - (rating % 1); j++) {
                ImageView imageAux = (ImageView) minhaClassificacaoHolder.getChildAt(j);
                imageAux.setImageResource(R.drawable.star_red_on);
                if (j + 1 == rating - (rating % 1)) {
                    ImageView imageAux1 = (ImageView) minhaClassificacaoHolder.getChildAt(j + 1);
                    imageAux1.setImageResource(R.drawable.half_star);
                }
            }
        } else if (rating > 0 && rating < 1) {
            ImageView imageAux = (ImageView) minhaClassificacaoHolder.getChildAt(0);
            imageAux.setImageResource(R.drawable.half_star);
        }
        // Once a rating is drawn, the prompt becomes the thanks message in parentheses.
        infoAvaliacao.setText("(" + getString(R.string.agradecimentoavaliacao) + ")");
        // The filter from onCreate is applied again to the five tappable stars after the images
        // change.
        Utils.aplicarFiltroPrimary(star1);
        Utils.aplicarFiltroPrimary(star2);
        Utils.aplicarFiltroPrimary(star3);
        Utils.aplicarFiltroPrimary(star4);
        Utils.aplicarFiltroPrimary(star5);
    }

    /**
     * Draws the product's overall rating into starsHolder, using star_on for each full star; for a
     * fractional rating, the star after the whole part gets star_off. With 2.5, children 0 and 1
     * become star_on and child 2 becomes star_off. With 4.0, children 0 to 3 become star_on.
     * Children past that keep their layout image.
     */
    private void classificacaoTotalProduto() {

        double rating = produto.getClassificacao();

        if (rating % 1 == 0) {
            for (int j = 0; j < rating; j++) {
                ImageView imageAux = (ImageView) starsHolder.getChildAt(j);
                imageAux.setImageResource(R.drawable.star_on);

            }
        } else if (rating % 1 != 0) {

            for (int j = 0; j < rating - (rating % 1); j++) {
                ImageView imageAux = (ImageView) starsHolder.getChildAt(j);
                imageAux.setImageResource(R.drawable.star_on);
                if (j + 1 == rating - (rating % 1)) {
                    ImageView imageAux1 = (ImageView) starsHolder.getChildAt(j + 1);
                    imageAux1.setImageResource(R.drawable.star_off);
                }
            }
        } else if (rating > 0 && rating < 1) {
            ImageView imageAux = (ImageView) starsHolder.getChildAt(0);
            imageAux.setImageResource(R.drawable.star_off);
        }
        // The double is concatenated directly, so 4 shows as "(4.0)" and 2.5 as "(2.5)".
        classificacao.setText("(" + produto.getClassificacao() + ")");
    }

    /**
     * Handles taps on the five stars registered in onCreate. Without a user it asks for login, and
     * when a rating already exists the tap is ignored.
     */
    @Override
    public void onClick(View v) {
        if (Usuario.getInstance() == null) {
            login();
        } else if (classificacaoObj == null) {
            int nota = 0;
            // Only the five star ids are routed to this listener, so nota ends up 1 to 5, matching
            // the tapped star.
            switch (v.getId()) {
                case R.id.star1:
                    nota = 1;
                    break;
                case R.id.star2:
                    nota = 2;
                    break;
                case R.id.star3:
                    nota = 3;
                    break;
                case R.id.star4:
                    nota = 4;
                    break;
                case R.id.star5:
                    nota = 5;
                    break;
            }

            // The dialog can't be cancelled, so the user waits until one of the two callbacks
            // dismisses it.
            final ProgressDialog p = new ProgressDialog(this);
            p.setMessage(getString(R.string.aguarde));
            p.setCancelable(false);
            p.show();

            ProdutoDao.getInstance().aplicarClassificacao(nota, produto, new DaoListener() {
                @Override
                public void onSuccess(Object object) {
                    // Storing the result blocks further ratings, and the user's stars are redrawn
                    // from it.
                    classificacaoObj = (Classificacao) object;
                    minhaClassificacaoProduto(classificacaoObj);
                    p.dismiss();
                }

                @Override
                public void onError() {
                    // On failure only the dialog closes; classificacaoObj stays null, so the user
                    // can tap again.
                    p.dismiss();
                }
            });
        }

    }
}
