/*
 * Lets the user configure one product line before adding it to an order: choose a variation, pick
 * extras, flavours, compositions and free-text options, set a quantity and a note. Each option row
 * launches a picker with startActivityForResult and remembers which row was tapped;
 * onActivityResult stores the picked values on the shared itemPedido or in mapAdicionais, relabels
 * the row and calls updatePreco. The confirm button runs isProdutoItemValido and then either sends
 * the item to the open Comanda through ComandaDao or adds it to the Carrinho singleton, in both
 * cases returning RESULT_OK to the caller. Option rows are found again by the class of their view
 * tag, so the tag set when a row is built must match what the result handlers look for.
 */
package br.com.calmenia.calmenia;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.calmenia.calmenia.base.BaseActivity;
import br.com.calmenia.calmenia.beans.Carrinho;
import br.com.calmenia.calmenia.beans.CategoriaFreeText;
import br.com.calmenia.calmenia.beans.Comanda;
import br.com.calmenia.calmenia.beans.ConfigAdicionais;
import br.com.calmenia.calmenia.beans.Empresa;
import br.com.calmenia.calmenia.beans.ItemFreeText;
import br.com.calmenia.calmenia.beans.ItemPedido;
import br.com.calmenia.calmenia.beans.PedidoItemComposicao;
import br.com.calmenia.calmenia.beans.PedidoItemFreeText;
import br.com.calmenia.calmenia.beans.Produto;
import br.com.calmenia.calmenia.beans.VariacaoItem;
import br.com.calmenia.calmenia.beans.VariacaoProduto;
import br.com.calmenia.calmenia.dao.ComandaDao;
import br.com.calmenia.calmenia.enums.TipoSomaSabor;
import br.com.calmenia.calmenia.listeners.DaoListener;
import br.com.calmenia.calmenia.utils.Utils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One screen instance edits exactly one ItemPedido; all option rows live in holderAdicionais, with
 * variation rows first and then product-level and category-level configurations.
 */
public class AdicionarProdutoActivity extends BaseActivity {

    private CoordinatorLayout coordinator;
    private LinearLayout holderAdicionais;
    private Button adicionarCarrinho;

    private TextView nomeProduto;
    private TextView descricaoProduto;
    private TextView valorAdicionais;
    private TextView valorUnitario;
    private TextView valorTotal;
    private EditText observacao;
    private ImageButton menos;
    private ImageButton mais;
    private TextView quantidade;

    private Produto produto;
    private ItemPedido itemPedido;
    /**
     * Chosen extras for plain configurations only, keyed by configuration; compositions and
     * flavours are kept on itemPedido instead. Stays null until the first plain pick, so every
     * reader checks for null.
     */
    private HashMap<ConfigAdicionais, List<Produto>> mapAdicionais;
    private NumberFormat format;
    /**
     * Request code for the variation picker, matched in onActivityResult.
     */
    private final int ADICIONAR_VARIACOES = 9;
    /**
     * Request code shared by every extras picker; configAdicionaisSelecionada tells which
     * configuration the result belongs to.
     */
    private final int ADICIONAIS = 10;
    /**
     * Set when an option row is tapped and read when its picker returns, because the result intent
     * itself does not name the configuration.
     */
    private ConfigAdicionais configAdicionaisSelecionada;
    /**
     * Set when a variation row is tapped so onActivityResult can find that row among the holder's
     * children.
     */
    private VariacaoProduto variacaoSelecionada;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adicionar_produto);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        holderAdicionais = (LinearLayout) findViewById(R.id.holderadicionais);
        coordinator = (CoordinatorLayout) findViewById(R.id.coordinator);
        adicionarCarrinho = (Button) findViewById(R.id.adicionarcarrinho);

        nomeProduto = (TextView) findViewById(R.id.nomeproduto);
        descricaoProduto = (TextView) findViewById(R.id.descricaoproduto);
        quantidade = (TextView) findViewById(R.id.quantidade);
        valorAdicionais = (TextView) findViewById(R.id.valoradicionais);
        valorUnitario = (TextView) findViewById(R.id.valorunitario);
        valorTotal = (TextView) findViewById(R.id.valortotal);
        observacao = (EditText) findViewById(R.id.observacao);
        menos = (ImageButton) findViewById(R.id.menos);
        mais = (ImageButton) findViewById(R.id.mais);

        menos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The quantity never drops below 1, so the total price can never become zero or
                // negative through this button.
                if (itemPedido.getQuantidade() > 1)
                    itemPedido.setQuantidade(itemPedido.getQuantidade() - 1);
                // Concatenating with an empty string passes a CharSequence; TextView.setText(int)
                // would read the number as a string resource id instead.
                quantidade.setText("" + itemPedido.getQuantidade());
                updatePreco();
            }
        });

        mais.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There is no upper limit here; the quantity only multiplies the price in
                // updatePreco.
                itemPedido.setQuantidade(itemPedido.getQuantidade() + 1);
                quantidade.setText("" + itemPedido.getQuantidade());
                updatePreco();
            }
        });

        itemPedido = new ItemPedido();

        // The starting intent must carry a "produto" parcelable, since the following lines
        // dereference it without a null check.
        produto = getIntent().getParcelableExtra("produto");
        itemPedido.setProduto(produto);

        nomeProduto.setText(produto.getNome());
        descricaoProduto.setText(produto.getDescricao());

        format = NumberFormat.getCurrencyInstance();
        // These first texts show the plain product price; updatePreco a few lines below recomputes
        // and replaces them.
        valorUnitario.setText(getString(R.string.valorunitario) + format.format(produto.getValor()));
        valorTotal.setText(format.format(produto.getValor()));

        // Variation rows are built before the extras rows, so they appear at the top of
        // holderAdicionais.
        montarVariacoes();
        montarAdicionais();
        updatePreco();

        adicionarCarrinho.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isProdutoItemValido()) {
                    // Extras from all plain configurations are flattened into one list in HashMap
                    // iteration order, not screen order; flavours and compositions are already on
                    // itemPedido.
                    if (mapAdicionais != null) {
                        List<Produto> adicionais = new ArrayList<>();
                        for (Map.Entry<ConfigAdicionais, List<Produto>> entry : mapAdicionais.entrySet()) {
                            adicionais.addAll(entry.getValue());
                        }
                        itemPedido.setAdicionais(adicionais);
                    }
                    itemPedido.setObservacao(observacao.getText().toString());

                    // A non-null comanda id means an open tab exists, so the item goes to it
                    // through ComandaDao instead of the local cart.
                    if (Comanda.getInstance().getId() != null) {
                        final ProgressDialog p = new ProgressDialog(AdicionarProdutoActivity.this);
                        p.setMessage(getString(R.string.aguarde));
                        // The dialog cannot be cancelled, so the user cannot tap again while the
                        // asynchronous request is pending.
                        p.setCancelable(false);
                        p.show();

                        ComandaDao.getInstance().adicionarItemAComanda(Comanda.getInstance(), itemPedido, new DaoListener() {
                            @Override
                            public void onSuccess(Object object) {
                                Snackbar.make(coordinator, getString(R.string.sucessoadicionar), Snackbar.LENGTH_LONG).show();
                                // RESULT_OK tells the calling screen that an item was added.
                                setResult(RESULT_OK);
                                finish();
                                p.dismiss();
                            }

                            @Override
                            public void onError() {
                                // On error the screen stays open with all selections intact, so
                                // the user can retry.
                                Snackbar.make(coordinator, getString(R.string.erroadicionarcomanda), Snackbar.LENGTH_LONG).show();
                                p.dismiss();
                            }
                        });
                    } else {
                        // Without an open comanda the item goes to the cart synchronously, so no
                        // progress dialog is needed.
                        Carrinho.getInstance().adicionarItemAoCarrinho(itemPedido);
                        setResult(RESULT_OK);
                        finish();
                    }
                }
            }
        });

        // The button label states where the item will go, using the same comanda id test as the
        // click handler.
        if (Comanda.getInstance().getId() != null) {
            adicionarCarrinho.setText(getString(R.string.adicionaracomanda));
        } else {
            adicionarCarrinho.setText(getString(R.string.adicionarcarrinho));
        }
    }

    /**
     * Returns false when a required choice is missing and shows a snackbar naming the first
     * missing field in each check. A break ends only the current loop, so the variation check, the
     * product loop and the category loop can each report one problem on the same call.
     */
    private boolean isProdutoItemValido() {
        boolean retorno = true;
        // A product with variations needs a chosen variation item.
        if (produto.getVariacoesProdutos() != null && produto.getVariacoesProdutos().size() > 0) {
            if (itemPedido.getVariacaoItem() == null) {
                retorno = false;
                // The message uses the name of the first VariacaoProduto, even when the product
                // has several variations.
                Snackbar.make(coordinator, String.format(getString(R.string.errocampoobrigatorio), produto.getVariacoesProdutos().get(0).getNome()), Snackbar.LENGTH_LONG).show();
            }
        }

        // Reused by both configuration loops below.
        ConfigAdicionais configAdicionais;
        //configuracoes do produto
        if (produto.getConfigAdicionais() != null) {
            for (int i = 0; i < produto.getConfigAdicionais().size(); i++) {
                configAdicionais = produto.getConfigAdicionais().get(i);
                if (configAdicionais.isObrigatorio()) {
                    // Each required configuration falls into exactly one kind, tested in this
                    // order: composition, flavour type, free text, then plain extras.
                    if (configAdicionais.getCategoriaComposicao() != null) {
                        // A probe carrying only this configuration is looked up in the
                        // compositions list, so the check depends on how PedidoItemComposicao
                        // equality treats the configuration.
                        PedidoItemComposicao pedidoItemComposicao = new PedidoItemComposicao();
                        pedidoItemComposicao.setConfigComplemento(configAdicionais);
                        if (itemPedido.getComposicoes() == null) {
                            retorno = false;
                            Snackbar.make(coordinator, String.format(getString(R.string.errocampoobrigatorio), configAdicionais.getNome()), Snackbar.LENGTH_LONG).show();
                            break;
                        } else {
                            if (!itemPedido.getComposicoes().contains(pedidoItemComposicao)) {
                                retorno = false;
                                Snackbar.make(coordinator, String.format(getString(R.string.errocampoobrigatorio), configAdicionais.getNome()), Snackbar.LENGTH_LONG).show();
                                break;
                            }
                        }

                    } else if (configAdicionais.getTipoSabor() != null) {
                        // A required flavour configuration needs at least one flavour; an empty
                        // list counts as missing.
                        if (itemPedido.getSabores() == null || itemPedido.getSabores().size() == 0) {
                            retorno = false;
                            Snackbar.make(coordinator, String.format(getString(R.string.errocampoobrigatorio), configAdicionais.getNome()), Snackbar.LENGTH_LONG).show();
                            break;
                        }
                    } else if (configAdicionais.getCategoriaFreeText() != null) {
                        if (itemPedido.getItensFree() == null) {
                            retorno = false;
                            Snackbar.make(coordinator, String.format(getString(R.string.errocampoobrigatorio), configAdicionais.getNome()), Snackbar.LENGTH_LONG).show();
                            break;
                        } else {
                            boolean existe = false;
                            // The item counts as filled when any stored free-text entry has the
                            // same category; the loop does not stop at the first match.
                            for (int j = 0; j < itemPedido.getItensFree().size(); j++) {
                                if (itemPedido.getItensFree().get(j).getCategoriaFreeText().equals(configAdicionais.getCategoriaFreeText())) {
                                    existe = true;
                                }
                            }
                            if (!existe) {
                                retorno = false;
                                Snackbar.make(coordinator, String.format(getString(R.string.errocampoobrigatorio), configAdicionais.getNome()), Snackbar.LENGTH_LONG).show();
                                break;
                            }
                        }
                    } else {
                        // A plain configuration counts as filled once mapAdicionais holds its key,
                        // even if the stored list is empty. Without that key, any chosen flavour
                        // also satisfies it.
                        if (mapAdicionais == null || !mapAdicionais.containsKey(configAdicionais)) {
                            if (itemPedido.getSabores() == null || itemPedido.getSabores().size() == 0) {
                                retorno = false;
                                Snackbar.make(coordinator, String.format(getString(R.string.errocampoobrigatorio), configAdicionais.getNome()), Snackbar.LENGTH_LONG).show();
                                break;
                            }
                        }
                    }

                }
            }
        }

        // Configurations inherited from the product's category follow the same rules as the
        // product's own configurations above.
        if (produto.getCategoria() != null && produto.getCategoria().getConfigAdicionais() != null) {
            for (int i = 0; i < produto.getCategoria().getConfigAdicionais().size(); i++) {
                configAdicionais = produto.getCategoria().getConfigAdicionais().get(i);
                if (configAdicionais.isObrigatorio()) {
                    if (configAdicionais.getCategoriaComposicao() != null) {
                        PedidoItemComposicao pedidoItemComposicao = new PedidoItemComposicao();
                        pedidoItemComposicao.setConfigComplemento(configAdicionais);
                        if (itemPedido.getComposicoes() == null) {
                            retorno = false;
                            Snackbar.make(coordinator, String.format(getString(R.string.errocampoobrigatorio), configAdicionais.getNome()), Snackbar.LENGTH_LONG).show();
                            break;
                        } else {
                            if (!itemPedido.getComposicoes().contains(pedidoItemComposicao)) {
                                retorno = false;
                                Snackbar.make(coordinator, String.format(getString(R.string.errocampoobrigatorio), configAdicionais.getNome()), Snackbar.LENGTH_LONG).show();
                                break;
                            }
                        }
                    } else if (configAdicionais.getTipoSabor() != null) {
                        if (itemPedido.getSabores() == null || itemPedido.getSabores().size() == 0) {
                            retorno = false;
                            Snackbar.make(coordinator, String.format(getString(R.string.errocampoobrigatorio), configAdicionais.getNome()), Snackbar.LENGTH_LONG).show();
                            break;
                        }
                    } else if (configAdicionais.getCategoriaFreeText() != null) {
                        if (itemPedido.getItensFree() == null) {
                            retorno = false;
                            Snackbar.make(coordinator, String.format(getString(R.string.errocampoobrigatorio), configAdicionais.getNome()), Snackbar.LENGTH_LONG).show();
                            break;
                        } else {
                            boolean existe = false;
                            for (int j = 0; j < itemPedido.getItensFree().size(); j++) {
                                if (itemPedido.getItensFree().get(j).getCategoriaFreeText().equals(configAdicionais.getCategoriaFreeText())) {
                                    existe = true;
                                }
                            }
                            if (!existe) {
                                retorno = false;
                                Snackbar.make(coordinator, String.format(getString(R.string.errocampoobrigatorio), configAdicionais.getNome()), Snackbar.LENGTH_LONG).show();
                                break;
                            }
                        }
                    } else {
                        if (mapAdicionais == null || !mapAdicionais.containsKey(configAdicionais)) {
                            if (itemPedido.getSabores() == null || itemPedido.getSabores().size() == 0) {
                                retorno = false;
                                Snackbar.make(coordinator, String.format(getString(R.string.errocampoobrigatorio), configAdicionais.getNome()), Snackbar.LENGTH_LONG).show();
                                break;
                            }
                        }
                    }

                }
            }
        }
        return retorno;
    }

    /**
     * Every menu item, including the Up arrow, just closes the screen without a result.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds one tappable row per product variation; nothing is added when the list is null.
     */
    private void montarVariacoes() {
        if (produto.getVariacoesProdutos() != null) {
            for (int i = 0; i < produto.getVariacoesProdutos().size(); i++) {
                addVariacao(produto.getVariacoesProdutos().get(i));
            }
        }
    }

    /**
     * Product-level rows are added before category-level rows, which fixes their screen order and
     * the order of the validation messages.
     */
    private void montarAdicionais() {
        if (produto.getConfigAdicionais() != null) {
            for (int i = 0; i < produto.getConfigAdicionais().size(); i++) {
                addAdicional(produto.getConfigAdicionais().get(i));
            }
        }

        if (produto.getCategoria() != null && produto.getCategoria().getConfigAdicionais() != null) {
            for (int i = 0; i < produto.getCategoria().getConfigAdicionais().size(); i++) {
                addAdicional(produto.getCategoria().getConfigAdicionais().get(i));
            }
        }
    }

    private void addAdicional(final ConfigAdicionais configAdicionais) {
        View view;
        // A configuration with a positive quantity uses the single-choice row layout; zero or a
        // negative value uses the multiple-choice layout.
        if (configAdicionais.getQuantidade() > 0) {
            view = View.inflate(this, R.layout.option_single, null);
        } else {
            view = View.inflate(this, R.layout.option_multiple, null);
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                configAdicionaisSelecionada = configAdicionais;
                // Flavour prices are looked up per variation item in updatePreco, so a flavour
                // configuration cannot be opened until a variation is chosen on a product that has
                // variations.
                if (produto.getVariacoesProdutos() != null && produto.getVariacoesProdutos().size() > 0 && itemPedido.getVariacaoItem() == null && configAdicionaisSelecionada.getTipoSabor() != null) {
                    Snackbar.make(coordinator, String.format(getString(R.string.errocampoobrigatorio), produto.getVariacoesProdutos().get(0).getVariacaoTemplate().getNome()), Snackbar.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(AdicionarProdutoActivity.this, AdicionaisActivity.class);
                    intent.putExtra("titulo", configAdicionais.getNome());
                    intent.putExtra("config", configAdicionais);
                    if (itemPedido.getVariacaoItem() != null) {
                        // The chosen variation item goes to the picker only once one exists.
                        intent.putExtra("variacao", itemPedido.getVariacaoItem());
                    }
                    // Reopening a plain configuration pre-selects the extras picked for it last
                    // time.
                    if (mapAdicionais != null && mapAdicionais.containsKey(configAdicionaisSelecionada)) {
                        intent.putParcelableArrayListExtra("adicionaisselecionados", (ArrayList<? extends Parcelable>) mapAdicionais.get(configAdicionaisSelecionada));
                    }
                    // A flavour configuration pre-selects the chosen flavours.
                    if (itemPedido.getSabores() != null && configAdicionaisSelecionada.getTipoSabor() != null) {
                        // This uses the same extra key as the earlier put, so for a flavour
                        // configuration the flavours replace any list stored in mapAdicionais.
                        intent.putParcelableArrayListExtra("adicionaisselecionados", (ArrayList<? extends Parcelable>) itemPedido.getSabores());
                    }
                    startActivityForResult(intent, ADICIONAIS);
                }
            }
        });

        // Every row layout must contain a "chave" label and a "valor" label; the valor label is
        // filled in later by the result handlers.
        TextView chave = (TextView) view.findViewById(R.id.chave);
        // The row is attached before any free-text preselection below, because preencherFreeText
        // finds the row by scanning holderAdicionais.
        holderAdicionais.addView(view);

        if (configAdicionais.getCategoriaFreeText() != null) {
            // Free-text rows are tagged with their CategoriaFreeText and all other rows with the
            // configuration; preencherFreeText and preencherAdicionais select rows by exactly
            // these tag classes.
            view.setTag(configAdicionais.getCategoriaFreeText());
            if (configAdicionais.isFreeTextSelecionado()) {
                // A preselected free-text configuration is applied at once with every item of its
                // category, so it already counts as filled during validation.
                adicionarFreeText(configAdicionais.getCategoriaFreeText(), configAdicionais.getCategoriaFreeText().getItemFreeTexts());
            }
        } else {
            view.setTag(configAdicionais);
        }

        chave.setText(configAdicionais.getNome());
    }

    /**
     * Builds a single-choice row for one product variation, opening VariacaoActivity with that
     * variation's items.
     */
    private void addVariacao(final VariacaoProduto variacao) {
        View view = View.inflate(this, R.layout.option_single, null);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                variacaoSelecionada = variacao;
                Intent intent = new Intent(AdicionarProdutoActivity.this, VariacaoActivity.class);
                intent.putExtra("titulo", variacao.getVariacaoTemplate().getNome());
                intent.putParcelableArrayListExtra("variacoes", (ArrayList<? extends Parcelable>) variacao.getVariacoesItens());
                startActivityForResult(intent, ADICIONAR_VARIACOES);
            }
        });

        TextView chave = (TextView) view.findViewById(R.id.chave);

        // The VariacaoProduto tag lets onActivityResult find this row again and label it with the
        // chosen variation.
        view.setTag(variacao);
        chave.setText(variacao.getVariacaoTemplate().getNome());
        holderAdicionais.addView(view);
    }

    /**
     * Computes the unit price from the base or variation price and the flavours, adds the extras
     * and multiplies by the quantity, then writes the results both to the labels and to
     * itemPedido.
     */
    private void updatePreco() {
        double valorDouble = itemPedido.getProduto().getValor();
        // A chosen variation item replaces the product's own price as the base.
        if (itemPedido.getVariacaoItem() != null)
            valorDouble = itemPedido.getVariacaoItem().getValor();

        if (itemPedido.getSabores() != null) {
            // MAISCARO keeps the highest price among the base and the flavours. Any other mode
            // averages them below. A flavour without its own variations is skipped when a
            // variation is chosen, so it neither raises nor lowers the price in either mode.
            if (Empresa.getInstance().getTipoSomaSabor() == TipoSomaSabor.MAISCARO) {
                double valor;
                for (int i = 0; i < itemPedido.getSabores().size(); i++) {
                    if (itemPedido.getVariacaoItem() != null) {
                        if (itemPedido.getSabores().get(i).getVariacoesProdutos() != null) {
                            // With a variation chosen, each flavour is priced for that variation
                            // item by Utils.precoPorVariacao rather than by its own base price.
                            valor = Utils.precoPorVariacao(itemPedido.getSabores().get(i), itemPedido.getVariacaoItem());
                            // For example, a base of 30 with flavours at 40 and 50 ends at 50;
                            // flavours cheaper than the base never lower it.
                            if (valor > valorDouble)
                                valorDouble = valor;
                        }
                    } else {
                        valor = itemPedido.getSabores().get(i).getValor();
                        if (valor > valorDouble)
                            valorDouble = valor;
                    }

                }
            } else {
                // The base price is the first entry of the mean.
                int entradas = 1;
                for (int i = 0; i < itemPedido.getSabores().size(); i++) {
                    double valor;
                    if (itemPedido.getVariacaoItem() != null) {
                        if (itemPedido.getSabores().get(i).getVariacoesProdutos() != null) {
                            valor = Utils.precoPorVariacao(itemPedido.getSabores().get(i), itemPedido.getVariacaoItem());
                            valorDouble += valor;
                            entradas++;
                        }
                    } else {
                        valor = itemPedido.getSabores().get(i).getValor();
                        valorDouble += valor;
                        entradas++;
                    }
                }
                // Mean of the base price and every counted flavour price. For example, a base of
                // 30 with flavours at 40 and 50 gives (30 + 40 + 50) / 3 = 40.
                valorDouble = valorDouble / entradas;
            }
        }

        // Extras are summed once per unit and are not affected by the flavour rule; each picked
        // product adds its own price.
        double valorDoubleAdicionais = 0;
        if (mapAdicionais != null) {
            for (Map.Entry<ConfigAdicionais, List<Produto>> entry : mapAdicionais.entrySet()) {
                for (int i = 0; i < entry.getValue().size(); i++) {
                    valorDoubleAdicionais += entry.getValue().get(i).getValor();
                }
            }
        }

        // For example, a unit price of 40 with 5 in extras and quantity 2 gives (40 + 5) * 2 = 90.
        double valorTotalDouble = (valorDouble + valorDoubleAdicionais) * itemPedido.getQuantidade();

        valorUnitario.setText(getString(R.string.valorunitario) + format.format(valorDouble));
        valorTotal.setText(format.format(valorTotalDouble));
        valorAdicionais.setText(getString(R.string.valoradicionais) + format.format(valorDoubleAdicionais));
        itemPedido.setValorTotal(valorTotalDouble);
        // The stored unit price includes the extras, while the unit price label shows them
        // separately.
        itemPedido.setValorUnitario(valorDouble + valorDoubleAdicionais);
    }

    /**
     * Results with any code other than RESULT_OK are ignored, so cancelling a picker keeps the
     * earlier selection.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == ADICIONAR_VARIACOES) {
            if (resultCode == RESULT_OK) {
                VariacaoItem variacaoItem = data.getParcelableExtra("variacao");
                // Choosing a variation item does not reprice flavours already chosen until
                // updatePreco runs at the end of this branch.
                itemPedido.setVariacaoItem(variacaoItem);
                for (int i = 0; i < holderAdicionais.getChildCount(); i++) {
                    Object object = holderAdicionais.getChildAt(i).getTag();
                    // Rows are matched by exact class name, so only rows tagged with
                    // VariacaoProduto are considered here.
                    if (object != null && object.getClass().getName().equals(VariacaoProduto.class.getName())) {
                        if (holderAdicionais.getChildAt(i).getTag() != null) {
                            if (((VariacaoProduto) holderAdicionais.getChildAt(i).getTag()).equals(variacaoSelecionada)) {
                                // The VariacaoProduto stored on the item is taken from the tag of
                                // the tapped row, so item and variation item stay paired.
                                itemPedido.setVariacaoProduto((VariacaoProduto) object);
                                TextView valor = (TextView) holderAdicionais.getChildAt(i).findViewById(R.id.valor);
                                valor.setText(variacaoItem.getVariacao().getNome());
                            }
                        }
                    }
                }
                updatePreco();
            }
        } else if (requestCode == ADICIONAIS) {
            if (resultCode == RESULT_OK) {
                // A result with a "freetext" extra is handled only when that flag is true;
                // otherwise, a "produtos" extra carries the picked products.
                if (data.hasExtra("freetext")) {
                    if (data.getBooleanExtra("freetext", false)) {
                        List<ItemFreeText> itens = data.getParcelableArrayListExtra("itens");
                        adicionarFreeText(configAdicionaisSelecionada.getCategoriaFreeText(), itens);
                    }
                } else if (data.hasExtra("produtos")) {
                    List<Produto> produtos = data.getParcelableArrayListExtra("produtos");
                    adicionarAdicionaisAoProduto(produtos);
                }
            }
        }
    }

    /**
     * Stores a picker result according to the kind of the configuration that launched it, relabels
     * its row and recomputes the price.
     */
    private void adicionarAdicionaisAoProduto(List<Produto> produtos) {
        if (configAdicionaisSelecionada.getCategoriaComposicao() != null) {
            if (itemPedido.getComposicoes() == null) {
                itemPedido.setComposicoes(new ArrayList<PedidoItemComposicao>());
            }
            PedidoItemComposicao pedidoItemComposicao = new PedidoItemComposicao();
            pedidoItemComposicao.setConfigComplemento(configAdicionaisSelecionada);
            pedidoItemComposicao.setProdutos(produtos);
            // A previous entry for the same configuration is removed before adding, so each
            // configuration keeps one composition entry; the new one goes to the end of the list.
            if (itemPedido.getComposicoes().contains(pedidoItemComposicao)) {
                itemPedido.getComposicoes().remove(itemPedido.getComposicoes().indexOf(pedidoItemComposicao));
            }
            itemPedido.getComposicoes().add(pedidoItemComposicao);
            preencherAdicionais(configAdicionaisSelecionada, produtos);
            updatePreco();
        } else if (configAdicionaisSelecionada.getTipoSabor() != null) {
            // Flavours are replaced as a whole rather than merged, so the latest pick is the full
            // flavour list.
            itemPedido.setSabores(new ArrayList<Produto>());
            itemPedido.getSabores().addAll(produtos);
            preencherAdicionais(configAdicionaisSelecionada, produtos);
            updatePreco();
        } else {
            if (mapAdicionais == null) {
                mapAdicionais = new HashMap<>();
            }
            // Putting again under the same configuration replaces its previous extras.
            mapAdicionais.put(configAdicionaisSelecionada, produtos);
            preencherAdicionais(configAdicionaisSelecionada, produtos);
            updatePreco();
        }
    }

    /**
     * Shows the picked product names, joined with ", ", on the row tagged with this configuration.
     */
    private void preencherAdicionais(ConfigAdicionais configAdicionais, List<Produto> produtos) {
        for (int i = 0; i < holderAdicionais.getChildCount(); i++) {
            Object object = holderAdicionais.getChildAt(i).getTag();
            if (object != null && object.getClass().getName().equals(ConfigAdicionais.class.getName())) {
                if (holderAdicionais.getChildAt(i).getTag() != null) {
                    if (((ConfigAdicionais) holderAdicionais.getChildAt(i).getTag()).equals(configAdicionais)) {
                        TextView valor = (TextView) holderAdicionais.getChildAt(i).findViewById(R.id.valor);
                        StringBuilder builder = new StringBuilder();
                        // The separator is skipped after the last name; an empty list leaves empty
                        // text but still makes the label visible.
                        for (int j = 0; j < produtos.size(); j++) {
                            builder.append(produtos.get(j).getNome());
                            if (j != produtos.size() - 1) {
                                builder.append(", ");
                            }
                        }
                        valor.setText(builder.toString());
                        valor.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Keeps at most one free-text entry per category on the item, as decided by PedidoItemFreeText
     * equality, and relabels the matching row.
     */
    private void adicionarFreeText(CategoriaFreeText categoriaFreeText, List<ItemFreeText> itensFreeTexts) {
        if (itemPedido.getItensFree() == null) {
            itemPedido.setItensFree(new ArrayList<PedidoItemFreeText>());
        }
        PedidoItemFreeText pedidoItemFreeText = new PedidoItemFreeText();
        pedidoItemFreeText.setCategoriaFreeText(categoriaFreeText);
        pedidoItemFreeText.setItens(itensFreeTexts);
        if (!itemPedido.getItensFree().contains(pedidoItemFreeText)) {
            itemPedido.getItensFree().add(pedidoItemFreeText);
        } else {
            // An existing entry is updated in place instead of being replaced, so its position in
            // the list is kept.
            PedidoItemFreeText aux = itemPedido.getItensFree().get(itemPedido.getItensFree().indexOf(pedidoItemFreeText));
            aux.setCategoriaFreeText(pedidoItemFreeText.getCategoriaFreeText());
            aux.setItens(pedidoItemFreeText.getItens());
        }

        preencherFreeText(itensFreeTexts, categoriaFreeText);
    }

    /**
     * Lists the chosen free-text item names on the row tagged with this CategoriaFreeText, joined
     * the same way as preencherAdicionais.
     */
    private void preencherFreeText(List<ItemFreeText> itens, CategoriaFreeText categoriaFreeText) {
        for (int i = 0; i < holderAdicionais.getChildCount(); i++) {
            Object object = holderAdicionais.getChildAt(i).getTag();
            if (object != null && object.getClass().getName().equals(CategoriaFreeText.class.getName())) {
                if (holderAdicionais.getChildAt(i).getTag() != null) {
                    // Equality of the tag with the category picks the row, so two configurations
                    // sharing one category would both be relabelled.
                    if (object.equals(categoriaFreeText)) {
                        TextView valor = (TextView) holderAdicionais.getChildAt(i).findViewById(R.id.valor);
                        StringBuilder builder = new StringBuilder();
                        for (int j = 0; j < itens.size(); j++) {
                            builder.append(itens.get(j).getNome());
                            if (j != itens.size() - 1) {
                                builder.append(", ");
                            }
                        }
                        valor.setText(builder.toString());
                        valor.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

}
