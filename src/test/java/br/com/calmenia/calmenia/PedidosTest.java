/*
 * Drives the app's order screens under Robolectric against the backend that TesteComBackend
 * reaches, from placing an order to reading it back through "Meus pedidos", the order detail,
 * reordering and push handling. Orders are built by filling the Carrinho singleton: finalizar adds
 * the items, sets type and payment, runs PedidoDao.finalizarPedido on a worker thread, clears the
 * cart and returns the new id. Push tests hand Parse-style intents straight to
 * NotificationReceiver and idle the main looper so posted work runs before the assertions. The
 * push tests expect a system notification while AppLifeCycle counts no screen, and a dialog or
 * screen hook once one is open, so semTelas resets that count before every test.
 */
package br.com.calmenia.calmenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.List;
import java.util.TimeZone;

import br.com.calmenia.calmenia.base.BaseActivity;
import br.com.calmenia.calmenia.beans.Carrinho;
import br.com.calmenia.calmenia.beans.FormaPagamento;
import br.com.calmenia.calmenia.beans.ItemPedido;
import br.com.calmenia.calmenia.beans.Pedido;
import br.com.calmenia.calmenia.beans.Produto;
import br.com.calmenia.calmenia.beans.TipoFormaPagamento;
import br.com.calmenia.calmenia.beans.VariacaoItem;
import br.com.calmenia.calmenia.custom.AppLifeCycle;
import br.com.calmenia.calmenia.dao.EmpresaDao;
import br.com.calmenia.calmenia.dao.PedidoDao;
import br.com.calmenia.calmenia.enums.TipoPedido;
import br.com.calmenia.calmenia.receivers.NotificationReceiver;

/**
 * My orders, an order's detail, ordering again and the push notifications. Orders are
 * placed for a fresh user through PedidoDao.finalizarPedido, paid on delivery.
 */
public class PedidosTest extends TesteComBackend {

    /**
     * Expected amounts use the JVM's default currency format, so they match the app's labels only
     * while both format with the same locale.
     */
    private static final NumberFormat MOEDA = NumberFormat.getCurrencyInstance();

    /**
     * AppLifeCycle counts started screens in a static field, which outlives the screens of the
     * earlier tests in this JVM: each test starts with none shown.
     */
    @Before
    public void semTelas() throws Exception {
        // The counter is static, so it is set with a null target; renaming the field breaks every
        // test here at setup.
        java.lang.reflect.Field iniciadas = AppLifeCycle.class.getDeclaredField("iniciadas");
        iniciadas.setAccessible(true);
        iniciadas.set(null, 0);
    }

    /**
     * With no orders the empty label shows; the takeaway order is then placed before the on-site
     * one, so the on-site order is newer and must be row 0.
     */
    @Test
    public void meusPedidosMaisNovosPrimeiro() throws Exception {
        MainActivity main = abrirApp();
        novoUsuario();
        MeusPedidosActivity nenhum = meusPedidos(main);
        esperar(() -> nenhum.findViewById(R.id.vazio).getVisibility() == View.VISIBLE);
        assertEquals(nenhum.getString(R.string.nenhumpedido), texto(nenhum.getWindow().getDecorView(), R.id.vazio));
        String antigo = pedidoParaViagem();
        String novo = pedidoNoLocal();

        MeusPedidosActivity meus = meusPedidos(main);
        RecyclerView lista = meus.findViewById(R.id.lista);
        esperar(() -> lista.getChildCount() == 2);
        View primeiro = lista.getChildAt(0), segundo = lista.getChildAt(1);
        assertEquals("PEDIDO #" + novo, texto(primeiro, R.id.pedido));
        assertEquals("PEDIDO #" + antigo, texto(segundo, R.id.pedido));
        // 25.9 is the single X-Burger of pedidoNoLocal, at quantity 1.
        assertEquals(MOEDA.format(25.9), texto(primeiro, R.id.valortotal));
        assertEquals("Aguardando confirmação", texto(primeiro, R.id.status));
        assertTrue(((Pedido) primeiro.getTag()).getStatusPedido().getIcone().endsWith("status.png"));
        assertEquals("Cartão de débito", texto(primeiro, R.id.formapagamento));
        assertEquals("No local", texto(primeiro, R.id.tipopedido));
        // The takeaway order was paid in cash with change for 100, which the row adds in
        // parentheses.
        assertEquals("Dinheiro (troco para " + MOEDA.format(100) + ")", texto(segundo, R.id.formapagamento));
        assertEquals("Retirada", texto(segundo, R.id.tipopedido));
        // The backend's createdAt is ISO text in UTC, so it is parsed in UTC and then formatted as
        // HH:mm in the JVM's default zone, as the row is expected to show it.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        String criado = backend("GET", "classes/Pedido/" + novo, null).getString("createdAt");
        assertEquals("às " + new SimpleDateFormat("HH:mm").format(iso.parse(criado)), texto(primeiro, R.id.horario));

        // Taps the second row, the older takeaway order, and checks that its own detail opens.
        tocar(lista, 1);
        VerPedidoActivity ver = seguir(meus, VerPedidoActivity.class);
        assertEquals("PEDIDO #" + antigo, String.valueOf(((Toolbar) ver.findViewById(R.id.toolbar)).getTitle()));
    }

    @Test
    public void verPedidoPorIdComItensECamposDeRetorno() throws Exception {
        abrirApp();
        novoUsuario();
        String id = pedidoParaViagem();
        // Builds a returned field "Senha", a value 42 pointing to it, and attaches that value to
        // the order's returnedFields; the detail then titles itself "Senha: 42" instead of "PEDIDO
        // #id".
        JSONObject campo = backend("POST", "classes/ReturnedField", "{\"name\":\"Senha\"}");
        JSONObject valor = backend("POST", "classes/PedidoReturnedField", "{\"value\":\"42\",\"returnedField\":"
                + ponteiro("ReturnedField", campo.getString("objectId")) + "}");
        backend("PUT", "classes/Pedido/" + id, "{\"returnedFields\":[" + ponteiro("PedidoReturnedField",
                valor.getString("objectId")) + "]}");

        VerPedidoActivity ver = abrir(VerPedidoActivity.class, new Intent().putExtra("id", id));
        ViewGroup itens = ver.findViewById(R.id.holderitens);
        esperar(() -> itens.getChildCount() == 2);
        assertEquals("Senha: 42", String.valueOf(((Toolbar) ver.findViewById(R.id.toolbar)).getTitle()));
        assertEquals("Aguardando confirmação", texto(ver.getWindow().getDecorView(), R.id.status));
        // The label keeps its trailing space; the change amount is shown apart, in the troco
        // field.
        assertEquals("Dinheiro ", texto(ver.getWindow().getDecorView(), R.id.formapagamento));
        assertEquals(MOEDA.format(100), texto(ver.getWindow().getDecorView(), R.id.troco));
        assertEquals(View.VISIBLE, ver.findViewById(R.id.holdertroco).getVisibility());
        // 50 is the total at the prices the order was placed at: 1 × 20 for the burger plus 2 × 15
        // for the fries.
        assertEquals(MOEDA.format(50), texto(ver.findViewById(R.id.coordinator), R.id.valortotal));
        // The stand-in keeps no order among an order's items.
        int b = texto(itens.getChildAt(0), R.id.nome).endsWith("X-Burger") ? 0 : 1;
        // b points at the burger's row whichever position it got, and 1 - b at the fries.
        View burger = itens.getChildAt(b), fritas = itens.getChildAt(1 - b);
        assertEquals("1x\nX-Burger", texto(burger, R.id.nome));
        // The bacon add-on from pedidoParaViagem is listed as a bullet line under the burger.
        assertEquals("• 1x adicional de Bacon extra\n", texto(burger, R.id.descricao));
        assertEquals("Observação:\nsem cebola", texto(burger, R.id.observacao));
        assertEquals(MOEDA.format(20), texto(burger, R.id.valortotal));
        assertEquals("2x\nBatata frita", texto(fritas, R.id.nome));
        // The fries had no note, so their note view is hidden rather than left empty.
        assertEquals(View.GONE, fritas.findViewById(R.id.observacao).getVisibility());
    }

    @Test
    public void refazerPoeOsItensNoCarrinhoComPrecosAtuaisEVoltaAoMenu() {
        MainActivity main = abrirApp();
        novoUsuario();
        pedidoParaViagem();
        refazer(main);
        // Reordering takes today's prices, not the 20 and 15 placed: 25.9 for the X-Burger plus 4
        // for bacon, and 2 × 22 for the large fries, 73.9 in all.
        assertEquals(MOEDA.format(25.9 + 4 + 44), texto(main.findViewById(R.id.carrinhoholder), R.id.totalcarrinho));

        List<ItemPedido> itens = Carrinho.getInstance().getPedido().getItensPedidos();
        assertEquals(2, itens.size());
        // The cart's items come back in no fixed order, so the burger is found by product id.
        int b = "p_xburger".equals(itens.get(0).getProduto().getId()) ? 0 : 1;
        assertEquals(25.9 + 4, itens.get(b).getValorTotal(), 0.001);
        assertEquals(22, itens.get(1 - b).getValorUnitario(), 0.001);
        assertEquals(44, itens.get(1 - b).getValorTotal(), 0.001);
        // The large size chosen in the old order is carried into the cart.
        assertEquals("vpi_g", itens.get(1 - b).getVariacaoItem().getId());
    }

    /** In the average mode, with a size chosen, a flavour without sizes is left out of the mean: (22 + 22) / 2. */
    @Test
    public void refazerPizzaPelaMediaDeixaDeForaSaborSemTamanhos() {
        // Switches the flavour pricing setting and turns on sizes on the pizza; finally restores
        // both so later tests see the default menu.
        somaDeSabores("B0soeJMELL");
        tamanhosNaPizza(true);
        try {
            MainActivity main = abrirApp();
            novoUsuario();
            Produto pizza = produto("pc_pizza", "p_meia");
            // Placed at 10 so that a result of 22 can only come from recalculation on reorder.
            ItemPedido item = item(pizza, 1, 10);
            item.setVariacaoProduto(pizza.getVariacoesProdutos().get(0));
            // Chooses the second item of the pizza's first variation as the size.
            item.setVariacaoItem(pizza.getVariacoesProdutos().get(0).getVariacoesItens().get(1));
            item.setSabores(java.util.Arrays.asList(produto("pc_sabores", "p_calabresa"), produto("pc_sabores", "p_margherita")));
            finalizar(TipoPedido.KTAKEOUT, FormaPagamento.DINHEIRO, 100, item);
            refazer(main);
            // Only the unit price is checked against the mean worked out in the comment above.
            assertEquals(22, Carrinho.getInstance().getPedido().getItensPedidos().get(0).getValorUnitario(), 0.001);
        } finally {
            somaDeSabores("VnbNRPMLxN");
            tamanhosNaPizza(false);
        }
    }

    @Test
    public void pushDePedidoNotificaEAbreOPedidoPelaTelaPrincipal() throws Exception {
        // No screen is opened, so the push finds the app in the background and must notify.
        carregarRestaurante();
        novoUsuario();
        String id = pedidoNoLocal();

        // A push for another order goes first, so the check below proves the latest notification
        // carries the latest message.
        push("{\"extras\":{\"tipo\":\"pedido\",\"mensagem\":\"Pedido anterior\",\"pedidoid\":\"outro\"}}");
        push("{\"extras\":{\"tipo\":\"pedido\",\"mensagem\":\"Seu pedido saiu\",\"pedidoid\":\"" + id + "\"}}");
        Notification n = ultimaNotificacao();
        assertEquals("Seu pedido saiu", n.extras.getString(Notification.EXTRA_TITLE));
        // Tapping the notification starts MainActivity; opening it with that same intent must
        // forward on to the order's detail.
        Intent toque = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), toque.getComponent().getClassName());

        MainActivity main = abrir(MainActivity.class, toque);
        VerPedidoActivity ver = seguir(main, VerPedidoActivity.class);
        // One item: the single X-Burger of pedidoNoLocal.
        esperar(() -> ((ViewGroup) ver.findViewById(R.id.holderitens)).getChildCount() == 1);
        assertEquals("PEDIDO #" + id, String.valueOf(((Toolbar) ver.findViewById(R.id.toolbar)).getTitle()));
    }

    @Test
    public void pushDePedidoComATelaNaFrenteMostraEAbreOPedido() {
        MainActivity main = abrirApp();
        novoUsuario();
        String id = pedidoNoLocal();

        push("{\"extras\":{\"tipo\":\"pedido\",\"mensagem\":\"Seu pedido saiu\",\"pedidoid\":\"" + id + "\"}}");
        // With a screen open the push shows no notification, only an AlertDialog whose positive
        // button opens the order.
        assertEquals(0, shadowOf(notificacoes()).size());
        AlertDialog aviso = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Seu pedido saiu", ((TextView) aviso.findViewById(android.R.id.message)).getText().toString());
        aviso.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        VerPedidoActivity ver = seguir(main, VerPedidoActivity.class);
        esperar(() -> ((ViewGroup) ver.findViewById(R.id.holderitens)).getChildCount() == 1);
        assertEquals("PEDIDO #" + id, String.valueOf(((Toolbar) ver.findViewById(R.id.toolbar)).getTitle()));
    }

    @Test
    public void pushEmSegundoPlanoNotificaCadaTipo() {
        // With no screen counted, each push type is notified; both comanda types point their tap
        // at the COMANDARECEIVED action.
        push("{\"extras\":{\"tipo\":\"comandaPayment\",\"mensagem\":\"Comanda paga\"}}");
        assertEquals("Comanda paga", ultimaNotificacao().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("COMANDARECEIVED", shadowOf(ultimaNotificacao().contentIntent).getSavedIntent().getAction());
        push("{\"extras\":{\"tipo\":\"comandaUpdate\",\"mensagem\":\"Comanda atualizada\"}}");
        assertEquals("Comanda atualizada", ultimaNotificacao().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("COMANDARECEIVED", shadowOf(ultimaNotificacao().contentIntent).getSavedIntent().getAction());
        notificacoes().cancelAll();
        int difusoes = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
        // A comandaUpdate without a message still notifies and still sends exactly one broadcast.
        push("{\"extras\":{\"tipo\":\"comandaUpdate\"}}");
        assertEquals(1, shadowOf(notificacoes()).size());
        assertEquals(difusoes + 1, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
        notificacoes().cancelAll();
        // A push without extras is neither notified nor broadcast.
        push("{\"alerta\":\"sem extras\"}");
        assertEquals(0, shadowOf(notificacoes()).size());

        push("{\"extras\":{\"tipo\":\"reserva\",\"mensagem\":\"Reserva confirmada\"}}");
        assertEquals("Reserva confirmada", ultimaNotificacao().extras.getString(Notification.EXTRA_TITLE));
        Intent toque = shadowOf(ultimaNotificacao().contentIntent).getSavedIntent();
        assertEquals("RESERVARECEIVED", toque.getAction());
        // MainActivity acts on RESERVARECEIVED only after the restaurant and a user are loaded,
        // and then moves on to the reservations.
        carregarRestaurante();
        novoUsuario();
        seguir(abrir(MainActivity.class, toque), ReservasActivity.class);
    }

    @Test
    public void pushComATelaNaFrenteChegaAosGanchosDaTela() {
        // With a screen in front, each push type reaches that screen's hooks instead of a
        // notification.
        Tela tela = abrir(Tela.class, new Intent());

        push("{\"extras\":{\"tipo\":\"pedido\",\"mensagem\":\"Pedido pronto\",\"pedidoid\":\"abc\"}}");
        assertEquals("Pedido pronto abc", tela.pedido);
        push("{\"extras\":{\"tipo\":\"comandaPayment\",\"mensagem\":\"Comanda paga\"}}");
        assertEquals("Comanda paga", tela.comanda);
        push("{\"extras\":{\"tipo\":\"comandaUpdate\",\"mensagem\":\"Comanda atualizada\"}}");
        // comandaUpdate calls the same hook with null, so the earlier "Comanda paga" is
        // overwritten.
        assertNull(tela.comanda);
        push("{\"extras\":{\"tipo\":\"reserva\",\"mensagem\":\"Reserva confirmada\"}}");
        // A reservation push goes out as a RESERVARECEIVED broadcast carrying the message in the
        // "mensagem" extra.
        assertEquals("Reserva confirmada", ultimaDifusao("RESERVARECEIVED").getStringExtra("mensagem"));
        int difusoes = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
        push("{\"alerta\":\"sem extras\"}");
        assertEquals(difusoes, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
        assertEquals(0, shadowOf(notificacoes()).size());
    }

    /** Stands for any screen of the app in front: records what the push hooks of BaseActivity get. */
    public static class Tela extends BaseActivity {
        /**
         * comanda starts as "nada", so the null checked later proves the hook ran with null rather
         * than never ran.
         */
        String pedido, comanda = "nada";

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The app's theme is set before super.onCreate, so the base class builds its views
            // under it.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }

        @Override
        public void pedidoReceived(String mensagem, String pedidoId) {
            pedido = mensagem + " " + pedidoId;
        }

        @Override
        public void comandaAtualizada(String mensagem) {
            comanda = mensagem;
        }
    }

    /** What the host does with a Parse push: the RECEIVE broadcast with the push's data. */
    private static void push(String dados) {
        Intent intent = new Intent("com.parse.push.intent.RECEIVE").putExtra("com.parse.Data", dados);
        new NotificationReceiver().onReceive(RuntimeEnvironment.getApplication(), intent);
        // Runs whatever the receiver posted to the main thread, such as dialogs and hook calls,
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static NotificationManager notificacoes() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Notification ultimaNotificacao() {
        // Takes the most recently posted notification and fails with a message when there is none.
        List<Notification> todas = shadowOf(notificacoes()).getAllNotifications();
        assertFalse("nenhuma notificação", todas.isEmpty());
        return todas.get(todas.size() - 1);
    }

    private static Intent ultimaDifusao(String acao) {
        List<Intent> difusoes = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Scans from the newest broadcast back, so the latest one with that action wins; none at
        // all fails the test.
        for (int i = difusoes.size() - 1; i >= 0; i--) {
            if (acao.equals(difusoes.get(i).getAction())) {
                return difusoes.get(i);
            }
        }
        throw new AssertionError("sem difusão " + acao);
    }

    /** Loads the restaurant as the launcher does, with no screen shown. */
    private static void carregarRestaurante() {
        // chamar waits until the DAO's listener answers before returning.
        chamar(l -> EmpresaDao.getInstance().getEmpresaById(EMPRESA, l));
    }

    /** Opens the only order from "Meus pedidos", orders it again and follows the results back to the menu. */
    private static void refazer(MainActivity main) {
        MeusPedidosActivity meus = meusPedidos(main);
        RecyclerView lista = meus.findViewById(R.id.lista);
        esperar(() -> lista.getChildCount() == 1);
        tocar(lista, 0);
        VerPedidoActivity ver = seguir(meus, VerPedidoActivity.class);
        shadowOf(ver).clickMenuItem(R.id.refazer);
        // The confirmation dialog comes up asynchronously, so the test waits until it is an
        // AlertDialog and showing before confirming.
        esperar(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Robolectric hands no results back to the caller, so each RESULT_OK is passed on by hand:
        // detail to list, then list to the main screen, which must stay open.
        assertTrue(ver.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(ver).getResultCode());
        // The intent names the class that was started, so the shadow matches it to the pending
        // request for a result.
        shadowOf(meus).receiveResult(new Intent(meus, VerPedidoActivity.class), Activity.RESULT_OK, null);
        assertTrue(meus.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(meus).getResultCode());
        shadowOf(main).receiveResult(new Intent(main, MeusPedidosActivity.class), Activity.RESULT_OK, null);
        // Gives delayed work on the main screen a second to run after it gets the result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(main.isFinishing());
    }

    /** "Meus pedidos" in the drawer. */
    private static MeusPedidosActivity meusPedidos(MainActivity main) {
        NavigationView gaveta = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(gaveta.getMenu().findItem(R.id.pedidos));
        return seguir(main, MeusPedidosActivity.class);
    }

    /** A tap (down and up) on the row, as RecyclerItemClickListener sees it. */
    private static void tocar(RecyclerView lista, int posicao) {
        // Down and up at the row's centre, 50 ms apart, within a tap's time, then the main looper
        // is idled so the click handler runs.
        View linha = lista.getChildAt(posicao);
        float x = linha.getLeft() + linha.getWidth() / 2f, y = linha.getTop() + linha.getHeight() / 2f;
        long agora = SystemClock.uptimeMillis();
        lista.dispatchTouchEvent(MotionEvent.obtain(agora, agora, MotionEvent.ACTION_DOWN, x, y, 0));
        lista.dispatchTouchEvent(MotionEvent.obtain(agora, agora + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takeaway, cash with change for 100: an X-Burger with bacon and a note at an old price of 20,
     * and two large fries at an old 15 each. Answers the order's id.
     */
    private static String pedidoParaViagem() {
        Produto burger = produto("X-Burger");
        Produto fritas = produto("Batata frita");
        ItemPedido lanche = item(burger, 1, 20);
        // The bacon add-on is taken from the add-on category pc_add.
        lanche.setAdicionais(java.util.Collections.singletonList(produto("pc_add", "p_bacon")));
        lanche.setObservacao("sem cebola");
        ItemPedido porcao = item(fritas, 2, 15);
        porcao.setVariacaoProduto(fritas.getVariacoesProdutos().get(0));
        // Selects the large size vpi_g of the fries' first variation; when it is absent, no size
        // is set.
        for (VariacaoItem v : fritas.getVariacoesProdutos().get(0).getVariacoesItens()) {
            if ("vpi_g".equals(v.getId())) {
                porcao.setVariacaoItem(v);
            }
        }
        return finalizar(TipoPedido.KTAKEOUT, FormaPagamento.DINHEIRO, 100, lanche, porcao);
    }

    /** On site, debit card: one X-Burger at 25.9. */
    private static String pedidoNoLocal() {
        // Card payment needs no change, hence a troco of 0.
        return finalizar(TipoPedido.KONSITE, FormaPagamento.DEBITO, 0, item(produto("X-Burger"), 1, 25.9));
    }

    private static ItemPedido item(Produto produto, int quantidade, double unitario) {
        ItemPedido item = new ItemPedido();
        item.setProduto(produto);
        item.setQuantidade(quantidade);
        item.setValorUnitario(unitario);
        // The total is unit price times quantity, for example 2 × 15 = 30 for the fries.
        item.setValorTotal(unitario * quantidade);
        return item;
    }

    /** Places the cart's order paid on delivery, as PagarDepoisActivity does, off the main thread. */
    private static String finalizar(TipoPedido tipo, FormaPagamento forma, double troco, ItemPedido... itens) {
        Carrinho carrinho = Carrinho.getInstance();
        for (ItemPedido item : itens) {
            carrinho.adicionarItemAoCarrinho(item);
        }
        carrinho.getPedido().setTipoPedido(tipo);
        carrinho.getPedido().setTipoFormaPagamento(TipoFormaPagamento.PAGARENTREGA);
        carrinho.getPedido().setFormaPagamento(forma);
        carrinho.getPedido().setTrocoPara(troco);
        // Recomputes the cart after the payment fields change, before the order is sent.
        carrinho.update();
        // The one-slot array lets the lambda report back; it stays null until the worker finishes,
        // which esperar waits for.
        final Boolean[] ok = new Boolean[1];
        new Thread(() -> ok[0] = PedidoDao.getInstance().finalizarPedido(carrinho, null)).start();
        esperar(() -> ok[0] != null);
        assertTrue(ok[0]);
        carrinho.limparCarrinho();
        return carrinho.getPedido().getId();
    }

    /**
     * Builds the backend's pointer JSON to an object of the given class and id.
     */
    private static String ponteiro(String classe, String id) {
        return "{\"__type\":\"Pointer\",\"className\":\"" + classe + "\",\"objectId\":\"" + id + "\"}";
    }
}
