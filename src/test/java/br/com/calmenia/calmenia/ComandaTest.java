/*
 * Tests the on-site tab against the local backend, with a fresh user for each test. It covers
 * opening a tab at the branch listed first, adding items from the order dialog or the product
 * screen, the tab screen with its totals and service fee, getting the tab back after logging in
 * again and closing it by paying at the counter or by a refused card. Helpers walk the drawer,
 * SelecionarEmpresasActivity and NovaComandaActivity in that order, then read what the Comanda
 * singleton holds and query the backend by the tab's id. tocar, dispor and snackbar are
 * package-visible so other tests can reuse them.
 */
package br.com.calmenia.calmenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.List;

import br.com.calmenia.calmenia.beans.Carrinho;
import br.com.calmenia.calmenia.beans.Comanda;
import br.com.calmenia.calmenia.beans.FormaPagamento;
import br.com.calmenia.calmenia.beans.Produto;
import br.com.calmenia.calmenia.beans.Usuario;
import br.com.calmenia.calmenia.dialog.TipoEntregaDialog;
import br.com.calmenia.calmenia.receivers.NotificationReceiver;

/**
 * The on-site tab: opening it (at the branch the user picks), adding items, seeing it, finding it
 * again after login and closing it, against the local backend with a fresh user per test.
 */
public class ComandaTest extends TesteComBackend {

    /**
     * This is the branch objectId the backend is expected to return for the first row of the
     * branch list. The tests compare against it both in stored rows and in the singleton.
     */
    private static final String FILIAL = "Fl1alCentr";
    /**
     * Expected amounts use the default-locale currency format, so they match only if the screens
     * format money the same way.
     */
    private static final NumberFormat MOEDA = NumberFormat.getCurrencyInstance();

    /**
     * With the fields empty, the click shows a snackbar and leaves the screen open. Once the
     * fields are filled, the tab is stored with the branch, tab number and table, and the
     * singleton records the same branch.
     */
    @Test
    public void abreComandaNaFilialPelaGaveta() throws Exception {
        MainActivity main = comUsuarioNovo();
        gaveta(main, R.id.comanda);
        SelecionarEmpresasActivity selecionar = seguir(main, SelecionarEmpresasActivity.class);
        tocar((RecyclerView) selecionar.findViewById(R.id.lista), 0);
        NovaComandaActivity nova = seguir(selecionar, NovaComandaActivity.class);

        clicar(nova, R.id.abrircomanda);
        assertEquals("Por gentileza digite o numero da comanda e da mesa!", snackbar(nova));
        assertFalse(nova.isFinishing());

        preencherEAbrir(nova, "12", "5");
        // Reading the row back from the backend shows the tab was saved, not just held in memory.
        JSONObject salva = backend("GET", "classes/Comanda/" + Comanda.getInstance().getId(), null);
        assertEquals(FILIAL, salva.getJSONObject("company").getString("objectId"));
        assertEquals("12", salva.getString("nome"));
        assertEquals("5", salva.getString("mesa"));
        assertEquals(FILIAL, Comanda.getInstance().getEmpresaSelecionada().getObjectId());
    }

    /** The order dialog's "on site" picks the branch, opens the tab and goes on to the product. */
    @Test
    public void itemDoDialogoEntraNaComandaDaFilial() throws Exception {
        // Starts from the delivery-type dialog. Choosing on site leads through the branch list and
        // a new tab straight to the product screen, whose button then reads as adding to the tab.
        MainActivity main = comUsuarioNovo();
        Produto coca = produto("Refrigerante");
        TipoEntregaDialog dialogo = new TipoEntregaDialog(main, coca);
        dialogo.show();
        dialogo.findViewById(R.id.nolocal).performClick();
        SelecionarEmpresasActivity selecionar = seguir(main, SelecionarEmpresasActivity.class);
        tocar((RecyclerView) selecionar.findViewById(R.id.lista), 0);
        NovaComandaActivity nova = seguir(selecionar, NovaComandaActivity.class);
        preencherEAbrir(nova, "7", "3");
        AdicionarProdutoActivity adicionar = seguir(nova, AdicionarProdutoActivity.class);
        assertEquals("Adicionar à comanda", texto(adicionar.getWindow().getDecorView(), R.id.adicionarcarrinho));
        // One press of mais raises the quantity to 2. That gives the 12.0 total and the "2 itens"
        // checked below, at 6.0 per unit.
        clicar(adicionar, R.id.mais);
        confirmarItem(adicionar);

        JSONArray pedidos = pedidosDaComanda();
        assertEquals(1, pedidos.length());
        assertEquals(FILIAL, pedidos.getJSONObject(0).getJSONObject("company").getString("objectId"));
        // The order saved for a tab is marked isChild and points to the same branch.
        assertTrue(pedidos.getJSONObject(0).getBoolean("isChild"));
        assertEquals(12.0, pedidos.getJSONObject(0).getDouble("total"), 0.001);

        // A new MainActivity is opened so the bar is built from the tab now stored. It should show
        // the tab bar instead of the cart bar.
        main = abrirApp();
        assertEquals(View.VISIBLE, main.findViewById(R.id.comandaholder).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.carrinhoholder).getVisibility());
        View barra = main.findViewById(R.id.comandaholder);
        assertEquals("2 itens", texto(barra, R.id.totalitens));
        assertEquals(MOEDA.format(12.0), texto(barra, R.id.totalcomanda));
    }

    @Test
    public void comandaMostraItensPorCategoriaETaxaOpcional() throws Exception {
        abrirApp();
        novoUsuario();
        MainActivity main = abrirComanda();
        adicionar(produto("Refrigerante"));
        adicionar(produto("Suco"));

        main.findViewById(R.id.conta).performClick();
        ComandaActivity tela = seguir(main, ComandaActivity.class);
        final RecyclerView lista = tela.findViewById(R.id.recycler);
        // Three adapter items are expected: one category header and the two products, both in
        // Bebidas.
        esperar(() -> lista.getAdapter() != null && lista.getAdapter().getItemCount() == 3);
        dispor(lista);
        List<String> nomes = InicioTest.textos(lista, R.id.nome);
        assertEquals("[Bebidas]", InicioTest.textos(lista, R.id.section_text).toString());
        assertEquals(2, nomes.size());
        // The title carries the tab number 12 that abrirComanda typed.
        assertEquals("Comanda 12", String.valueOf(tela.getSupportActionBar().getTitle()));
        View totais = tela.findViewById(R.id.comandaholder);
        assertEquals(MOEDA.format(15.0), texto(totais, R.id.totalcomanda));
        assertEquals(MOEDA.format(1.5), texto(totais, R.id.taxaservico));
        assertEquals(MOEDA.format(16.5), texto(totais, R.id.valortotal));

        ((CheckBox) tela.findViewById(R.id.pagartaxa)).setChecked(false);
        assertEquals(MOEDA.format(0.0), texto(totais, R.id.taxaservico));
        assertEquals(MOEDA.format(15.0), texto(totais, R.id.valortotal));
    }

    @Test
    public void comandaVoltaNoLoginESairERecusado() throws Exception {
        abrirApp();
        String email = novoUsuario();
        abrirComanda();
        adicionar(produto("Refrigerante"));
        final String id = Comanda.getInstance().getId();
        // Both the user and the tab singleton are cleared, so anything restored afterwards must
        // come from the backend during login.
        Usuario.logout();
        Comanda.clear();

        LoginActivity login = abrir(LoginActivity.class, new Intent());
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.senha)).setText("senha123");
        clicar(login, R.id.entrar);
        MainActivity main = seguir(login, MainActivity.class);
        assertEquals(id, Comanda.getInstance().getId());
        assertEquals(1, Comanda.getInstance().getPedidos().size());
        assertEquals(View.VISIBLE, main.findViewById(R.id.comandaholder).getVisibility());

        gaveta(main, R.id.sair);
        Dialog aviso = ShadowDialog.getLatestDialog();
        assertEquals("Você não pode deslogar com uma conta em aberto! Deseja fechar?",
                ((TextView) aviso.findViewById(android.R.id.message)).getText().toString());
        assertNotNull(Usuario.getInstance());
    }

    @Test
    public void comandaVaziaFechaNaHora() throws Exception {
        abrirApp();
        novoUsuario();
        MainActivity main = abrirComanda();
        String id = Comanda.getInstance().getId();
        gaveta(main, R.id.comanda);
        ComandaActivity tela = seguir(main, ComandaActivity.class);
        assertEquals(View.VISIBLE, tela.findViewById(R.id.vazio).getVisibility());
        clicar(tela, R.id.adicionar);
        assertTrue(tela.isFinishing());

        gaveta(main, R.id.comanda);
        tela = seguir(main, ComandaActivity.class);

        clicar(tela, R.id.finalizar);
        esperar(tela::isFinishing);
        assertTrue(backend("GET", "classes/Comanda/" + id, null).getBoolean("fechada"));
        assertNull(Comanda.getInstance().getId());
    }

    @Test
    public void pagarNoCaixaFechaAComandaEMostraONumero() throws Exception {
        abrirApp();
        novoUsuario();
        Carrinho carrinho = Carrinho.getInstance();
        // The cart already holds a credit payment type, yet the tab payment below goes through the
        // counter flow.
        carrinho.getPedido().setFormaPagamento(FormaPagamento.CREDITO);
        carrinho.update();
        MainActivity main = abrirComanda();
        adicionar(produto("Refrigerante"));
        String id = Comanda.getInstance().getId();
        gaveta(main, R.id.comanda);
        ComandaActivity tela = seguir(main, ComandaActivity.class);
        clicar(tela, R.id.finalizar);
        FormaPagamentoActivity forma = seguir(tela, FormaPagamentoActivity.class);
        assertEquals("Pagar no Caixa", texto(forma.getWindow().getDecorView(), R.id.pagarentrega));
        clicar(forma, R.id.pagarentrega);
        PagarDepoisActivity pagar = seguir(forma, PagarDepoisActivity.class);
        clicar(pagar, R.id.finalizarcomanda);
        // Finishing without picking a payment type is refused with a snackbar.
        assertEquals("Selecione um tipo de pagamento por gentileza.", snackbar(pagar));
        clicar(pagar, R.id.dinheiro);
        ((EditText) pagar.findViewById(R.id.troco)).setText("2000");
        clicar(pagar, R.id.finalizarcomanda);
        PedidoConcluidoActivity concluido = seguir(pagar, PedidoConcluidoActivity.class);

        assertEquals("12", texto(concluido.getWindow().getDecorView(), R.id.numerocomanda));
        JSONObject comanda = backend("GET", "classes/Comanda/" + id + "?include=pedidoPai", null);
        assertTrue(comanda.getBoolean("fechada"));
        JSONObject pai = comanda.getJSONObject("pedidoPai");
        assertEquals(6.0, pai.getDouble("total"), 0.001);
        assertEquals(0.6, pai.getDouble("vlTxServico"), 0.001);
        assertEquals(20.0, pai.getDouble("trocopara"), 0.001);
        assertNull(Comanda.getInstance().getId());
    }

    /** Paying the tab by a new card: the billing stand-in refuses, the app says so and the tab stays open. */
    @Test
    public void pagarComCartaoRecusadoMantemAComanda() throws Exception {
        abrirApp();
        novoUsuario();
        MainActivity main = abrirComanda();
        adicionar(produto("Refrigerante"));
        String id = Comanda.getInstance().getId();
        gaveta(main, R.id.comanda);
        ComandaActivity tela = seguir(main, ComandaActivity.class);
        clicar(tela, R.id.finalizar);
        FormaPagamentoActivity forma = seguir(tela, FormaPagamentoActivity.class);
        clicar(forma, R.id.pagaragora);
        final PagamentoActivity pagamento = seguir(forma, PagamentoActivity.class);

        clicar(pagamento, R.id.adicionar);
        clicar(pagamento, R.id.bandeira);
        // The started intent is peeked before seguir takes it, so receiveResult can reply with
        // that same request intent.
        Intent pedido = shadowOf(pagamento).peekNextStartedActivity();
        SelecionarCartaoActivity bandeiras = seguir(pagamento, SelecionarCartaoActivity.class);
        android.widget.ListView lista = bandeiras.findViewById(R.id.lista);
        // A fresh row is built from the adapter because the list has not been laid out, so it has
        // no child views to click.
        lista.performItemClick(lista.getAdapter().getView(0, null, lista), 0, 0);
        shadowOf(pagamento).receiveResult(pedido, Activity.RESULT_OK, shadowOf(bandeiras).getResultIntent());
        ((EditText) pagamento.findViewById(R.id.titularcartao)).setText("ANA SOUZA");
        ((EditText) pagamento.findViewById(R.id.numerocartao)).setText("4111111111111111");
        ((EditText) pagamento.findViewById(R.id.codigoseguranca)).setText("123");
        ((EditText) pagamento.findViewById(R.id.datavalidade)).setText("1230");
        ((EditText) pagamento.findViewById(R.id.numeroidentificacao)).setText("12345678909");
        clicar(pagamento, R.id.adicionarcartao);
        // The card list showing while the add form is hidden means the card was saved and the
        // screen is ready to pay.
        esperar(() -> pagamento.findViewById(R.id.holdercartoes).getVisibility() == View.VISIBLE
                && pagamento.findViewById(R.id.holderadicionar).getVisibility() == View.GONE);

        clicar(pagamento, R.id.finalizarcomanda);
        esperar(() -> snackbar(pagamento) != null);
        assertEquals("Não foi possivel concluir o pedido, tente novamente por gentileza!", snackbar(pagamento));
        assertEquals(id, Comanda.getInstance().getId());
        assertNull(shadowOf(pagamento).getNextStartedActivity());
        JSONObject comanda = backend("GET", "classes/Comanda/" + id + "?include=pedidoPai", null);
        // optBoolean reads a missing fechada as false, so the check holds whether the flag was
        // never written or was written as false.
        assertFalse(comanda.optBoolean("fechada"));
        assertFalse(comanda.getJSONObject("pedidoPai").getBoolean("active"));
    }

    /** A tab push while the menu is shown switches the cart bar for the tab bar with its totals. */
    @Test
    public void avisoDaComandaAtualizaABarra() throws Exception {
        abrirApp();
        novoUsuario();
        MainActivity main = abrirComanda();
        adicionar(produto("Refrigerante"));
        // The MainActivity that was already open still shows no tab bar after the item is added.
        // Only the push below changes that.
        assertEquals(View.GONE, main.findViewById(R.id.comandaholder).getVisibility());

        // The payload imitates a push whose extras have the type comandaUpdate. The receiver is
        // called directly, and idling the main looper lets the menu screen react.
        Intent push = new Intent("com.parse.push.intent.RECEIVE");
        push.putExtra("com.parse.Data", "{\"alert\":\"Comanda atualizada\",\"extras\":{\"tipo\":\"comandaUpdate\",\"mensagem\":\"Comanda atualizada\"}}");
        new NotificationReceiver().onReceive(RuntimeEnvironment.getApplication(), push);
        shadowOf(Looper.getMainLooper()).idle();
        View barra = main.findViewById(R.id.comandaholder);
        assertEquals(View.VISIBLE, barra.getVisibility());
        // One Refrigerante makes one item at 6.0, the same amount the counter payment test stores.
        assertEquals("1 itens", texto(barra, R.id.totalitens));
        assertEquals(MOEDA.format(6.0), texto(barra, R.id.totalcomanda));
    }


    // --- helpers ---

    /** The app loads the restaurant, a new user signs up and the menu opens again. */
    private static MainActivity comUsuarioNovo() {
        // abrirApp runs twice: the first call loads the restaurant before signing up, and the
        // second returns a menu screen opened for the new user.
        abrirApp();
        novoUsuario();
        return abrirApp();
    }

    /** Opens tab 12 at table 5 through the drawer at the branch it lists; answers the menu. */
    private static MainActivity abrirComanda() {
        MainActivity main = abrirApp();
        gaveta(main, R.id.comanda);
        SelecionarEmpresasActivity selecionar = seguir(main, SelecionarEmpresasActivity.class);
        tocar((RecyclerView) selecionar.findViewById(R.id.lista), 0);
        // Always types tab 12 at table 5, the numbers that other tests check in titles and on the
        // confirmation screen.
        preencherEAbrir(seguir(selecionar, NovaComandaActivity.class), "12", "5");
        return main;
    }

    private static void preencherEAbrir(NovaComandaActivity nova, String numero, String mesa) {
        ((EditText) nova.findViewById(R.id.numerocomanda)).setText(numero);
        ((EditText) nova.findViewById(R.id.numeromesa)).setText(mesa);
        clicar(nova, R.id.abrircomanda);
        // The screen finishes only once the tab has been opened, so the caller can rely on the
        // singleton afterwards.
        esperar(nova::isFinishing);
    }

    /** Adds one of the product to the open tab through the product screen. */
    private static void adicionar(Produto produto) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdicionarProdutoActivity.class);
        // The product travels to the screen as the produto extra, and the screen is opened
        // directly rather than from the menu.
        intent.putExtra("produto", produto);
        confirmarItem(abrir(AdicionarProdutoActivity.class, intent));
    }

    private static void confirmarItem(AdicionarProdutoActivity adicionar) {
        // The count is taken before adding, so the check proves that exactly one order joined the
        // tab.
        int antes = Comanda.getInstance().getPedidos().size();
        clicar(adicionar, R.id.adicionarcarrinho);
        esperar(adicionar::isFinishing);
        assertEquals(antes + 1, Comanda.getInstance().getPedidos().size());
    }

    private static JSONArray pedidosDaComanda() throws Exception {
        // Filters Pedido by a pointer to the open tab. The singleton must already hold the tab's
        // id at this point.
        String onde = "{\"comanda\":{\"__type\":\"Pointer\",\"className\":\"Comanda\",\"objectId\":\""
                + Comanda.getInstance().getId() + "\"}}";
        return backend("GET", "classes/Pedido?where=" + URLEncoder.encode(onde, "UTF-8"), null).getJSONArray("results");
    }

    /** Chooses a drawer item as the user does. */
    private static void gaveta(MainActivity main, int item) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        // performIdentifierAction runs the item's handler just as a selection in the drawer would.
        // Idling then lets any activity or dialog it opens appear.
        nav.getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row at that position (the lists listen to taps through RecyclerItemClickListener). */
    static void tocar(RecyclerView lista, int posicao) {
        // Waits until the adapter has a row at that position, then lays the list out so
        // findViewByPosition returns a view and not null.
        esperar(() -> lista.getAdapter() != null && lista.getAdapter().getItemCount() > posicao);
        dispor(lista);
        View linha = lista.getLayoutManager().findViewByPosition(posicao);
        float x = linha.getLeft() + linha.getWidth() / 2f;
        float y = linha.getTop() + linha.getHeight() / 2f;
        long agora = SystemClock.uptimeMillis();
        lista.dispatchTouchEvent(MotionEvent.obtain(agora, agora, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 10 ms after the down, so the listener sees a tap at the row's centre.
        lista.dispatchTouchEvent(MotionEvent.obtain(agora, agora + 10, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays the list out on a 1000x2000 area so its rows exist. */
    static void dispor(RecyclerView lista) {
        // Exact measure specs fix the size at 1000x2000, so rows below 2000 pixels are not
        // created.
        lista.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        lista.layout(0, 0, 1000, 2000);
    }

    static String snackbar(Activity activity) {
        // Idles first so a snackbar that was posted but not yet shown can appear. When several are
        // found, the last text is returned.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> textos = InicioTest.textos(activity.getWindow().getDecorView(), android.support.design.R.id.snackbar_text);
        return textos.isEmpty() ? null : textos.get(textos.size() - 1);
    }
}
