/*
 * Drives the card screen against the backend that TesteComBackend provides, with a fresh user
 * holding one item in the cart for each test. Each test reaches PagamentoActivity through
 * FormaPagamentoActivity, works its widgets and dialogs, then checks both what the screen shows
 * and which rows the backend stored. Helpers fill the add-card form through
 * SelecionarCartaoActivity, send raw touch events to RecyclerView rows and read snackbars, alert
 * dialogs and backend queries. Every backend query filters by the logged-in user's id, so it
 * relies on pagamentoComCarrinho having signed a user up first.
 */
package br.com.calmenia.calmenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;
import java.util.List;

import br.com.calmenia.calmenia.beans.Carrinho;
import br.com.calmenia.calmenia.beans.Empresa;
import br.com.calmenia.calmenia.beans.ItemPedido;
import br.com.calmenia.calmenia.beans.Produto;
import br.com.calmenia.calmenia.beans.Usuario;
import br.com.calmenia.calmenia.dao.ProdutoDao;
import br.com.calmenia.calmenia.enums.TipoPedido;

/**
 * Paying in the app by card: adding a card through the Mercado Pago stand-in, the saved
 * cards, and the payment that the billing stand-in always refuses.
 */
public class CartaoTest extends TesteComBackend {

    /**
     * Right after adding, the new card is the only row and is shown selected, while the add form
     * is hidden. The stored row keeps only the last four digits, and its token equals its
     * idMercadoPago. The user record also gains that field.
     */
    @Test
    public void adicionaCartaoQueFicaSelecionado() {
        PagamentoActivity pagamento = pagamentoComCarrinho();
        adicionarCartao(pagamento, "4111-1111-1111-1111", "12/30", "123", "ANA SOUZA", "12345678909");
        // The adapter check comes first so a child count taken before the list is filled is not
        // mistaken for an empty result.
        esperar(() -> cartoes(pagamento).getAdapter() != null && cartoes(pagamento).getChildCount() == 1);

        View linha = cartoes(pagamento).getChildAt(0);
        assertEquals("**** **** **** 1111", texto(linha, R.id.numerocartao));
        assertEquals(View.VISIBLE, linha.findViewById(R.id.selecionado).getVisibility());
        assertEquals(View.GONE, pagamento.findViewById(R.id.holderadicionar).getVisibility());

        // cartoesDoUsuario returns only rows marked ativo, so this is the card just added.
        JSONObject cartao = cartoesDoUsuario().optJSONObject(0);
        assertEquals("visa", cartao.optString("payment_method_id"));
        assertEquals("1111", cartao.optString("ultimosnumeros"));
        assertEquals(cartao.optString("token"), cartao.optString("idMercadoPago"));
        assertTrue(backend("GET", "users/" + Usuario.getInstance().getId(), null).has("idMercadoPago"));
    }

    /**
     * The number and CVV fields get their own messages, while the date, holder and document fields
     * share the generic invalid-field string. A blank holder (one space) counts as invalid.
     */
    @Test
    public void formularioRecusaCamposInvalidos() {
        PagamentoActivity pagamento = pagamentoComCarrinho();
        adicionarCartao(pagamento, "4111-1111-1111-1112", "01/20", "12", " ", "123");
        String invalido = pagamento.getString(R.string.mpsdk_invalid_field);
        assertEquals("Número do cartão inválido", erro(pagamento, R.id.numerocartao));
        assertEquals("Código de segurança inválido", erro(pagamento, R.id.codigoseguranca));
        assertEquals(invalido, erro(pagamento, R.id.datavalidade));
        assertEquals(invalido, erro(pagamento, R.id.titularcartao));
        assertEquals(invalido, erro(pagamento, R.id.numeroidentificacao));

        ((EditText) pagamento.findViewById(R.id.datavalidade)).setText("12/3");
        // A date with a one-digit year passes into the add handler and is refused there by a
        // snackbar, not by a field error. The final check shows nothing was stored.
        clicar(pagamento, R.id.adicionarcartao);
        esperar(() -> "Por gentileza digite a data de vailidade do cartão.".equals(snackbar(pagamento)));
        assertEquals(0, cartoesDoUsuario().length());
    }

    /**
     * A saved card is loaded unselected on a new visit and is selected by a tap. A long press
     * followed by confirming deletes it, hides the card list and leaves finalizar asking for a
     * card.
     */
    @Test
    public void cartoesSalvosSaoListadosSelecionadosERemovidos() {
        PagamentoActivity primeira = pagamentoComCarrinho();
        adicionarCartao(primeira, "4111-1111-1111-1111", "12/30", "123", "ANA SOUZA", "12345678909");
        esperar(() -> cartoesDoUsuario().length() == 1);

        // A second PagamentoActivity instance starts with no selection, so the row's marker is
        // INVISIBLE until tapped.
        PagamentoActivity pagamento = abrirPagamento();
        esperar(() -> cartoes(pagamento).getChildCount() == 1);
        View linha = cartoes(pagamento).getChildAt(0);
        assertEquals("**** **** **** 1111", texto(linha, R.id.numerocartao));
        assertEquals(View.INVISIBLE, linha.findViewById(R.id.selecionado).getVisibility());
        tocar(cartoes(pagamento), 0);
        assertEquals(View.VISIBLE, cartoes(pagamento).getChildAt(0).findViewById(R.id.selecionado).getVisibility());

        // The long press opens a confirmation dialog, and botao presses its positive button.
        cartoes(pagamento).getChildAt(0).performLongClick();
        botao(DialogInterface.BUTTON_POSITIVE);
        esperar(() -> pagamento.findViewById(R.id.holdercartoes).getVisibility() == View.GONE);
        assertEquals(0, cartoesDoUsuario().length());
        clicar(pagamento, R.id.finalizar);
        esperar(() -> "Você deve selecionar um cartão de crédito.".equals(snackbar(pagamento)));
    }

    /**
     * Paying with a saved card first asks for the CVV in a dialog. The payment is expected to
     * fail, and the test checks what that leaves behind: a snackbar, no next screen, a cart that
     * still holds its item and a card token that has changed. It also expects one inactive Pedido
     * of 25.9 and one PagamentoOnline pointing at that Pedido.
     */
    @Test
    public void pagamentoComCartaoSalvoPedeCvvEERecusadoMantendoCarrinho() throws Exception {
        PagamentoActivity primeira = pagamentoComCarrinho();
        adicionarCartao(primeira, "4111-1111-1111-1111", "12/30", "123", "ANA SOUZA", "12345678909");
        esperar(() -> cartoesDoUsuario().length() == 1);
        // The token is read before paying so the check at the end can show it was replaced.
        final String tokenAntigo = cartoesDoUsuario().getJSONObject(0).getString("token");

        PagamentoActivity pagamento = abrirPagamento();
        esperar(() -> cartoes(pagamento).getChildCount() == 1);
        tocar(cartoes(pagamento), 0);
        clicar(pagamento, R.id.finalizar);
        ((EditText) esperarDialogo().findViewById(R.id.edit)).setText("123");
        botao(DialogInterface.BUTTON_POSITIVE);

        esperar(() -> "Não foi possivel concluir o pedido, tente novamente por gentileza!".equals(snackbar(pagamento)));
        assertNull(shadowOf(pagamento).getNextStartedActivity());
        assertEquals(1, Carrinho.getInstance().getPedido().getItensPedidos().size());
        assertFalse(tokenAntigo.equals(cartoesDoUsuario().getJSONObject(0).getString("token")));
        JSONArray pedidos = doUsuario("Pedido");
        assertEquals(1, pedidos.length());
        // 25.9 is the unit price and total that pagamentoComCarrinho puts on the single item.
        assertEquals(25.9, pedidos.getJSONObject(0).getDouble("total"), 0.001);
        assertFalse(pedidos.getJSONObject(0).getBoolean("active"));
        JSONArray pagamentos = doUsuario("PagamentoOnline");
        assertEquals(1, pagamentos.length());
        assertEquals(pedidos.getJSONObject(0).getString("objectId"),
                pagamentos.getJSONObject(0).getJSONObject("pedido").getString("objectId"));
    }

    /**
     * With no card at all, finalizar is refused. The later part checks the CVV dialog: it accepts
     * four digits, masks them as a numeric password and refuses two digits before any Pedido is
     * created.
     */
    @Test
    public void pagamentoRecusaSemCartaoOuComCvvIncompleto() {
        PagamentoActivity primeira = pagamentoComCarrinho();
        clicar(primeira, R.id.finalizar);
        esperar(() -> "Você deve selecionar um cartão de crédito.".equals(snackbar(primeira)));

        adicionarCartao(primeira, "4111-1111-1111-1111", "12/30", "123", "ANA SOUZA", "12345678909");
        esperar(() -> cartoesDoUsuario().length() == 1);
        // A stored card left without a Mercado Pago id is still listed.
        backend("POST", "classes/CreditCards", "{\"ativo\":true,\"ultimosnumeros\":\"2222\",\"payment_method_id\":\"visa\","
                + "\"company\":{\"__type\":\"Pointer\",\"className\":\"Company\",\"objectId\":\"" + Empresa.getInstance().getObjectId() + "\"},"
                + "\"user\":{\"__type\":\"Pointer\",\"className\":\"_User\",\"objectId\":\"" + Usuario.getInstance().getId() + "\"}}");
        // Two rows are expected: the card added through the form and the one posted straight to
        // the backend.
        PagamentoActivity pagamento = abrirPagamento();
        esperar(() -> cartoes(pagamento).getChildCount() == 2);
        tocar(cartoes(pagamento), 0);
        clicar(pagamento, R.id.finalizar);
        EditText cvv = esperarDialogo().findViewById(R.id.edit);
        cvv.setText("1234");
        assertEquals("1234", cvv.getText().toString());
        // The numeric password input type makes the keyboard numeric and hides the digits typed.
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, cvv.getInputType());
        cvv.setText("12");
        botao(DialogInterface.BUTTON_POSITIVE);
        esperar(() -> "Por gentileza digite o código de segurança corretamente.".equals(snackbar(pagamento)));
        assertEquals(0, doUsuario("Pedido").length());
    }

    /** A fresh user with an X-Burger to take away in the cart, at the card screen. */
    private PagamentoActivity pagamentoComCarrinho() {
        // The app is opened before signing up, and the cart is filled after both steps, so the
        // order belongs to the new user.
        abrirApp();
        novoUsuario();
        ItemPedido item = new ItemPedido();
        // Takes the first product the name search returns. If the search returns nothing, get(0)
        // throws and the test fails here.
        item.setProduto(TesteComBackend.<List<Produto>>chamar(l -> ProdutoDao.getInstance().buscarProdutosPorNome("X-Burger", l)).get(0));
        item.setQuantidade(1);
        item.setValorUnitario(25.9);
        item.setValorTotal(25.9);
        Carrinho carrinho = Carrinho.getInstance();
        // The order type is set before the item goes in, so the cart already has it when
        // PagamentoActivity opens.
        carrinho.getPedido().setTipoPedido(TipoPedido.KTAKEOUT);
        carrinho.adicionarItemAoCarrinho(item);
        return abrirPagamento();
    }

    /** FormaPagamentoActivity → "pagar agora", with the saved cards loaded. */
    private PagamentoActivity abrirPagamento() {
        // seguir picks up the activity that the click started, since Robolectric does not launch
        // it on its own.
        FormaPagamentoActivity forma = abrir(FormaPagamentoActivity.class, new Intent());
        clicar(forma, R.id.pagaragora);
        PagamentoActivity pagamento = seguir(forma, PagamentoActivity.class);
        // Waits until the latest dialog, if there is one, has stopped showing. Only then does the
        // caller touch the card list.
        esperar(() -> !(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        return pagamento;
    }

    /** Opens the form, picks Visa in SelecionarCartaoActivity, fills the fields and adds. */
    private static void adicionarCartao(PagamentoActivity pagamento, String numero, String validade,
            String cvv, String titular, String documento) {
        clicar(pagamento, R.id.adicionar);
        // The document-type holder turning visible means the form has opened and is ready for
        // input.
        esperar(() -> pagamento.findViewById(R.id.tipoidentificacaoholder).getVisibility() == View.VISIBLE);
        clicar(pagamento, R.id.bandeira);
        SelecionarCartaoActivity selecionar = seguir(pagamento, SelecionarCartaoActivity.class);
        ListView lista = selecionar.findViewById(R.id.lista);
        // Picks the first brand in the list. The assertion below expects that brand to show as
        // Visa.
        lista.performItemClick(lista.getChildAt(0), 0, 0);
        assertTrue(selecionar.isFinishing());
        // Robolectric does not pass results between activities, so the result code and intent of
        // the finished chooser are delivered to the payment screen by hand.
        shadowOf(pagamento).receiveResult(new Intent(pagamento, SelecionarCartaoActivity.class),
                shadowOf(selecionar).getResultCode(), shadowOf(selecionar).getResultIntent());
        assertEquals("Visa", texto(pagamento.getWindow().getDecorView(), R.id.bandeira));

        ((EditText) pagamento.findViewById(R.id.numerocartao)).setText(numero);
        ((EditText) pagamento.findViewById(R.id.datavalidade)).setText(validade);
        ((EditText) pagamento.findViewById(R.id.codigoseguranca)).setText(cvv);
        ((EditText) pagamento.findViewById(R.id.titularcartao)).setText(titular);
        ((EditText) pagamento.findViewById(R.id.numeroidentificacao)).setText(documento);
        // The click returns at once. Callers wait on the list or on the backend themselves before
        // checking anything.
        clicar(pagamento, R.id.adicionarcartao);
    }

    private static RecyclerView cartoes(Activity activity) {
        return activity.findViewById(R.id.recyclerCartoes);
    }

    /**
     * Returns null when the field has no error, so tests can compare the result directly with an
     * expected string.
     */
    private static String erro(Activity activity, int id) {
        CharSequence erro = ((EditText) activity.findViewById(id)).getError();
        return erro == null ? null : erro.toString();
    }

    /** A tap (down and up) on the row, as RecyclerItemClickListener sees it. */
    private static void tocar(RecyclerView lista, int posicao) {
        // Uses getChildAt, so the row must already be laid out on screen. Unlike the version in
        // ComandaTest, this one does no layout of its own.
        View linha = lista.getChildAt(posicao);
        float x = linha.getLeft() + linha.getWidth() / 2f, y = linha.getTop() + linha.getHeight() / 2f;
        long agora = SystemClock.uptimeMillis();
        lista.dispatchTouchEvent(MotionEvent.obtain(agora, agora, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms after the down, a tap rather than a long press. Idling the main
        // looper then runs the click handler before the test continues.
        lista.dispatchTouchEvent(MotionEvent.obtain(agora, agora + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Dialog esperarDialogo() {
        // Polls until the most recent dialog is a support AlertDialog and is showing, then returns
        // that dialog.
        esperar(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static void botao(int qual) {
        ((AlertDialog) esperarDialogo()).getButton(qual).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the snackbar shown on the screen, or null. */
    private static String snackbar(Activity activity) {
        // Looks in the whole window, so any snackbar the activity shows is found. Returns null
        // while none is shown.
        View texto = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return texto == null ? null : ((TextView) texto).getText().toString();
    }

    private static JSONArray cartoesDoUsuario() {
        // The filter ends in a comma because doUsuario pastes it just before the user key.
        return doUsuario("CreditCards", "\"ativo\":true,");
    }

    private static JSONArray doUsuario(String classe) {
        return doUsuario(classe, "");
    }

    /** The rows of the class that point to the logged-in user. */
    private static JSONArray doUsuario(String classe, String filtro) {
        try {
            // For example, the filter "ativo":true, gives {"ativo":true,"user":{pointer}}, while
            // an empty filter leaves only the user pointer.
            String where = "{" + filtro + "\"user\":{\"__type\":\"Pointer\",\"className\":\"_User\",\"objectId\":\""
                    + Usuario.getInstance().getId() + "\"}}";
            return backend("GET", "classes/" + classe + "?where=" + URLEncoder.encode(where, "UTF-8"), null)
                    .getJSONArray("results");
        } catch (Exception e) {
            // Checked exceptions are rethrown unchecked so lambdas passed to esperar can call this
            // helper.
            throw new RuntimeException(e);
        }
    }
}
