/*
 * Lets the user pick add-ons for an item from a list built from the ConfigAdicionais passed in the
 * launching Intent. The list holds either products, queried by category or by product type, or
 * free-text items. onCreate chooses one source, and a DAO callback fills produtos or itensFreeText
 * and then builds the list. Taps toggle each entry's selecionado flag within the configured
 * quantity, and the save menu returns the chosen entries with RESULT_OK. The click handlers, the
 * selection count and the save handler all read produtos and itensFreeText, and only one of the
 * two is filled per screen.
 */
package br.com.calmenia.calmenia;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import br.com.calmenia.calmenia.adapters.AdicionaisAdapter;
import br.com.calmenia.calmenia.adapters.FreeTextAdapter;
import br.com.calmenia.calmenia.base.BaseActivity;
import br.com.calmenia.calmenia.beans.CategoriaFreeText;
import br.com.calmenia.calmenia.beans.CategoriaProduto;
import br.com.calmenia.calmenia.beans.ConfigAdicionais;
import br.com.calmenia.calmenia.beans.ItemFreeText;
import br.com.calmenia.calmenia.beans.Produto;
import br.com.calmenia.calmenia.beans.TipoProduto;
import br.com.calmenia.calmenia.beans.VariacaoItem;
import br.com.calmenia.calmenia.dao.FreeTextDao;
import br.com.calmenia.calmenia.dao.ProdutoDao;
import br.com.calmenia.calmenia.enums.TipoSabor;
import br.com.calmenia.calmenia.listeners.DaoListener;

import java.util.ArrayList;
import java.util.List;

public class AdicionaisActivity extends BaseActivity {

    private CoordinatorLayout coordinator;
    private ListView lista;
    private ProgressBar progressBar;
    private ConfigAdicionais configAdicionais;
    /**
     * selecionados holds entries chosen earlier and passed back in. It stays null when that extra
     * is absent, and then nothing is preselected.
     */
    private List<Produto> produtos, selecionados;
    private List<ItemFreeText> itensFreeText;
    private Produto produtoSelecionado;
    /**
     * variacao is optional and is only handed on to AdicionaisAdapter.
     */
    private VariacaoItem variacao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adicionais);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        coordinator = (CoordinatorLayout) findViewById(R.id.coordinator);
        lista = (ListView) findViewById(R.id.lista);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        // The config extra is required: its name is read at once for the title, and its fields
        // decide which source is loaded.
        configAdicionais = getIntent().getParcelableExtra("config");
        if (getIntent().hasExtra("adicionaisselecionados")) {
            selecionados = getIntent().getParcelableArrayListExtra("adicionaisselecionados");
        }
        if (getIntent().hasExtra("variacao"))
            variacao = getIntent().getParcelableExtra("variacao");
        getSupportActionBar().setTitle(configAdicionais.getNome());
        // Sources are tried in a fixed order: getCategoriaFonte, getCategoriaFreeText,
        // getCategoriaComposicao, then getTipoSabor with KTYPE or KCATEGORY. Only the first
        // non-null one is used. If none is set, or getTipoSabor matches neither constant, nothing
        // loads and the progress bar stays visible.
        if (configAdicionais.getCategoriaFonte() != null) {
            buscarProdutos(configAdicionais.getCategoriaFonte());
        } else if (configAdicionais.getCategoriaFreeText() != null) {
            // Free-text items already attached to the category are shown without a fetch;
            // otherwise FreeTextDao loads them.
            if (configAdicionais.getCategoriaFreeText().getItemFreeTexts() != null) {
                itensFreeText = configAdicionais.getCategoriaFreeText().getItemFreeTexts();
                montaListaFreeText();
            } else {
                buscarItensFreeText(configAdicionais.getCategoriaFreeText());
            }
        } else if (configAdicionais.getCategoriaComposicao() != null) {
            buscarProdutos(configAdicionais.getCategoriaComposicao());
        } else if (configAdicionais.getTipoSabor() != null) {
            if (configAdicionais.getTipoSabor().equals(TipoSabor.KTYPE)) {
                buscarProdutosPorTipo(configAdicionais.getTipoProdutoSabor());
            } else if (configAdicionais.getTipoSabor().equals(TipoSabor.KCATEGORY)) {
                buscarProdutos(configAdicionais.getCategoriaSabor());
            }
        }
    }

    /**
     * Must run only after itensFreeText is set, because both the adapter and the tap handler read
     * that field.
     */
    private void montaListaFreeText() {
        progressBar.setVisibility(View.GONE);
        lista.setAdapter(new FreeTextAdapter(this, itensFreeText));
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // One pass over all items. The tapped item is toggled, and when the quantity is 1
                // every other item is cleared, so at most one stays picked. With a quantity of 3
                // and three items picked, tapping a fourth unpicked item shows erroescolha and
                // changes nothing. Tapping a picked item always unpicks it. A quantity of 0 or
                // less sets no cap and clears nothing.
                for (int i = 0; i < itensFreeText.size(); i++) {
                    if (i == position) {
                        if (itensFreeText.get(position).isSelecionado())
                            itensFreeText.get(position).setSelecionado(false);
                        else {
                            if (configAdicionais.getQuantidade() > 1 && configAdicionais.getQuantidade() == quantidadeSelecionados()) {
                                Snackbar.make(coordinator, String.format(getString(R.string.erroescolha), configAdicionais.getQuantidade()), Snackbar.LENGTH_LONG).show();
                            } else {
                                itensFreeText.get(position).setSelecionado(true);
                            }
                        }
                    } else {
                        if (configAdicionais.getQuantidade() == 1) {
                            itensFreeText.get(i).setSelecionado(false);
                        }
                    }
                }
                ((FreeTextAdapter) lista.getAdapter()).notifyDataSetChanged();
            }
        });
    }

    /**
     * Applies the same selection rules as montaListaFreeText to produtos. The adapter's third
     * argument is true only when getCategoriaComposicao is set.
     */
    private void montaListaAdicionais() {
        progressBar.setVisibility(View.GONE);
        lista.setAdapter(new AdicionaisAdapter(this, produtos, (configAdicionais.getCategoriaComposicao() != null), variacao));
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                for (int i = 0; i < produtos.size(); i++) {
                    if (i == position) {
                        if (produtos.get(position).isSelecionado())
                            produtos.get(position).setSelecionado(false);
                        else {
                            if (configAdicionais.getQuantidade() > 1 && configAdicionais.getQuantidade() == quantidadeSelecionados()) {
                                Snackbar.make(coordinator, String.format(getString(R.string.erroescolha), configAdicionais.getQuantidade()), Snackbar.LENGTH_LONG).show();
                            } else {
                                produtos.get(position).setSelecionado(true);
                            }
                        }
                    } else {
                        if (configAdicionais.getQuantidade() == 1) {
                            produtos.get(i).setSelecionado(false);
                        }
                    }
                }
                ((AdicionaisAdapter) lista.getAdapter()).notifyDataSetChanged();
            }
        });
    }

    private void buscarProdutosPorTipo(TipoProduto tipoProduto) {
        ProdutoDao.getInstance().buscarProdutosPorTipo(tipoProduto, new DaoListener() {

            @Override
            public void onSuccess(Object object) {
                // The unchecked cast relies on the DAO passing a List<Produto>. Products found in
                // selecionados, matched through contains and therefore Produto.equals, are marked
                // selected before the list is built, so earlier choices show again.
                produtos = (List<Produto>) object;
                if (selecionados != null) {
                    for (int i = 0; i < produtos.size(); i++) {
                        if (selecionados.contains(produtos.get(i))) {
                            produtos.get(i).setSelecionado(true);
                        }
                    }
                }
                montaListaAdicionais();
            }

            // On failure the spinner is hidden and the list stays empty, as in the other loaders.
            @Override
            public void onError() {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    private void buscarProdutos(CategoriaProduto categoriaProduto) {
        ProdutoDao.getInstance().buscarProdutosPorCategoria(categoriaProduto, new DaoListener() {

            @Override
            public void onSuccess(Object object) {
                // Uses the same preselection as buscarProdutosPorTipo, applied to a category
                // query.
                produtos = (List<Produto>) object;
                if (selecionados != null) {
                    for (int i = 0; i < produtos.size(); i++) {
                        if (selecionados.contains(produtos.get(i))) {
                            produtos.get(i).setSelecionado(true);
                        }
                    }
                }
                montaListaAdicionais();
            }

            @Override
            public void onError() {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    private void buscarItensFreeText(CategoriaFreeText categoriaFreeText) {
        FreeTextDao.getInstance().buscarFreeTextItens(categoriaFreeText, new DaoListener() {
            @Override
            public void onSuccess(Object object) {
                // Free-text items get no preselection from selecionados, so earlier free-text
                // choices are not restored.
                itensFreeText = (List<ItemFreeText>) object;
                montaListaFreeText();
            }

            @Override
            public void onError() {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.salvar) {
            // Products are returned under the produtos key, and only when no free-text list
            // exists. Free-text results go under itens, together with a freetext=true extra.
            if (produtos != null && itensFreeText == null) {
                List<Produto> escolhidos = new ArrayList();
                for (int i = 0; i < produtos.size(); i++) {
                    if (produtos.get(i).isSelecionado()) {
                        escolhidos.add(produtos.get(i));
                    }
                }
                // An empty selection is refused with variacaoobrigatoria and the screen stays
                // open. The same message appears at 243 when neither list has loaded.
                if (escolhidos.size() > 0) {
                    Intent i = new Intent();
                    // The cast holds because escolhidos is created as an ArrayList.
                    i.putParcelableArrayListExtra("produtos", (ArrayList<? extends Parcelable>) escolhidos);
                    setResult(RESULT_OK, i);
                    finish();
                } else {
                    Snackbar.make(coordinator, getString(R.string.variacaoobrigatoria), Snackbar.LENGTH_LONG).show();
                }
            } else if (itensFreeText != null) {
                List<ItemFreeText> escolhidos = new ArrayList();
                for (int i = 0; i < itensFreeText.size(); i++) {
                    if (itensFreeText.get(i).isSelecionado()) {
                        escolhidos.add(itensFreeText.get(i));
                    }
                }
                if (escolhidos.size() > 0) {
                    Intent i = new Intent();
                    i.putExtra("freetext", true);
                    i.putParcelableArrayListExtra("itens", (ArrayList<? extends Parcelable>) escolhidos);
                    setResult(RESULT_OK, i);
                    finish();
                } else {
                    Snackbar.make(coordinator, getString(R.string.variacaoobrigatoria), Snackbar.LENGTH_LONG).show();
                }
            } else {
                Snackbar.make(coordinator, getString(R.string.variacaoobrigatoria), Snackbar.LENGTH_LONG).show();
            }
        } else {
            // Any other item, including the up arrow enabled in onCreate, closes the screen
            // without setting a result, so the caller gets RESULT_CANCELED.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Counts the selected entries in both lists, treating a null list as empty. The click handlers
     * compare this count with the configured quantity before adding a selection.
     */
    private int quantidadeSelecionados() {
        int aux = 0;
        if (produtos != null) {
            for (int i = 0; i < produtos.size(); i++) {
                if (produtos.get(i).isSelecionado()) {
                    aux++;
                }
            }
        }
        if (itensFreeText != null) {
            for (int i = 0; i < itensFreeText.size(); i++) {
                if (itensFreeText.get(i).isSelecionado()) {
                    aux++;
                }
            }
        }
        return aux;
    }
}
