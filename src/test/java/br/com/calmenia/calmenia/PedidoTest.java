/*
 * Drives the app's screens under Robolectric and checks both what is shown and what the backend
 * stored. The flows run from the menu's X-Bacon button through the order-type dialog, the address
 * list and form, the branch picker and the pay-on-delivery screen. Each test begins with abrirApp
 * and novoUsuario, either directly or through pagarNaEntrega. The helpers build on one another:
 * pagarNaEntrega calls entregar, which calls adicionarXBacon. Rows the tests need are written
 * straight to the backend, and restaurant flags that a test changes are reset in finally.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import br.com.calmenia.calmenia.beans.Carrinho;
import br.com.calmenia.calmenia.beans.Pedido;
import br.com.calmenia.calmenia.beans.Usuario;
import br.com.calmenia.calmenia.dialog.TipoEntregaDialog;
import br.com.calmenia.calmenia.enums.TipoPedido;

/**
 * Delivery and takeout orders paid on delivery: how the order is taken, the delivery address, the
 * branch for takeout and the payment outside the app, against the local backend.
 */
public class PedidoTest extends TesteComBackend {

    @Test
    public void escolheComoOPedidoEFeito() {
        MainActivity main = abrirApp();
        novoUsuario();
        Dialog tipo = adicionarXBacon(main);

        // Takeout comes first: its confirmation shows 20 minutes and is declined, so the type
        // dialog stays up for the delivery choice below.
        tipo.findViewById(R.id.retirar).performClick();
        AlertDialog retirada = alerta();
        assertEquals("O tempo para entrega é de: 20 minutos. Deseja continuar?", mensagem(retirada));
        retirada.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // Delivery shows its own time of 45 minutes. Confirming opens the address list, which
        // shows its empty view for the new user, and the type dialog closes.
        tipo.findViewById(R.id.entrega).performClick();
        AlertDialog entrega = alerta();
        assertEquals("O tempo de entrega é de: 45 minutos. Deseja continuar?", mensagem(entrega));
        entrega.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        EnderecosActivity enderecos = seguir(main, EnderecosActivity.class);
        esperar(() -> enderecos.findViewById(R.id.vazio).getVisibility() == View.VISIBLE);
        assertFalse(tipo.isShowing());
    }

    @Test
    public void restauranteFechadoRecusaOPedido() {
        MainActivity main = abrirApp();
        novoUsuario();
        Dialog tipo = adicionarXBacon(main);
        // The restaurant is closed only after the dialog is up, so the refusal has to come when
        // delivery is chosen. The flag is reset in finally so that other tests see an open
        // restaurant.
        backend("PUT", "classes/Company/" + EMPRESA, "{\"isClosed\":true}");
        try {
            tipo.findViewById(R.id.entrega).performClick();
            assertEquals("Desculpe, mas o estabelecimento se encontra fechado para esse tipo de pedido!", mensagem(alerta()));
            // No activity is started, so the order stays on the menu.
            assertNull(shadowOf(main).getNextStartedActivity());
        } finally {
            backend("PUT", "classes/Company/" + EMPRESA, "{\"isClosed\":false}");
        }
    }

    /** From the order-type dialog: adds an address through the app's form and picks it. */
    @Test
    public void enderecoDeEntrega() {
        MainActivity main = abrirApp();
        novoUsuario();
        EnderecosActivity enderecos = entregar(main);

        shadowOf(enderecos).clickMenuItem(R.id.adicionarendereco);
        CadastrarEnderecoActivity cadastro = seguir(enderecos, CadastrarEnderecoActivity.class);
        ((EditText) cadastro.findViewById(R.id.cep)).setText("01310100");
        // The CEP search fills in district, street, city and state. The test waits for the
        // district before checking the rest, and the CEP itself comes back masked.
        clicar(cadastro, R.id.buscarcep);
        esperar(() -> texto(cadastro.getWindow().getDecorView(), R.id.bairro).equals("Bela Vista"));
        assertEquals("01310-100", texto(cadastro.getWindow().getDecorView(), R.id.cep));
        assertEquals("Avenida Paulista", texto(cadastro.getWindow().getDecorView(), R.id.endereco));
        assertEquals("São Paulo", texto(cadastro.getWindow().getDecorView(), R.id.cidade));
        assertEquals("SP", texto(cadastro.getWindow().getDecorView(), R.id.estado));
        ((EditText) cadastro.findViewById(R.id.titulo)).setText("Casa");
        ((EditText) cadastro.findViewById(R.id.numero)).setText("1000");
        // Saving finishes the form with RESULT_OK. receiveResult then hands that result to the
        // address list, which is waited on until it shows the one new address.
        shadowOf(cadastro).clickMenuItem(R.id.salvar);
        esperar(cadastro::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(cadastro).getResultCode());
        shadowOf(enderecos).receiveResult(cadastro.getIntent(), Activity.RESULT_OK, null);

        ListView lista = enderecos.findViewById(R.id.lista);
        esperar(() -> lista.getAdapter() != null && lista.getAdapter().getCount() == 1);
        // Picking the address sets delivery on the cart's order, with the address and the
        // district's fee of 5.0, and moves on to adding the product.
        lista.performItemClick(null, 0, 0);
        seguir(enderecos, AdicionarProdutoActivity.class);
        Pedido pedido = Carrinho.getInstance().getPedido();
        assertEquals(TipoPedido.KONDELIVERY, pedido.getTipoPedido());
        assertEquals("Casa", pedido.getEnderecoEntrega().getTitulo());
        assertEquals(5.0, pedido.getValorEntrega(), 0.001);
    }

    /** From the profile: a long press removes the address. */
    @Test
    public void removeEndereco() {
        abrirApp();
        novoUsuario();
        inserirEndereco("Bela Vista");
        // Opened from the profile through the fromPerfil extra rather than through an order.
        EnderecosActivity enderecos = abrir(EnderecosActivity.class, new Intent().putExtra("fromPerfil", true));
        ListView lista = enderecos.findViewById(R.id.lista);
        esperar(() -> lista.getAdapter() != null && lista.getAdapter().getCount() == 1);

        // Calls the long-press listener directly; confirming the prompt deletes the address, and
        // the empty view comes back.
        lista.getOnItemLongClickListener().onItemLongClick(lista, null, 0, 0);
        alerta().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperar(() -> lista.getAdapter().getCount() == 0);
        assertEquals(View.VISIBLE, enderecos.findViewById(R.id.vazio).getVisibility());
    }

    /** A district without a delivery fee is refused and the cart stays as it was. */
    @Test
    public void semTaxaNoBairroNaoEntrega() {
        MainActivity main = abrirApp();
        novoUsuario();
        // Pinheiros has no delivery fee in the seeded data, unlike the Bela Vista used in the
        // other tests.
        inserirEndereco("Pinheiros");
        EnderecosActivity enderecos = entregar(main);
        ListView lista = enderecos.findViewById(R.id.lista);
        esperar(() -> lista.getAdapter() != null && lista.getAdapter().getCount() == 1);

        lista.performItemClick(null, 0, 0);
        esperar(() -> snackbar(enderecos) != null);
        assertEquals("Não entregamos neste endereço", snackbar(enderecos));
        assertNull(shadowOf(enderecos).getNextStartedActivity());
        // The type is still null, which shows that delivery was never set on the order.
        assertNull(Carrinho.getInstance().getPedido().getTipoPedido());
    }

    /** Invalid CEP, then the server's refusals: suggestions to pick from, or a message. */
    @Test
    public void cadastroDeEnderecoRecusado() {
        abrirApp();
        novoUsuario();
        CadastrarEnderecoActivity cadastro = abrir(CadastrarEnderecoActivity.class, new Intent());
        EditText cep = cadastro.findViewById(R.id.cep);
        // Four digits are refused on the spot, so the snackbar is read without waiting.
        cep.setText("0131");
        clicar(cadastro, R.id.buscarcep);
        assertEquals("CEP inválido", snackbar(cadastro));

        // With CEP 01999000 and Campinas as the city, saving is refused with CEP não encontrado,
        // which the test waits for.
        cep.setText("01999000");
        ((EditText) cadastro.findViewById(R.id.titulo)).setText("Trabalho");
        ((EditText) cadastro.findViewById(R.id.endereco)).setText("Rua Inexistente");
        ((EditText) cadastro.findViewById(R.id.numero)).setText("10");
        ((EditText) cadastro.findViewById(R.id.bairro)).setText("Bela Vista");
        ((EditText) cadastro.findViewById(R.id.cidade)).setText("Campinas");
        ((TextView) cadastro.findViewById(R.id.estado)).setText("SP");
        shadowOf(cadastro).clickMenuItem(R.id.salvar);
        esperar(() -> "CEP não encontrado.".equals(snackbar(cadastro)));

        ((EditText) cadastro.findViewById(R.id.cidade)).setText("São Paulo");
        // With São Paulo as the city, the server offers suggestions instead. Picking the first
        // saves the address with Avenida Paulista in place of the street that was typed.
        shadowOf(cadastro).clickMenuItem(R.id.salvar);
        AlertDialog sugestoes = alerta();
        assertEquals("Avenida Paulista, 10 - São Paulo, SP", sugestoes.getListView().getAdapter().getItem(0));
        sugestoes.getListView().performItemClick(null, 0, 0);
        esperar(cadastro::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(cadastro).getResultCode());
        // The stored row is found by title and user pointer, sent URL-encoded as a where query.
        JSONObject salvo = backend("GET", "classes/AddressUser?where="
                + java.net.URLEncoder.encode("{\"titulo\":\"Trabalho\",\"user\":{\"__type\":\"Pointer\",\"className\":\"_User\",\"objectId\":\""
                + Usuario.getInstance().getId() + "\"}}"), null).optJSONArray("results").optJSONObject(0);
        assertEquals("Avenida Paulista", salvo.optString("endereco"));
    }

    /** With branches, takeout asks for the branch, which becomes the cart's. */
    @Test
    public void retiradaNaFilial() {
        MainActivity main = abrirApp();
        novoUsuario();
        Dialog tipo = adicionarXBacon(main);
        tipo.findViewById(R.id.retirar).performClick();
        alerta().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With branches configured, confirming takeout opens the branch picker instead of the
        // address list.
        SelecionarEmpresasActivity empresas = seguir(main, SelecionarEmpresasActivity.class);

        RecyclerView lista = empresas.findViewById(R.id.lista);
        assertEquals(1, lista.getAdapter().getItemCount());
        assertEquals("Hamburgueria Demo - Centro", texto(lista.getChildAt(0), R.id.titulo));
        // The row is tapped through touch events rather than performClick, because the list reads
        // touches.
        tocar(lista, lista.getChildAt(0));
        seguir(empresas, AdicionarProdutoActivity.class);
        Carrinho carrinho = Carrinho.getInstance();
        assertEquals(TipoPedido.KTAKEOUT, carrinho.getPedido().getTipoPedido());
        // The branch that was picked becomes the cart's selected company.
        assertEquals("Fl1alCentr", carrinho.getEmpresaSelecionada().getObjectId());
    }

    /** A delivery paid in cash with change: the order is saved and shown, the cart emptied. */
    @Test
    public void pagaNaEntregaEmDinheiro() {
        PagarDepoisActivity pagar = pagarNaEntrega();
        // The seeded payment options show debit, credit and cash, and hide cheque.
        assertEquals(View.VISIBLE, pagar.findViewById(R.id.cartaodebito).getVisibility());
        assertEquals(View.VISIBLE, pagar.findViewById(R.id.credito).getVisibility());
        assertEquals(View.VISIBLE, pagar.findViewById(R.id.dinheiroholder).getVisibility());
        assertEquals(View.GONE, pagar.findViewById(R.id.cheque).getVisibility());

        clicar(pagar, R.id.dinheiro);
        assertEquals(View.VISIBLE, pagar.findViewById(R.id.trocoholder).getVisibility());
        EditText troco = pagar.findViewById(R.id.troco);
        // The watcher reads digits as cents, so 5000 becomes R$ 50,00. The no-break space after R$
        // is swapped for a plain space before comparing.
        troco.setText("5000");
        assertEquals("R$ 50,00", troco.getText().toString().replace('\u00a0', ' '));
        clicar(pagar, R.id.finalizar);
        PedidoConcluidoActivity concluido = seguir(pagar, PedidoConcluidoActivity.class);

        View tela = concluido.getWindow().getDecorView();
        NumberFormat moeda = NumberFormat.getCurrencyInstance();
        // The order id is read from the summary title by dropping the PEDIDO # prefix, and is then
        // used to fetch the saved row.
        String id = texto(tela, R.id.pedido).replace("PEDIDO #", "");
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date()), texto(tela, R.id.datapedido));
        assertEquals("45", texto(tela, R.id.tempo));
        // 34.9 is the X-Bacon's 29.90 plus the 5.0 fee for Bela Vista, formatted with the default
        // locale's currency format.
        assertEquals(moeda.format(34.9), texto(tela, R.id.valortotal));
        assertEquals("Dinheiro (troco para " + moeda.format(50.0) + ")", texto(tela, R.id.formapagamento));
        List<?> itens = Carrinho.getInstance().getPedido().getItensPedidos();
        // After finishing, the cart's items are gone, either null or empty.
        assertTrue(itens == null || itens.isEmpty());

        JSONObject salvo = backend("GET", "classes/Pedido/" + id, null);
        // The saved row holds one item, change for 50, the 5.0 fee and a pointer to the payment
        // method.
        assertEquals(1, salvo.optJSONArray("pedidoItens").length());
        assertEquals(50.0, salvo.optDouble("trocopara"), 0.001);
        assertEquals(5.0, salvo.optDouble("vlTxEntrega"), 0.001);
        assertEquals("K7F1nxPeLE", salvo.optJSONObject("formaPagamento").optString("objectId"));
    }

    /** Nothing chosen is refused; cash asks about change and refuses less than the total. */
    @Test
    public void pagamentoIncompletoERecusado() {
        PagarDepoisActivity pagar = pagarNaEntrega();
        // Finishing with nothing picked only shows a snackbar.
        clicar(pagar, R.id.finalizar);
        assertEquals("Selecione um tipo de pagamento por gentileza.", snackbar(pagar));

        clicar(pagar, R.id.dinheiro);
        // Cash without a change amount asks first; the negative answer leaves the screen open for
        // a change amount to be typed.
        clicar(pagar, R.id.finalizar);
        AlertDialog semTroco = alerta();
        assertEquals("Você realmente não precisa de troco?", mensagem(semTroco));
        semTroco.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        ((EditText) pagar.findViewById(R.id.troco)).setText("3000");
        // 3000 reads as R$ 30,00, which is below the 34.90 total, so an alert refuses it and no
        // screen opens.
        clicar(pagar, R.id.finalizar);
        assertEquals("O valor de troco não pode ser menor que o valor do pedido!", mensagem(alerta()));
        assertNull(shadowOf(pagar).getNextStartedActivity());
    }

    /** X-Bacon from the menu, delivery chosen and confirmed: the address list opens. */
    private static EnderecosActivity entregar(MainActivity main) {
        Dialog tipo = adicionarXBacon(main);
        tipo.findViewById(R.id.entrega).performClick();
        alerta().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return seguir(main, EnderecosActivity.class);
    }

    /**
     * A fresh user with an address in Bela Vista puts an X-Bacon (29.90, "Ao ponto") in the cart for delivery, and
     * chooses to pay on delivery.
     */
    private static PagarDepoisActivity pagarNaEntrega() {
        MainActivity main = abrirApp();
        novoUsuario();
        // The address is inserted before the list opens, so the list loads with one row.
        inserirEndereco("Bela Vista");
        EnderecosActivity enderecos = entregar(main);
        ListView lista = enderecos.findViewById(R.id.lista);
        esperar(() -> lista.getAdapter() != null && lista.getAdapter().getCount() == 1);
        lista.performItemClick(null, 0, 0);
        AdicionarProdutoActivity adicionar = seguir(enderecos, AdicionarProdutoActivity.class);
        // The option's label has no click listener of its own, so the loop climbs to the first
        // ancestor that has one.
        View opcao = acharTexto(adicionar.getWindow().getDecorView(), "Ponto da carne").get(0);
        while (!opcao.hasOnClickListeners()) {
            opcao = (View) opcao.getParent();
        }
        opcao.performClick();
        AdicionaisActivity ponto = seguir(adicionar, AdicionaisActivity.class);
        ListView opcoes = ponto.findViewById(R.id.lista);
        // Waits until the three doneness options are listed, then picks the one at index 1.
        esperar(() -> opcoes.getAdapter() != null && opcoes.getAdapter().getCount() == 3);
        opcoes.performItemClick(null, 1, 0);
        shadowOf(ponto).clickMenuItem(R.id.salvar);
        // The saved choice is passed back by hand, using the options screen's result intent, as
        // the address flow does.
        shadowOf(adicionar).receiveResult(ponto.getIntent(), Activity.RESULT_OK, shadowOf(ponto).getResultIntent());
        clicar(adicionar, R.id.adicionarcarrinho);

        // The payment screen is opened directly with an empty intent; its pay-at-takeout option is
        // hidden for this delivery order.
        FormaPagamentoActivity forma = abrir(FormaPagamentoActivity.class, new Intent());
        assertEquals(View.GONE, forma.findViewById(R.id.pagarretirada).getVisibility());
        clicar(forma, R.id.pagarentrega);
        return seguir(forma, PagarDepoisActivity.class);
    }

    /** Taps the add button of X-Bacon on the menu; answers the order-type dialog it shows. */
    private static Dialog adicionarXBacon(MainActivity main) {
        final String produto = "X-Bacon";
        View decor = main.getWindow().getDecorView();
        // Waits until the menu lists X-Bacon, since the products arrive after the screen opens.
        esperar(() -> InicioTest.textos(decor, R.id.nomeproduto).contains(produto));
        View botao = null;
        // For each view that shows the name, climbs to the row just under the RecyclerView and
        // looks for either add-button id; the first row that has one is used.
        for (View nome : acharTexto(decor, produto)) {
            View linha = nome;
            while (linha.getParent() instanceof View && !(linha.getParent() instanceof RecyclerView)) {
                linha = (View) linha.getParent();
            }
            botao = linha.findViewById(R.id.adicionar) != null ? linha.findViewById(R.id.adicionar) : linha.findViewById(R.id.adicionarcarrinho);
            if (botao != null) {
                break;
            }
        }
        botao.performClick();
        // Idles the main looper so the dialog posted by the click is showing before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog tipo = ShadowDialog.getLatestDialog();
        assertTrue(tipo instanceof TipoEntregaDialog);
        return tipo;
    }

    /** An active address of the logged-in user in the district, inserted with the master key. */
    private static void inserirEndereco(String bairro) {
        // Written straight to the backend with the current user's id and the shared restaurant.
        // Only the district varies, and it decides whether a delivery fee applies.
        backend("POST", "classes/AddressUser", "{\"company\":{\"__type\":\"Pointer\",\"className\":\"Company\",\"objectId\":\""
                + EMPRESA + "\"},\"user\":{\"__type\":\"Pointer\",\"className\":\"_User\",\"objectId\":\""
                + Usuario.getInstance().getId() + "\"},\"ativo\":true,\"titulo\":\"Casa\",\"endereco\":\"Rua A\","
                + "\"numero\":\"10\",\"bairro\":\"" + bairro + "\",\"cidade\":\"São Paulo\",\"estado\":\"SP\",\"cep\":\"01310-100\"}");
    }

    /**
     * Depth-first walk over the view tree that collects, in tree order, the shown TextViews whose
     * whole text equals texto; views hidden by isShown are skipped.
     */
    private static List<View> acharTexto(View raiz, String texto) {
        List<View> achados = new java.util.ArrayList<>();
        if (raiz instanceof TextView && raiz.isShown() && texto.equals(((TextView) raiz).getText().toString())) {
            achados.add(raiz);
        }
        if (raiz instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) raiz).getChildCount(); i++) {
                achados.addAll(acharTexto(((ViewGroup) raiz).getChildAt(i), texto));
            }
        }
        return achados;
    }

    /** Waits for the next support AlertDialog on screen. */
    private static AlertDialog alerta() {
        // Polls until the latest dialog is a support AlertDialog that is showing.
        esperar(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String mensagem(AlertDialog dialog) {
        // Reads the platform message view inside the dialog.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The text of the last snackbar shown on the activity, or null. */
    private static String snackbar(Activity activity) {
        // Idles first so that a snackbar posted on the main looper is already in the view tree;
        // the last match counts as the newest.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> textos = InicioTest.textos(activity.getWindow().getDecorView(), android.support.design.R.id.snackbar_text);
        return textos.isEmpty() ? null : textos.get(textos.size() - 1);
    }

    /** A tap on the row, as RecyclerItemClickListener reads it. */
    private static void tocar(RecyclerView lista, View linha) {
        // Takes the row's centre in the list's coordinates. A down and an up at the same point 50
        // ms apart read as a tap, and idling the looper then lets the click handler run.
        float x = linha.getX() + linha.getWidth() / 2f;
        float y = linha.getY() + linha.getHeight() / 2f;
        long agora = SystemClock.uptimeMillis();
        lista.dispatchTouchEvent(MotionEvent.obtain(agora, agora, MotionEvent.ACTION_DOWN, x, y, 0));
        lista.dispatchTouchEvent(MotionEvent.obtain(agora, agora + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
