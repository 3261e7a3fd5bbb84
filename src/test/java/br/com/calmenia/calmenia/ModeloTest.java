/*
 * Tests against the backend that the DAO lookups return the seeded menu types, categories and
 * products as linked beans. They also check the price-by-variation rule, the CEP and money input
 * masks, the opening-hours check across midnight, saving an order with its items, and Parcel
 * round-trips. Asynchronous DAO calls go through chamar: it hands the lambda a listener l and
 * returns the value the test then asserts on. finalizarPedido instead runs on its own thread and
 * is polled with esperar. Tests that change seeded server settings or rows put them back in
 * finally blocks.
 */
package br.com.calmenia.calmenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import br.com.calmenia.calmenia.beans.Carrinho;
import br.com.calmenia.calmenia.beans.CategoriaProduto;
import br.com.calmenia.calmenia.beans.ConfigAdicionais;
import br.com.calmenia.calmenia.beans.Empresa;
import br.com.calmenia.calmenia.beans.ItemPedido;
import br.com.calmenia.calmenia.beans.Pedido;
import br.com.calmenia.calmenia.beans.Produto;
import br.com.calmenia.calmenia.beans.TipoProduto;
import br.com.calmenia.calmenia.beans.Variacao;
import br.com.calmenia.calmenia.beans.VariacaoItem;
import br.com.calmenia.calmenia.dao.CategoriaDao;
import br.com.calmenia.calmenia.dao.EmpresaDao;
import br.com.calmenia.calmenia.dao.PedidoDao;
import br.com.calmenia.calmenia.dao.TiposDao;
import br.com.calmenia.calmenia.enums.TipoPedido;
import br.com.calmenia.calmenia.utils.Mask;
import br.com.calmenia.calmenia.utils.MoneyTextWatcher;
import br.com.calmenia.calmenia.utils.Utils;

/** The DAOs the menu rests on deliver the seeded rows as beans, and the rules the jobs rest on. */
public class ModeloTest extends TesteComBackend {

    /**
     * Loads the restaurant EMPRESA before each test and discards the returned value; later tests
     * read the restaurant through Empresa.getInstance instead.
     */
    @Before
    public void carregarEmpresa() {
        chamar(l -> EmpresaDao.getInstance().getEmpresaById(EMPRESA, l));
    }

    @Test
    public void tiposECategoriasDoCardapio() {
        // Types come back in a fixed order, and index 0 is the food type that the category query
        // below reuses.
        List<TipoProduto> tipos = chamar(l -> TiposDao.getInstance().buscarTipos(l));
        assertEquals(2, tipos.size());
        assertEquals("pt_food", tipos.get(0).getId());
        assertEquals("Lanches", tipos.get(0).getDescricao());
        assertEquals("Bebidas", tipos.get(1).getDescricao());

        // Categories filtered by type are compared as one printed list, so both the names and
        // their order must match.
        List<CategoriaProduto> lanches = chamar(l -> CategoriaDao.getInstance().getCategorias(tipos.get(0), l));
        assertEquals("[Hambúrgueres, Porções, Pizzas]", descricoes(lanches));
        assertEquals("Lanches", lanches.get(0).getTipoProduto().getDescricao());
        // A null type means no filter, so all four categories come back, including the drinks one.
        List<CategoriaProduto> todas = chamar(l -> CategoriaDao.getInstance().getCategorias(null, l));
        assertEquals(4, todas.size());
        assertTrue(descricoes(todas).contains("Bebidas"));
    }

    @Test
    public void produtosChegamComAdicionaisEVariacoes() {
        // produto, given a category id and a product id, yields the seeded product whose add-on
        // settings are checked here.
        Produto xburger = produto("pc_burger", "p_xburger");
        List<ConfigAdicionais> configs = xburger.getCategoria().getConfigAdicionais();
        assertEquals("Adicionais", configs.get(0).getNome());
        assertEquals("Adicionais", configs.get(0).getCategoriaFonte().getDescricao());
        // The second config is mandatory and offers free-text choices rather than a source
        // category: three options, the first being Mal passado.
        assertTrue(configs.get(1).isObrigatorio());
        assertEquals(3, configs.get(1).getCategoriaFreeText().getItemFreeTexts().size());
        assertEquals("Mal passado", configs.get(1).getCategoriaFreeText().getItemFreeTexts().get(0).getNome());

        Produto fritas = produto("pc_sides", "p_fritas");
        // The fries are priced by variation: the first group is Tamanho, with its items in order
        // Pequena 15.0 and Grande 22.0; a delta of 0 demands exact values.
        assertTrue(fritas.isHasVariationPrice());
        assertEquals("Tamanho", fritas.getVariacoesProdutos().get(0).getVariacaoTemplate().getNome());
        List<VariacaoItem> itens = fritas.getVariacoesProdutos().get(0).getVariacoesItens();
        assertEquals("Pequena", itens.get(0).getVariacao().getNome());
        assertEquals(15.0, itens.get(0).getValor(), 0);
        assertEquals("Grande", itens.get(1).getVariacao().getNome());
        assertEquals(22.0, itens.get(1).getValor(), 0);
    }

    /** Utils.precoPorVariacao, Mask and MoneyTextWatcher.removeMask. */
    @Test
    public void regrasDePrecoEMascaras() {
        Produto fritas = produto("pc_sides", "p_fritas");
        // Price is picked by variation id, so var_g matches the Grande item and gives 22.0, while
        // var_x matches no item and gives 0.0 rather than failing.
        assertEquals(22.0, Utils.precoPorVariacao(fritas, item("var_g")), 0);
        assertEquals(0.0, Utils.precoPorVariacao(fritas, item("var_x")), 0);

        // The mask rewrites the text as it is set, so eight digits become 01310-100; unmask strips
        // the mask's punctuation and spaces, as the phone example also shows.
        EditText cep = new EditText(RuntimeEnvironment.getApplication());
        cep.addTextChangedListener(Mask.insert("#####-###", cep));
        cep.setText("01310100");
        assertEquals("01310-100", cep.getText().toString());
        assertEquals("01310100", Mask.unmask(cep.getText().toString()));
        assertEquals("11988887777", Mask.unmask("(11) 98888-7777"));

        EditText valor = new EditText(RuntimeEnvironment.getApplication());
        // The watcher reads the digits as cents, so 123456 gives 1234.56 through removeMask, and
        // an empty field reads back as 0.0.
        valor.addTextChangedListener(new MoneyTextWatcher(valor));
        valor.setText("123456");
        assertEquals(1234.56, MoneyTextWatcher.removeMask(valor), 0.001);
        valor.setText("");
        assertEquals(0.0, MoneyTextWatcher.removeMask(valor), 0);
    }

    /** An interval 18:00–02:00 counts as open at 01:00 and 23:00, closed at 10:00. */
    @Test
    public void horarioQuePassaDaMeiaNoite() {
        // The default zone is saved because abertaAs replaces it. isTimeConfigured is switched on
        // only for this test and switched off again in finally.
        TimeZone original = TimeZone.getDefault();
        String empresa = "classes/Company/" + EMPRESA;
        backend("PUT", empresa, "{\"isTimeConfigured\":true}");
        try {
            assertTrue(abertaAs(1, 0));
            assertTrue(abertaAs(23, 0));
            assertEquals(false, abertaAs(10, 0));
        } finally {
            TimeZone.setDefault(original);
            backend("PUT", empresa, "{\"isTimeConfigured\":false}");
        }
    }

    /** An order item saved with a variation and a note reads back with both (slips A and I). */
    @Test
    public void itemDoPedidoGuardaVariacaoEObservacao() {
        novoUsuario();
        Produto fritas = produto("pc_sides", "p_fritas");
        ItemPedido item = new ItemPedido();
        item.setProduto(fritas);
        // Takes the Grande item (index 1, 22.0) of the first variation group, so the saved item
        // should read back with id vpi_g.
        item.setVariacaoProduto(fritas.getVariacoesProdutos().get(0));
        item.setVariacaoItem(fritas.getVariacoesProdutos().get(0).getVariacoesItens().get(1));
        item.setObservacao("sem sal");
        item.setQuantidade(1);
        item.setValorUnitario(22);
        item.setValorTotal(22);
        List<ItemPedido> itens = new ArrayList<>();
        itens.add(item);
        // The cart is a shared singleton; its order is replaced by one that holds just this item,
        // with a total of 22.
        final Carrinho carrinho = Carrinho.getInstance();
        Pedido pedido = new Pedido();
        pedido.setItensPedidos(itens);
        pedido.setTotal(22);
        carrinho.setPedido(pedido);

        final Boolean[] ok = new Boolean[1];
        // finalizarPedido returns its result directly instead of through a listener, so it runs on
        // a separate thread. The one-slot array lets the lambda store the Boolean, and esperar
        // polls until the slot is no longer null.
        new Thread(() -> ok[0] = PedidoDao.getInstance().finalizarPedido(carrinho, null)).start();
        esperar(() -> ok[0] != null);
        assertTrue(ok[0]);

        // Reads the order back by the id that the save put on the cart's order.
        Pedido lido = chamar(l -> PedidoDao.getInstance().buscarPedidoPorId(carrinho.getPedido().getId(), l));
        ItemPedido itemLido = lido.getItensPedidos().get(0);
        assertEquals("vpi_g", itemLido.getVariacaoItem().getId());
        assertEquals(22.0, itemLido.getVariacaoItem().getValor(), 0);
        assertEquals("sem sal", itemLido.getObservacao());
    }

    /** An item the server refuses fails the order and switches its saved header off. */
    @Test
    public void pedidoComItemRecusadoFicaInativo() throws Exception {
        novoUsuario();
        // Keeps the current class-level permissions as a string and replaces create with an empty
        // map, so creating PedidoItem rows is refused. finally puts the saved permissions back.
        String permissoes = backend("GET", "schemas/PedidoItem", null).getJSONObject("classLevelPermissions").toString();
        org.json.JSONObject negadas = new org.json.JSONObject(permissoes).put("create", new org.json.JSONObject());
        backend("PUT", "schemas/PedidoItem", "{\"classLevelPermissions\":" + negadas + "}");
        try {
            ItemPedido item = new ItemPedido();
            item.setProduto(produto("pc_burger", "p_xburger"));
            item.setValorUnitario(25.9);
            item.setValorTotal(25.9);
            final Carrinho carrinho = Carrinho.getInstance();
            carrinho.adicionarItemAoCarrinho(item);
            final Boolean[] ok = new Boolean[1];
            new Thread(() -> ok[0] = PedidoDao.getInstance().finalizarPedido(carrinho, null)).start();
            esperar(() -> ok[0] != null);
            assertFalse(ok[0]);
            // The saved header may only be switched off after finalizarPedido returns, so the test
            // polls the Pedido row until active reads false.
            esperar(() -> !backend("GET", "classes/Pedido/" + carrinho.getPedido().getId(), null).getBoolean("active"));
        } finally {
            backend("PUT", "schemas/PedidoItem", "{\"classLevelPermissions\":" + permissoes + "}");
        }
    }

    /** The restaurant and a chosen variation keep their settings through a Parcel, as extras do between screens. */
    @Test
    public void restauranteEVariacaoEscolhidaPassamPorParcel() {
        Empresa empresa = Empresa.getInstance();
        // The debit flag and the gmt of -3 come from the seeded restaurant. The delivery type and
        // the flavour-sum type are only compared before and after the round trip.
        Empresa lida = pelaParcel(empresa, Empresa.CREATOR);
        assertTrue(lida.isDebito());
        assertEquals(Integer.valueOf(-3), lida.getGmt());
        assertEquals(empresa.getTIPODELIVERY(), lida.getTIPODELIVERY());
        assertEquals(empresa.getTipoSomaSabor(), lida.getTipoSomaSabor());

        VariacaoItem grande = produto("pc_sides", "p_fritas").getVariacoesProdutos().get(0).getVariacoesItens().get(1);
        // selected is set here, so the round trip has to carry a flag that the test itself set,
        // not only seeded data.
        grande.setSelected(true);
        assertTrue(pelaParcel(grande, VariacaoItem.CREATOR).isSelected());
    }

    private static <T extends Parcelable> T pelaParcel(T objeto, Parcelable.Creator<T> criador) {
        Parcel parcel = Parcel.obtain();
        // Writes into a pooled Parcel and rewinds to position 0, so the creator reads from the
        // start of what was written rather than from its end.
        objeto.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return criador.createFromParcel(parcel);
    }

    /**
     * Puts the device clock's zone where it is hora:minuto now, gives today an 18:00–02:00
     * on-site interval and asks whether the restaurant is open; the interval is deleted after.
     */
    private boolean abertaAs(int hora, int minuto) {
        // Minutes since UTC midnight now. The offset is the target minus this, wrapped into
        // 0..1439 and then moved into -720..719. Example: UTC 15:30 (930) with target 01:00 (60)
        // gives floorMod(-870, 1440) = 570, which is under 720, so the offset is +9:30 and local
        // time reads 01:00.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int agora = utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE);
        int deslocamento = Math.floorMod(hora * 60 + minuto - agora, 1440);
        if (deslocamento >= 720) {
            deslocamento -= 1440;
        }
        // The offset, converted to milliseconds, becomes the default zone, so later
        // Calendar.getInstance calls in this JVM see hora:minuto.
        TimeZone.setDefault(new SimpleTimeZone(deslocamento * 60000, "teste"));
        // DAY_OF_WEEK runs from 1 (Sunday) to 7; subtracting one gives the 0–6 diaSemana for today
        // in the new zone.
        int dia = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        // The new interval row's id is kept so that finally can delete it even if the open check
        // throws.
        String id = backend("POST", "classes/CompanyHorario", "{\"company\":{\"__type\":\"Pointer\",\"className\":\"Company\",\"objectId\":\""
                + EMPRESA + "\"},\"companyHorarioType\":{\"__type\":\"Pointer\",\"className\":\"CompanyHorarioType\",\"objectId\":\"kd1hi2aFMP\"},"
                + "\"diaSemana\":" + dia + ",\"horaInicio\":\"18:00\",\"horaFim\":\"02:00\"}").optString("objectId");
        try {
            // The interval is checked for on-site orders, with the shifted clock in effect.
            return chamar(l -> EmpresaDao.getInstance().isEmpresaOpen(TipoPedido.KONSITE, l));
        } finally {
            backend("DELETE", "classes/CompanyHorario/" + id, null);
        }
    }

    /**
     * Builds a VariacaoItem that carries only a variation id, which is all precoPorVariacao needs
     * to match it against the product's items.
     */
    private static VariacaoItem item(String variacaoId) {
        Variacao variacao = new Variacao();
        variacao.setId(variacaoId);
        VariacaoItem item = new VariacaoItem();
        item.setVariacao(variacao);
        return item;
    }

    /**
     * Joins the descriptions through List.toString, for example [Hambúrgueres, Porções, Pizzas],
     * so a single assertEquals checks both the names and their order.
     */
    private static String descricoes(List<CategoriaProduto> categorias) {
        List<String> nomes = new ArrayList<>();
        for (CategoriaProduto categoria : categorias) {
            nomes.add(categoria.getDescricao());
        }
        return nomes.toString();
    }
}
