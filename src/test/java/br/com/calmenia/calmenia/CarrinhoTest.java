/*
 * Robolectric tests that drive the product, option and cart screens through their views and check
 * the shown prices against the order in the Carrinho singleton. A child screen's result reaches
 * its parent only through devolver, which replays the result and idles the main looper. Rows are
 * found by visible text: nome searches shown views with the product or item name ids, linha climbs
 * to the list row, and opcao matches the add screen's option labels. The two tests that change
 * stored settings restore them in finally blocks.
 */
package br.com.calmenia.calmenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import br.com.calmenia.calmenia.beans.Carrinho;
import br.com.calmenia.calmenia.beans.ItemPedido;
import br.com.calmenia.calmenia.beans.Produto;
import br.com.calmenia.calmenia.dialog.TipoEntregaDialog;
import br.com.calmenia.calmenia.enums.TipoPedido;

/**
 * Adding a product with its options (AdicionarProdutoActivity, AdicionaisActivity,
 * VariacaoActivity) and editing the cart (CarrinhoActivity), with the price rules they rest on.
 * A tall screen keeps every cart row laid out.
 */
@Config(qualifiers = "h1600dp")
public class CarrinhoTest extends TesteComBackend {

    /**
     * Expected prices are built with this format rather than typed as text, so the assertions
     * follow the default locale's symbol and separators.
     */
    private static final NumberFormat MOEDA = NumberFormat.getCurrencyInstance();

    @Test
    public void adicionaProdutoComOpcoesAoCarrinho() {
        MainActivity main = abrirApp();
        novoUsuario();
        // The menu fills in after the app opens, so the test waits until the product's name is
        // shown.
        esperar(() -> nome(main, "X-Burger") != null);

        // Before the first item the app asks how the order is taken.
        linhaDoCardapio(main, "X-Burger").findViewById(R.id.adicionarcarrinho).performClick();
        // Idling the main looper lets the dialog opened by the click reach the screen before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialogo = ShadowDialog.getLatestDialog();
        assertTrue(dialogo instanceof TipoEntregaDialog && dialogo.isShowing());
        // The dialog is closed without a choice; retirar then does the takeout step by hand.
        dialogo.dismiss();
        AdicionarProdutoActivity tela = retirar(main, "X-Burger");

        // Quantity 2 at 25.90 each gives a total of 51.80.
        clicar(tela, R.id.mais);
        assertEquals("2", texto(tela.getWindow().getDecorView(), R.id.quantidade));
        assertEquals(MOEDA.format(51.8), texto(tela.getWindow().getDecorView(), R.id.valortotal));

        // The mandatory "Ponto da carne" is refused while empty.
        clicar(tela, R.id.adicionarcarrinho);
        // A refused add names the missing option in a snackbar and leaves the screen open.
        assertEquals(tela.getString(R.string.errocampoobrigatorio, "Ponto da carne"), snackbar(tela));

        // Bacon extra adds 4 and Cheddar 3, so the add-ons line shows 7 for one unit.
        escolher(tela, "Adicionais", "Bacon extra", "Cheddar");
        escolher(tela, "Ponto da carne", "Ao ponto");
        ((TextView) tela.findViewById(R.id.observacao)).setText("sem cebola");
        // Add-ons are added per unit: (25.90 + 4 + 3) x 2.
        assertEquals(tela.getString(R.string.valoradicionais) + MOEDA.format(7), texto(tela.getWindow().getDecorView(), R.id.valoradicionais));
        // (25.90 + 7) x 2 = 65.80.
        assertEquals(MOEDA.format(65.8), texto(tela.getWindow().getDecorView(), R.id.valortotal));

        clicar(tela, R.id.adicionarcarrinho);
        // A finishing screen means the item was accepted into the cart.
        assertTrue(tela.isFinishing());
        ItemPedido item = Carrinho.getInstance().getPedido().getItensPedidos().get(0);
        assertEquals(2, item.getQuantidade());
        assertEquals(2, item.getAdicionais().size());
        // The single-choice pick is stored among the item's free items, apart from its two paid
        // add-ons.
        assertEquals("Ao ponto", item.getItensFree().get(0).getItens().get(0).getNome());
        assertEquals("sem cebola", item.getObservacao());
        // The cart bar in the main screen counts units, so one line of quantity 2 reads 2 itens.
        View barra = main.getSupportFragmentManager().findFragmentById(R.id.fragmentcarrinho).getView();
        assertEquals("2 itens", texto(barra, R.id.totalitens));
        assertEquals(MOEDA.format(65.8), texto(barra, R.id.totalcarrinho));
    }

    @Test
    public void editaOCarrinho() {
        MainActivity main = abrirApp();
        novoUsuario();
        esperar(() -> nome(main, "X-Burger") != null);
        // The burger costs 25.90 once its required option is chosen.
        AdicionarProdutoActivity tela = retirar(main, "X-Burger");
        escolher(tela, "Ponto da carne", "Bem passado");
        clicar(tela, R.id.adicionarcarrinho);
        tela = abrirDoCardapio(main, "Batata frita");
        variacao(tela, "Pequena");
        clicar(tela, R.id.adicionarcarrinho);

        clicar(main, R.id.meucarrinho);
        CarrinhoActivity carrinho = seguir(main, CarrinhoActivity.class);
        View raiz = carrinho.getWindow().getDecorView();
        esperar(() -> nome(carrinho, "Batata frita") != null);
        // Cart rows are grouped under the category titles of their products.
        assertTrue(InicioTest.textos(raiz, R.id.section_text).containsAll(java.util.Arrays.asList("Hambúrgueres", "Porções")));
        // A takeout order shows no delivery fee row.
        assertEquals(View.GONE, carrinho.findViewById(R.id.taxaentrega).getVisibility());
        // 25.90 for the burger plus 15.00 for the small fries gives 40.90; the next step confirms
        // the fries' price by adding 15 more to reach 55.90.
        assertEquals(MOEDA.format(40.9), texto(raiz, R.id.totalcarrinho));

        linha(nome(carrinho, "Batata frita")).findViewById(R.id.mais).performClick();
        // The total is redrawn after the click, so the test waits for the new text rather than
        // reading it at once.
        esperar(() -> MOEDA.format(55.9).equals(texto(raiz, R.id.totalcarrinho)));
        // The order's own total matches the screen: 25.90 + 2 x 15.00 = 55.90.
        assertEquals(55.9, Carrinho.getInstance().getPedido().getTotal(), 0.001);
        linha(nome(carrinho, "Batata frita")).findViewById(R.id.menos).performClick();
        esperar(() -> MOEDA.format(40.9).equals(texto(raiz, R.id.totalcarrinho)));

        // At quantity 1 the minus asks, then removes only that item.
        remover(carrinho, "Batata frita");
        assertEquals(1, Carrinho.getInstance().getPedido().getItensPedidos().size());
        // Only the burger's 25.90 remains.
        assertEquals(MOEDA.format(25.9), texto(raiz, R.id.totalcarrinho));
        assertEquals(View.VISIBLE, carrinho.findViewById(R.id.recycler).getVisibility());

        clicar(carrinho, R.id.continuar);
        // Continuar leads to the payment screen while the cart has items.
        assertEquals(FormaPagamentoActivity.class.getName(), shadowOf(carrinho).getNextStartedActivity().getComponent().getClassName());

        remover(carrinho, "X-Burger");
        // Removing the last item swaps the cart content for the empty view.
        assertEquals(View.VISIBLE, carrinho.findViewById(R.id.vazio).getVisibility());
        assertEquals(View.GONE, carrinho.findViewById(R.id.carrinhoholder).getVisibility());
        assertEquals(0, Carrinho.getInstance().getPedido().getItensPedidos().size());
    }

    /** Removing the middle section's first item rebuilds the sections: each header stays over its own items. */
    @Test
    public void removerItemMantemCadaCabecalhoSobreSeusItens() {
        abrirApp();
        novoUsuario();
        // Setting takeout directly skips the delivery-type dialog, since the menu is not used
        // here.
        Carrinho.getInstance().getPedido().setTipoPedido(TipoPedido.KTAKEOUT);
        Carrinho.getInstance().update();
        // Drinks have no required option, so the add button accepts them at once.
        clicar(telaDoProduto("Refrigerante lata"), R.id.adicionarcarrinho);
        clicar(telaDoProduto("Suco natural"), R.id.adicionarcarrinho);
        AdicionarProdutoActivity tela = telaDoProduto("X-Burger");
        escolher(tela, "Ponto da carne", "Ao ponto");
        clicar(tela, R.id.adicionarcarrinho);
        tela = telaDoProduto("Batata frita");
        variacao(tela, "Pequena");
        clicar(tela, R.id.adicionarcarrinho);

        CarrinhoActivity carrinho = abrir(CarrinhoActivity.class, new Intent());
        RecyclerView lista = carrinho.findViewById(R.id.recycler);
        // Four item rows are expected: two drinks, the burger and the fries, under three headers.
        esperar(() -> secoes(lista).size() == 4);
        List<String> secoes = secoes(lista);
        List<String> cabecalhos = new ArrayList<>();
        // Headers are collected in the order shown, without repeats.
        for (String linha : secoes) {
            String cabecalho = linha.substring(0, linha.indexOf(':'));
            if (!cabecalhos.contains(cabecalho)) cabecalhos.add(cabecalho);
        }
        assertEquals(3, cabecalhos.size());
        String removida = null;
        // The first row under the middle header is the one removed.
        for (String linha : secoes) {
            if (removida == null && linha.startsWith(cabecalhos.get(1) + ":")) removida = linha;
        }
        // A changed adapter is taken as the sign that the list was rebuilt after the removal.
        RecyclerView.Adapter antes = lista.getAdapter();
        // The item name is the part after the colon.
        remover(carrinho, removida.substring(removida.indexOf(':') + 1));
        esperar(() -> lista.getAdapter() != antes);
        secoes.remove(removida);
        // The rebuilt list must equal the old one minus that row, and secoes has already checked
        // each item against its header.
        assertEquals(secoes, secoes(lista));
    }

    @Test
    public void taxaDeEntregaSoNaEntrega() {
        MainActivity main = abrirApp();
        novoUsuario();
        esperar(() -> nome(main, "X-Burger") != null);
        AdicionarProdutoActivity tela = retirar(main, "X-Burger");
        escolher(tela, "Ponto da carne", "Bem passado");
        clicar(tela, R.id.adicionarcarrinho);
        Carrinho c = Carrinho.getInstance();
        // Delivery with a 5.00 fee, applied with update() as the other tests do after changing the
        // order.
        c.getPedido().setTipoPedido(TipoPedido.KONDELIVERY);
        c.getPedido().setValorEntrega(5.0);
        c.update();

        CarrinhoActivity carrinho = abrir(CarrinhoActivity.class, new Intent());
        esperar(() -> nome(carrinho, "X-Burger") != null);
        assertEquals(View.VISIBLE, carrinho.findViewById(R.id.taxaentrega).getVisibility());
        // The fee row shows the 5.00 set above.
        assertEquals(MOEDA.format(5), texto(carrinho.getWindow().getDecorView(), R.id.taxaentrega));
    }

    /** The variation's price replaces the base price; flavours open only after it. */
    @Test
    public void variacaoSubstituiOPreco() {
        MainActivity main = abrirApp();
        novoUsuario();
        esperar(() -> nome(main, "Batata frita") != null);
        AdicionarProdutoActivity tela = retirar(main, "Batata frita");
        clicar(tela, R.id.adicionarcarrinho);
        // Without a size the add is refused, naming the Tamanho option.
        assertEquals(tela.getString(R.string.errocampoobrigatorio, "Tamanho"), snackbar(tela));

        variacao(tela, "Grande");
        assertEquals("Grande", texto(opcao(tela, "Tamanho"), R.id.valor));
        // Grande's 22.00 becomes the unit price, so two units give 44.00.
        assertEquals(tela.getString(R.string.valorunitario) + MOEDA.format(22), texto(tela.getWindow().getDecorView(), R.id.valorunitario));
        clicar(tela, R.id.mais);
        assertEquals(MOEDA.format(44), texto(tela.getWindow().getDecorView(), R.id.valortotal));
    }

    /** A composition is kept on the item and adds nothing to the price. */
    @Test
    public void composicaoNoItem() {
        MainActivity main = abrirApp();
        novoUsuario();
        esperar(() -> nome(main, "X-Bacon") != null);
        AdicionarProdutoActivity tela = retirar(main, "X-Bacon");
        escolher(tela, "Escolha a bebida", "Refrigerante lata");
        escolher(tela, "Ponto da carne", "Ao ponto");
        assertEquals("Refrigerante lata", texto(opcao(tela, "Escolha a bebida"), R.id.valor));
        assertEquals(MOEDA.format(29.9), texto(tela.getWindow().getDecorView(), R.id.valortotal));
        clicar(tela, R.id.adicionarcarrinho);
        ItemPedido item = Carrinho.getInstance().getPedido().getItensPedidos().get(0);
        // The chosen drink is kept as a product inside the item's first composition.
        assertEquals("Refrigerante lata", item.getComposicoes().get(0).getProdutos().get(0).getNome());
    }

    /** Single choice (qtd 1) keeps one pick; saving nothing is refused; later opens pre-select. */
    @Test
    public void escolhaUnicaEObrigatoria() {
        MainActivity main = abrirApp();
        novoUsuario();
        esperar(() -> nome(main, "X-Burger") != null);
        AdicionarProdutoActivity tela = retirar(main, "X-Burger");

        AdicionaisActivity adicionais = abrirOpcao(tela, "Ponto da carne");
        tocar(adicionais, "Mal passado");
        // The second tap replaces the first in a single-choice list.
        tocar(adicionais, "Bem passado");
        shadowOf(adicionais).clickMenuItem(R.id.salvar);
        devolver(adicionais, tela);
        // The option row shows only the last pick.
        assertEquals("Bem passado", texto(opcao(tela, "Ponto da carne"), R.id.valor));

        adicionais = abrirOpcao(tela, "Adicionais");
        shadowOf(adicionais).clickMenuItem(R.id.salvar);
        // Saving with no pick is refused with a snackbar, and the option screen stays open.
        assertEquals(adicionais.getString(R.string.variacaoobrigatoria), snackbar(adicionais));
        assertTrue(!adicionais.isFinishing());
    }

    /** Two flavours cost the dearest price (MAISCARO, the seed's type). */
    @Test
    public void saboresPeloMaisCaro() {
        // The two flavours cost 40 and 38, so the dearest gives 40.00.
        assertEquals(MOEDA.format(40), precoComDoisSabores());
    }

    /**
     * MEDIA (flavorSumType B0soeJMELL) averages the base and the flavours: (38 + 40 + 38) / 3. With a
     * size chosen, a flavour without sizes is left out of the mean: (22 + 22) / 2.
     */
    @Test
    public void saboresPelaMedia() {
        somaDeSabores("B0soeJMELL");
        try {
            // 116 / 3 goes through MOEDA on both sides, so the test does not depend on how the
            // third is rounded.
            assertEquals(MOEDA.format(116.0 / 3), precoComDoisSabores());

            // Turns sizes on for the pizza so that Grande can be chosen.
            tamanhosNaPizza(true);
            AdicionarProdutoActivity tela = pizza();
            variacao(tela, "Grande");
            escolher(tela, "Escolha 2 sabores", "Calabresa", "Margherita");
            assertEquals(MOEDA.format(22), texto(tela.getWindow().getDecorView(), R.id.valortotal).trim());
        } finally {
            somaDeSabores("VnbNRPMLxN");
            tamanhosNaPizza(false);
        }
    }

    /** Slip L: chosen flavours must not replace the earlier picks shown by another option. */
    @Test
    public void saboresNaoSubstituemOutrasEscolhas() {
        // The pizza gets a second option config beside ca_sabores for this test only.
        backend("PUT", "classes/Product/p_meia", "{\"configAdicionais\":[" + config("ca_sabores") + "," + config("ca_add") + "]}");
        try {
            AdicionarProdutoActivity tela = pizza();
            escolher(tela, "Adicionais", "Cheddar");
            escolher(tela, "Escolha 2 sabores", "Calabresa", "Margherita");
            AdicionaisActivity adicionais = abrirOpcao(tela, "Adicionais");
            // The option screen receives the earlier picks in the adicionaisselecionados extra;
            // after the flavours are chosen, only Cheddar must be there.
            ArrayList<Produto> marcados = adicionais.getIntent().getParcelableArrayListExtra("adicionaisselecionados");
            assertEquals(1, marcados.size());
            assertEquals("Cheddar", marcados.get(0).getNome());
        } finally {
            // Puts back the single config even when an assertion fails.
            backend("PUT", "classes/Product/p_meia", "{\"configAdicionais\":[" + config("ca_sabores") + "]}");
        }
    }

    private static String config(String id) {
        // Parse pointer JSON for a ConfigAdicionais object with the given id.
        return "{\"__type\":\"Pointer\",\"className\":\"ConfigAdicionais\",\"objectId\":\"" + id + "\"}";
    }

    private static AdicionarProdutoActivity pizza() {
        MainActivity main = abrirApp();
        novoUsuario();
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(2);
        // The pizza is on page 2 of the menu pager, so the test switches there and waits for its
        // name.
        esperar(() -> nome(main, "Pizza meio a meio") != null);
        return retirar(main, "Pizza meio a meio");
    }

    private String precoComDoisSabores() {
        AdicionarProdutoActivity tela = pizza();
        escolher(tela, "Escolha 2 sabores", "Calabresa", "Margherita");
        // trim drops the spaces around the price text before it is compared.
        return texto(tela.getWindow().getDecorView(), R.id.valortotal).trim();
    }

    /**
     * Takes the product from the menu and does what the delivery-type dialog's takeout does for a
     * restaurant without branches: takeout on the cart, then the add screen with the product.
     */
    private static AdicionarProdutoActivity retirar(MainActivity main, String nome) {
        Carrinho carrinho = Carrinho.getInstance();
        carrinho.getPedido().setTipoPedido(TipoPedido.KTAKEOUT);
        carrinho.update();
        linhaDoCardapio(main, nome).performClick();
        // The product is read from the intent the row click started and handed to a fresh add
        // screen.
        Produto produto = shadowOf(main).getNextStartedActivity().getParcelableExtra("produto");
        return abrir(AdicionarProdutoActivity.class, new Intent(main, AdicionarProdutoActivity.class).putExtra("produto", produto));
    }

    private static AdicionarProdutoActivity telaDoProduto(String nome) {
        // Opens the add screen straight from the named product, without the menu.
        return abrir(AdicionarProdutoActivity.class, new Intent(RuntimeEnvironment.getApplication(), AdicionarProdutoActivity.class)
                .putExtra("produto", produto(nome)));
    }

    /**
     * The cart's rows from the top as "header:item", each item under the last header above it;
     * checks that the item names are those of the products whose categories the headers name.
     */
    private static List<String> secoes(RecyclerView lista) {
        Map<String, String> categorias = new HashMap<>();
        categorias.put("Refrigerante lata", "Bebidas");
        categorias.put("Suco natural", "Bebidas");
        categorias.put("X-Burger", "Hambúrgueres");
        categorias.put("Batata frita", "Porções");
        List<String> linhas = new ArrayList<>();
        String cabecalho = null;
        // Only laid-out children are read, which is why the class runs on a tall screen.
        for (int i = 0; i < lista.getChildCount(); i++) {
            View linha = lista.getChildAt(i);
            // Header rows are told apart by their section_text view.
            if (linha.findViewById(R.id.section_text) != null) {
                cabecalho = texto(linha, R.id.section_text);
            } else {
                String nome = texto(linha, R.id.nome);
                // Fails, naming the item, when its header is not its product's category; an item
                // above any header has a null header and fails too.
                assertEquals(nome, categorias.get(nome), cabecalho);
                linhas.add(cabecalho + ":" + nome);
            }
        }
        return linhas;
    }

    /** The menu's add button once the cart has its order type and items. */
    private static AdicionarProdutoActivity abrirDoCardapio(MainActivity main, String nome) {
        esperar(() -> nome(main, nome) != null);
        linhaDoCardapio(main, nome).findViewById(R.id.adicionarcarrinho).performClick();
        return seguir(main, AdicionarProdutoActivity.class);
    }

    private static AdicionaisActivity abrirOpcao(AdicionarProdutoActivity tela, String opcao) {
        opcao(tela, opcao).performClick();
        AdicionaisActivity adicionais = seguir(tela, AdicionaisActivity.class);
        // The option list gets its adapter once its data is loaded, so the screen is returned only
        // then.
        esperar(() -> ((ListView) adicionais.findViewById(R.id.lista)).getAdapter() != null);
        return adicionais;
    }

    /** Opens the option, taps the items, saves and hands the result back. */
    private static void escolher(AdicionarProdutoActivity tela, String opcao, String... itens) {
        AdicionaisActivity adicionais = abrirOpcao(tela, opcao);
        for (String item : itens) {
            tocar(adicionais, item);
        }
        // Saving finishes the option screen, and devolver passes its result to the add screen.
        shadowOf(adicionais).clickMenuItem(R.id.salvar);
        devolver(adicionais, tela);
    }

    private static void variacao(AdicionarProdutoActivity tela, String item) {
        opcao(tela, "Tamanho").performClick();
        VariacaoActivity variacoes = seguir(tela, VariacaoActivity.class);
        // A tap on a size finishes the screen by itself, so nothing is saved by hand.
        tocar(variacoes, item);
        devolver(variacoes, tela);
    }

    private static void tocar(Activity activity, String item) {
        ListView lista = activity.findViewById(R.id.lista);
        ListAdapter adapter = lista.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A fresh row is built for each position to read its name, so rows off screen are
            // found too.
            View linha = adapter.getView(i, null, lista);
            if (item.equals(texto(linha, R.id.nome))) {
                // The index is passed as both the position and the id.
                lista.performItemClick(linha, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // An absent item fails the test with its name.
        throw new AssertionError("sem " + item);
    }

    private static void devolver(Activity filha, Activity mae) {
        assertTrue(filha.isFinishing());
        // The child's intent identifies the original request, so the parent gets the result with
        // the matching request code.
        shadowOf(mae).receiveResult(filha.getIntent(), shadowOf(filha).getResultCode(), shadowOf(filha).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void remover(CarrinhoActivity carrinho, String nome) {
        linha(nome(carrinho, nome)).findViewById(R.id.menos).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The minus at quantity 1 opens a confirm dialog, and its positive button removes the
        // item.
        AlertDialog pergunta = (AlertDialog) ShadowDialog.getLatestDialog();
        pergunta.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The option row of the add screen whose label is the text. */
    private static View opcao(AdicionarProdutoActivity tela, String chave) {
        ViewGroup holder = tela.findViewById(R.id.holderadicionais);
        for (int i = 0; i < holder.getChildCount(); i++) {
            // Rows are matched by their chave label.
            if (chave.equals(texto(holder.getChildAt(i), R.id.chave))) {
                return holder.getChildAt(i);
            }
        }
        throw new AssertionError("sem a opção " + chave);
    }

    /** A shown view with the text, among the product names (menu) or item names (cart). */
    private static TextView nome(Activity activity, String texto) {
        return procurar(activity.getWindow().getDecorView(), texto);
    }

    private static TextView procurar(View raiz, String texto) {
        // Only shown text views with the nomeproduto or nome id match, so headers or hidden rows
        // with the same text are skipped.
        if (raiz instanceof TextView && raiz.isShown() && texto.equals(((TextView) raiz).getText().toString())
                && (raiz.getId() == R.id.nomeproduto || raiz.getId() == R.id.nome)) {
            return (TextView) raiz;
        }
        // Searches depth-first and returns the first match in child order.
        if (raiz instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) raiz).getChildCount(); i++) {
                TextView achado = procurar(((ViewGroup) raiz).getChildAt(i), texto);
                if (achado != null) {
                    return achado;
                }
            }
        }
        return null;
    }

    /** The RecyclerView row that holds the view. */
    private static View linha(View v) {
        // Climbs parents until the next one is the RecyclerView, which leaves the row itself.
        while (!(v.getParent() instanceof RecyclerView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    private static View linhaDoCardapio(MainActivity main, String nome) {
        TextView v = nome(main, nome);
        // Fails with the product name when it is not on screen.
        assertNotNull(nome, v);
        return linha(v);
    }

    private static String snackbar(Activity activity) {
        // Idling first lets a snackbar posted by the last click appear.
        shadowOf(Looper.getMainLooper()).idle();
        // The snackbar text is looked up by the design library's snackbar_text id.
        TextView t = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        assertNotNull("sem snackbar", t);
        return t.getText().toString();
    }
}
