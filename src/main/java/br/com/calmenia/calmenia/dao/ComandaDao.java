/*
 * Manages a customer's restaurant tab (a "Comanda") on the Parse backend: it opens a tab, finds
 * the user's open tab with its active child orders, adds each ordered item as a new child order,
 * and closes a tab either empty or through a payment cloud function. The current company and user
 * always come from the global Empresa.getInstance() and Usuario.getInstance(), and ids become
 * pointers through createWithoutData without any fetch. The usual order is abrirComanda, then
 * buscarComandaAberta, then adicionarItemAComanda once per item, then finalizarComanda or
 * fecharComandaVazia. The lookup and open methods report through DaoListener callbacks, and
 * adicionarItemAComanda runs its blocking saves in an AsyncTask. fecharComandaVazia and
 * finalizarComanda make blocking Parse and HTTP calls on the caller's thread.
 */
package br.com.calmenia.calmenia.dao;

import android.os.AsyncTask;

import br.com.calmenia.calmenia.R;
import br.com.calmenia.calmenia.application.JustRestaurant;
import br.com.calmenia.calmenia.beans.Cartao;
import br.com.calmenia.calmenia.beans.Comanda;
import br.com.calmenia.calmenia.beans.Empresa;
import br.com.calmenia.calmenia.beans.ItemFreeText;
import br.com.calmenia.calmenia.beans.ItemPedido;
import br.com.calmenia.calmenia.beans.Pedido;
import br.com.calmenia.calmenia.beans.PedidoItemComposicao;
import br.com.calmenia.calmenia.beans.PedidoItemFreeText;
import br.com.calmenia.calmenia.beans.Produto;
import br.com.calmenia.calmenia.beans.TipoFormaPagamento;
import br.com.calmenia.calmenia.beans.Usuario;
import br.com.calmenia.calmenia.enums.TipoPedido;
import br.com.calmenia.calmenia.listeners.DaoListener;
import br.com.calmenia.calmenia.rest.RestCaller;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.PurchaseEvent;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ComandaDao {

    /**
     * Shared instance, created on the first getInstance call; the public constructor can still
     * make separate instances, which hold no state of their own.
     */
    private static ComandaDao dao;

    /**
     * HTTP endpoint that receives the id of a saved PagamentoOnline record; finalizarComanda posts
     * to it only after that record has been stored.
     */
    private final String urlPagamento = "https://restaurant-api.example/api/mp/doPayment";

    public static ComandaDao getInstance(){
        if(dao == null)
            dao = new ComandaDao();
        return dao;
    }

    public ComandaDao(){}

    /**
     * Closes a tab with a blocking save and no payment step, yet still sets pago to true. It
     * returns true on success, and returns false after printing the stack trace on a
     * ParseException.
     */
    public boolean fecharComandaVazia(Comanda comanda) {
        // A pointer built from the id alone sends only the fields put below, so the tab's other
        // stored fields are left as they are.
        ParseObject comandaObj = ParseObject.createWithoutData("Comanda", comanda.getId());
        comandaObj.put("dtFechamento", new Date());
        comandaObj.put("fechada", true);
        comandaObj.put("pago", true);
        boolean ok;
        try {
            comandaObj.save();
            ok = true;
        } catch (ParseException e) {
            e.printStackTrace();
            ok = false;
        }
        return ok;
    }

    /**
     * Pays a tab in two stages: the pagarComanda cloud function first, then, only when a card is
     * given, an online card charge. The result stays false if any ParseException reaches the outer
     * catch, whether from the cloud call, the re-query or a rollback save.
     */
    public boolean finalizarComanda(Comanda comanda, Cartao cartao){
        boolean ok = false;
        HashMap<String, Object> map;
        ParseObject empresaObj;
        ParseObject usuarioObj;
        ParseObject pedidoObj;

        // Consulta empresa e usuario atual
        empresaObj = ParseObject.createWithoutData("Company", Empresa.getInstance().getObjectId());

        // Consulta usuario atual
        usuarioObj = ParseUser.createWithoutData("_User", Usuario.getInstance().getId());

        // montagem do json para chamada da cloudcode
        map = new HashMap<>();
        map.put("id", comanda.getId());
        // The payment method, its type and the change amount are sent only when a method is set;
        // getTipoFormaPagamento() is then dereferenced without its own null check. The map keys go
        // to the cloud function exactly as written, so renaming one changes what the server
        // receives.
        if(comanda.getFormaPagamento() != null) {
            map.put("formaPagamentoId", comanda.getFormaPagamento().getId());
            map.put("formaPagagemtoTipoId", comanda.getTipoFormaPagamento().getId());
            map.put("trocoPara", comanda.getTrocoPara());
        }
        // The service fee flag is sent as the string "1" only when chosen; otherwise the key is
        // absent.
        if(comanda.isPagarTaxa()){
            map.put("pagarTaxaServico", "1");
        }

        try {
            // chamada cloudcode
            ParseCloud.callFunction("pagarComanda", map);

            // busca a comanda com o pedido pai
            ParseQuery<ParseObject> query = ParseQuery.getQuery("Comanda");
            // Parse returns pointed-to objects with their data only for included paths. These
            // paths load the parent order and its whole item tree in one request before it goes to
            // Pedido.getInstance. They match the paths in buscarComandaAberta, each prefixed with
            // pedidoPai.
            query.include("pedidoPai");
            query.include("pedidoPai.enderecoEntrega");
            query.include("pedidoPai.status");
            query.include("pedidoPai.tipo");
            query.include("pedidoPai.formaPagamentoTipo");
            query.include("pedidoPai.formaPagamento");
            query.include("pedidoPai.pedidoItens");
            query.include("pedidoPai.returnedFields");
            query.include("pedidoPai.returnedFields.returnedField");
            query.include("pedidoPai.pedidoItens.produto.productCategory.configAdicionais.categoriafonte");
            query.include("pedidoPai.pedidoItens.produto.productCategory.configAdicionais.categoryFreeTextSource.freeTextItens");
            query.include("pedidoPai.pedidoItens.produto.productCategory.configAdicionais.compositionSource");
            query.include("pedidoPai.pedidoItens.produto.productCategory.configAdicionais.flavoursSource");
            query.include("pedidoPai.pedidoItens.produto.productCategory.configAdicionais.flavoursSourceProductType");
            query.include("pedidoPai.pedidoItens.produto.productCategory");
            query.include("pedidoPai.pedidoItens.produto.productCategory.productType");
            query.include("pedidoPai.pedidoItens.produto.productType");
            query.include("pedidoPai.pedidoItens.produto.variations.variationTemplate");
            query.include("pedidoPai.pedidoItens.produto.variations.variations");
            query.include("pedidoPai.pedidoItens.produto.variations.variations.variation");
            query.include("pedidoPai.pedidoItens.produto.configAdicionais");
            query.include("pedidoPai.pedidoItens.produto.configAdicionais.categoriafonte");
            query.include("pedidoPai.pedidoItens.produto.configAdicionais.categoryFreeTextSource");
            query.include("pedidoPai.pedidoItens.produto.configAdicionais.categoryFreeTextSource.freeTextItens");
            query.include("pedidoPai.pedidoItens.produto.configAdicionais.compositionSource");
            query.include("pedidoPai.pedidoItens.produto.configAdicionais.flavoursSource");
            query.include("pedidoPai.pedidoItens.produto.configAdicionais.flavorSourceType");
            query.include("pedidoPai.pedidoItens.produto.configAdicionais.flavoursSourceProductType");
            query.include("pedidoPai.pedidoItens.adicionais");
            query.include("pedidoPai.pedidoItens.freeText");
            query.include("pedidoPai.pedidoItens.freeText.lstPicks");
            query.include("pedidoPai.pedidoItens.produto");
            query.include("pedidoPai.pedidoItens.composition");
            query.include("pedidoPai.pedidoItens.composition.lstPicks");
            query.include("pedidoPai.pedidoItens.composition.configComplemento");
            query.include("pedidoPai.pedidoItens.productVariation");
            query.include("pedidoPai.pedidoItens.productVariation.variationTemplate");
            query.include("pedidoPai.pedidoItens.productVariation.variations");
            query.include("pedidoPai.pedidoItens.productVariation.variations.variation");
            query.include("pedidoPai.pedidoItens.variationPriceItem");
            query.include("pedidoPai.pedidoItens.Flavors");

            // Blocking fetch by id that runs after the cloud function, so the parent order read
            // here reflects whatever that function changed.
            ParseObject obj = query.get(comanda.getId());

            // pega o obj pedido para atualizar a comanda local
            pedidoObj = obj.getParseObject("pedidoPai");

            // The local tab takes the re-fetched parent order before the card branch, so it holds
            // that order whether or not the card charge later succeeds.
            comanda.setPedidoPai(Pedido.getInstance(pedidoObj));
            comanda.update();

            // se for pago na entrega não precisa de pagamento online
            if(cartao != null) {
                // Card branch: it saves a PagamentoOnline record linking company, card, parent
                // order and user, with one installment given as the string "1". Then it posts that
                // record's id to the payment endpoint.
                ParseObject cartaoObj;

                cartaoObj = ParseObject.createWithoutData("CreditCards", cartao.getId());

                ParseObject pagamentoOnlineObj = ParseObject.create("PagamentoOnline");
                pagamentoOnlineObj.put("company", empresaObj);
                pagamentoOnlineObj.put("creditCard", cartaoObj);
                pagamentoOnlineObj.put("parcelas", "1");
                pagamentoOnlineObj.put("payment_method_id", cartao.getPaymentId());
                pagamentoOnlineObj.put("pedido",pedidoObj);
                pagamentoOnlineObj.put("user", usuarioObj);
                try {
                    pagamentoOnlineObj.save();

                    HashMap<String, String> params = new HashMap<>();
                    params.put("pedidoOnlineId", pagamentoOnlineObj.getObjectId());

                    // Only status 201 counts as success; for example, a 200 response falls into
                    // the else branch and deactivates the order.
                    RestCaller.RestResponse response = RestCaller.getInstance().post(urlPagamento, params);

                    if (response.getResponseCode() == 201) {
                        ok = true;
                    } else {
                        ok = false;
                        // A refused payment marks the parent order inactive. buscarComandaAberta's
                        // child query skips orders with active false.
                        pedidoObj.put("active", false);
                        pedidoObj.save();
                    }
                } catch (ParseException e) {
                    ok = false;
                    // A failed record save also deactivates the order; if this save throws too,
                    // the exception reaches the outer catch and the result stays false.
                    pedidoObj.put("active", false);
                    pedidoObj.save();
                }
            }else{
                // Without a card the cloud function call alone completes the tab, and the result
                // is true.
                ok = true;
            }
        } catch (ParseException e) {
            // The error is only printed; the method then returns the false it was initialised
            // with.
            e.printStackTrace();
        }
        return ok;
    }

    /**
     * Looks up the user's first tab that is not closed, then loads the tab's active child orders
     * in a second background query. It reports either the filled tab or an error through the
     * listener. If the first query matches nothing, Parse reports an error, so "no open tab"
     * reaches the listener as onError.
     */
    public void buscarComandaAberta(final  DaoListener listener){
        Empresa empresa = Empresa.getInstance();

        final ParseObject empresaObj = ParseObject.createWithoutData("Company",empresa.getObjectId());

        ParseQuery<ParseObject> queryComanda;

        // When branches are listed, the query ORs one company condition per branch, and the main
        // company is matched only if it is among them. With no branch list, only the main company
        // is searched.
        if(empresa.getFiliais() != null){
            List<ParseQuery<ParseObject>> queries = new ArrayList<>();

            for(int i = 0; i < empresa.getFiliais().size(); i++){
                ParseObject empresaObjAux = ParseObject.createWithoutData("Company",empresa.getFiliais().get(i).getObjectId());
                ParseQuery<ParseObject> query = ParseQuery.getQuery("Comanda");
                query.whereEqualTo("company",empresaObjAux);
                queries.add(query);
            }
            queryComanda = ParseQuery.or(queries);
        }else {
            queryComanda = ParseQuery.getQuery("Comanda");
            queryComanda.whereEqualTo("company", empresaObj);
        }


        final ParseObject usuarioObj = ParseUser.createWithoutData("_User", Usuario.getInstance().getId());
        // The user and open-state conditions are added to the combined query, so they apply to
        // every branch at once.
        queryComanda.whereEqualTo("user", usuarioObj);
        queryComanda.include("pedidoItens");
        // A not-equal condition in Parse also matches tabs where fechada was never set, so freshly
        // opened tabs are found.
        queryComanda.whereNotEqualTo("fechada", true);
        queryComanda.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if(e == null){
                    final Comanda comanda = Comanda.getInstance(object);

                    ParseObject comandaObj = ParseObject.createWithoutData("Comanda", comanda.getId());

                    // Child orders are those of this user that point to this tab, have isChild
                    // true and are still active. These are the fields adicionarItemAComanda writes
                    // on each new order.
                    ParseQuery<ParseObject> query = ParseQuery.getQuery("Pedido");

                    query.whereEqualTo("user", usuarioObj);
                    query.whereEqualTo("comanda", comandaObj);
                    query.whereEqualTo("isChild", true);
                    query.whereEqualTo("active", true);
                    // Same include paths as finalizarComanda, without the pedidoPai prefix, so
                    // each Pedido gets its items, products and options in this single request.
                    query.include("enderecoEntrega");
                    query.include("status");
                    query.include("tipo");
                    query.include("formaPagamentoTipo");
                    query.include("formaPagamento");
                    query.include("pedidoItens");
                    query.include("returnedFields");
                    query.include("returnedFields.returnedField");
                    // Productcategory
                    query.include("pedidoItens.produto.productCategory.configAdicionais.categoriafonte");
                    query.include("pedidoItens.produto.productCategory.configAdicionais.categoryFreeTextSource.freeTextItens");
                    query.include("pedidoItens.produto.productCategory.configAdicionais.compositionSource");
                    query.include("pedidoItens.produto.productCategory.configAdicionais.flavoursSource");
                    query.include("pedidoItens.produto.productCategory.configAdicionais.flavoursSourceProductType");
                    query.include("pedidoItens.produto.productCategory");
                    query.include("pedidoItens.produto.productCategory.productType");
                    // ProductType
                    query.include("pedidoItens.produto.productType");
                    // Variations
                    query.include("pedidoItens.produto.variations.variationTemplate");
                    query.include("pedidoItens.produto.variations.variations");
                    query.include("pedidoItens.produto.variations.variations.variation");

                    //Product
                    query.include("pedidoItens.produto.configAdicionais");
                    query.include("pedidoItens.produto.configAdicionais.categoriafonte");
                    query.include("pedidoItens.produto.configAdicionais.categoryFreeTextSource");
                    query.include("pedidoItens.produto.configAdicionais.categoryFreeTextSource.freeTextItens");
                    query.include("pedidoItens.produto.configAdicionais.compositionSource");
                    query.include("pedidoItens.produto.configAdicionais.flavoursSource");
                    query.include("pedidoItens.produto.configAdicionais.flavorSourceType");
                    query.include("pedidoItens.produto.configAdicionais.flavoursSourceProductType");
                    //PedidoItens
                    query.include("pedidoItens.adicionais");
                    query.include("pedidoItens.freeText");
                    query.include("pedidoItens.freeText.lstPicks");
                    query.include("pedidoItens.produto");
                    query.include("pedidoItens.composition");
                    query.include("pedidoItens.composition.lstPicks");
                    query.include("pedidoItens.composition.configComplemento");
                    query.include("pedidoItens.productVariation");
                    query.include("pedidoItens.productVariation.variationTemplate");
                    query.include("pedidoItens.productVariation.variations");
                    query.include("pedidoItens.productVariation.variations.variation");
                    query.include("pedidoItens.variationPriceItem");
                    query.include("pedidoItens.Flavors");

                    query.findInBackground(new FindCallback<ParseObject>() {
                        @Override
                        public void done(List<ParseObject> objects, ParseException e) {
                            if(e == null){
                                List<Pedido> pedidos = new ArrayList<>();
                                // Orders are kept in the order Parse returns them. An empty result
                                // still succeeds and gives a tab with an empty order list.
                                for(int i = 0; i < objects.size(); i++){
                                    Pedido pedido = Pedido.getInstance(objects.get(i));
                                    pedidos.add(pedido);
                                }
                                comanda.setPedidos(pedidos);
                                listener.onSuccess(comanda);
                            }else{
                                // The listener gets no error detail, so a failed order query
                                // cannot be told apart from a missing tab.
                                listener.onError();
                            }
                        }
                    });
                }else{
                    listener.onError();
                }
            }
        });
    }

    /**
     * Records one ordered item as its own child order. Saves go in dependency order: the Pedido
     * first, then each free-text and composition object one by one, then the PedidoItem that
     * points to all of them. Afterwards the local tab is updated, and the listener fires on the
     * main thread. A ParseException makes the task return false, while objects already saved stay
     * on the server.
     */
    public void adicionarItemAComanda(final Comanda comanda, final ItemPedido itemPedido, final DaoListener listener){
        AsyncTask<ItemPedido, Void, Boolean> task = new AsyncTask<ItemPedido, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(ItemPedido... params) {
                Empresa empresa = Empresa.getInstance();

                // consultando comanda
                ParseObject comandaObj = ParseObject.createWithoutData("Comanda", comanda.getId());

                //consultando empresa
                ParseObject empresaObj = ParseObject.createWithoutData("Company", comanda.getEmpresaSelecionada() != null ? comanda.getEmpresaSelecionada().getObjectId() :empresa.getObjectId());

                //consultando usuario
                ParseObject usuarioObj = ParseUser.createWithoutData("_User", Usuario.getInstance().getId());

                // Every new child order starts with this fixed PedidoStatus object id.
                ParseObject statusObj = ParseObject.createWithoutData("PedidoStatus", "gu7dFA18Pu");

                // salvando pedido para adicionar na comanda
                final ParseObject pedidoObj = ParseObject.create("Pedido");
                pedidoObj.put("company", empresaObj);
                pedidoObj.put("user", usuarioObj);
                pedidoObj.put("status", statusObj);
                pedidoObj.put("OS", "Android");
                pedidoObj.put("active", true);
                pedidoObj.put("isChild", true);
                pedidoObj.put("pago", false);

                // Each child order is typed KONSITE and set to pay on delivery, whatever payment
                // is chosen for the tab.
                ParseObject tipoPedidoObj = ParseObject.createWithoutData("PedidoType", TipoPedido.KONSITE.getId());
                pedidoObj.put("tipo", tipoPedidoObj);
                pedidoObj.put("total", itemPedido.getValorTotal());

                ParseObject tipoFormaPagamentoObj = ParseObject.createWithoutData("PedidoFormaPagamentoTipo", TipoFormaPagamento.PAGARENTREGA.getId());
                pedidoObj.put("formaPagamentoTipo", tipoFormaPagamentoObj);

                pedidoObj.put("comanda", comandaObj);
                // The service fee is the item total times the company's percentage. For example, a
                // total of 50.0 with a value of 10 gives 50.0 * (10 / 100.0) = 5.0; the 100.0
                // keeps the division in floating point.
                pedidoObj.put("vlTxServico", itemPedido.getValorTotal() * (empresa.getServiceTxValue() / 100.0));

                try {
                    pedidoObj.save();

                    // One purchase event is logged per unit at the unit price, so quantity 3 logs
                    // three events. This runs after the order save, so the events are logged even
                    // if a later item save fails.
                    for(int l = 0; l < itemPedido.getQuantidade(); l++){
                        Answers.getInstance().logPurchase(new PurchaseEvent()
                                .putItemPrice(BigDecimal.valueOf(itemPedido.getValorUnitario()))
                                .putCurrency(Currency.getInstance(JustRestaurant.getAppContext().getString(R.string.moeda)))
                                .putItemName(itemPedido.getProduto().getDescricao())
                                .putItemType(itemPedido.getProduto().getCategoria().getDescricao())
                                .putItemId(itemPedido.getProduto().getId())
                                .putSuccess(true));
                    }

                    final ParseObject itemPedidoObj = ParseObject.create("PedidoItem");

                    // Add-ons are stored only as pointers to existing Product objects, with no new
                    // rows.
                    if (itemPedido.getAdicionais() != null && itemPedido.getAdicionais().size() > 0) {
                        List<ParseObject> adicionais = new ArrayList<>();
                        for (int j = 0; j < itemPedido.getAdicionais().size(); j++) {
                            ParseObject adicionalObj = ParseObject.createWithoutData("Product", itemPedido.getAdicionais().get(j).getId());
                            adicionais.add(adicionalObj);
                        }
                        itemPedidoObj.put("adicionais", adicionais);
                    }
                    // Each free-text choice becomes a new PedidoItemFreeText with company,
                    // category and picked items. When a choice has no item list, its lstPicks
                    // field is left unset.
                    if (itemPedido.getItensFree() != null && itemPedido.getItensFree().size() > 0) {
                        List<PedidoItemFreeText> itemFreeTexts = itemPedido.getItensFree();
                        List<ParseObject> pedidoItensFreeTexts = new ArrayList<>();
                        for (int j = 0; j < itemFreeTexts.size(); j++) {
                            ParseObject pedidoItemFree = ParseObject.create("PedidoItemFreeText");
                            pedidoItemFree.put("company", empresaObj);

                            ParseObject categoryFreeText = ParseObject.createWithoutData("CategoryFreeText", itemFreeTexts.get(j).getCategoriaFreeText().getId());
                            pedidoItemFree.put("categoryFreeText", categoryFreeText);

                            if (itemFreeTexts.get(j).getItens() != null) {
                                List<ItemFreeText> itemFreeTextList = itemFreeTexts.get(j).getItens();
                                List<ParseObject> freeTextItens = new ArrayList<>();
                                for (int k = 0; k < itemFreeTextList.size(); k++) {
                                    ParseObject freeTextItem = ParseObject.createWithoutData("FreeTextItem", itemFreeTextList.get(k).getId());
                                    freeTextItens.add(freeTextItem);
                                }
                                pedidoItemFree.put("lstPicks", freeTextItens);
                            }
                            pedidoItensFreeTexts.add(pedidoItemFree);
                        }

                        if (pedidoItensFreeTexts.size() > 0) {
                            for (int i = 0; i < pedidoItensFreeTexts.size(); i++) {
                                // Each free-text object is saved before the item that references
                                // it, one blocking call per object.
                                pedidoItensFreeTexts.get(i).save();
                            }
                            itemPedidoObj.put("freeText", pedidoItensFreeTexts);
                        }
                    }
                    // An observation is stored only when it is non-null and non-empty.
                    if (itemPedido.getObservacao() != null && !itemPedido.getObservacao().equals("")) {
                        itemPedidoObj.put("obs", itemPedido.getObservacao());
                    }

                    itemPedidoObj.put("pedido", pedidoObj);

                    if (itemPedido.getProduto() != null) {
                        ParseObject produtoObj = ParseObject.createWithoutData("Product", itemPedido.getProduto().getId());
                        itemPedidoObj.put("produto", produtoObj);
                    }
                    // Quantity and total come straight from the local item; vlTotal is the same
                    // value used as the order's total above.
                    itemPedidoObj.put("qtd", itemPedido.getQuantidade());
                    itemPedidoObj.put("vlTotal", itemPedido.getValorTotal());

                    // Each composition becomes a new PedidoItemComposition holding its config
                    // pointer and picked products. getConfigComplemento() must be non-null for
                    // every entry.
                    if (itemPedido.getComposicoes() != null && itemPedido.getComposicoes().size() > 0) {
                        List<PedidoItemComposicao> composicoes = itemPedido.getComposicoes();
                        List<ParseObject> composicoesObjs = new ArrayList<>();
                        for (int j = 0; j < itemPedido.getComposicoes().size(); j++) {
                            ParseObject pedidoItemComposicao = ParseObject.create("PedidoItemComposition");
                            pedidoItemComposicao.put("company", empresaObj);

                            ParseObject configObj = ParseObject.createWithoutData("ConfigAdicionais", composicoes.get(j).getConfigComplemento().getId());
                            pedidoItemComposicao.put("configComplemento", configObj);
                            if (itemPedido.getComposicoes().get(j).getProdutos() != null) {
                                List<ParseObject> produtosObj = new ArrayList<>();
                                for (int k = 0; k < composicoes.get(j).getProdutos().size(); k++) {
                                    ParseObject produtoObj = ParseObject.createWithoutData("Product", composicoes.get(j).getProdutos().get(k).getId());
                                    produtosObj.add(produtoObj);
                                }
                                pedidoItemComposicao.put("lstPicks", produtosObj);
                            }
                            composicoesObjs.add(pedidoItemComposicao);
                        }
                        if (composicoesObjs.size() > 0) {
                            for (int i = 0; i < composicoesObjs.size(); i++) {
                                // Compositions are saved one by one before the item, like the
                                // free-text objects.
                                composicoesObjs.get(i).save();
                            }
                            itemPedidoObj.put("composition", composicoesObjs);
                        }
                    }

                    // Consultando ProdutoVariacao e ProductVitationPriceItem

                    if (itemPedido.getVariacaoProduto() != null) {
                        // Variation and price-variation are optional pointers, set only when the
                        // local item has them.
                        ParseObject productVariationObj = ParseObject.createWithoutData("ProductVariation", itemPedido.getVariacaoProduto().getId());
                        itemPedidoObj.put("productVariation", productVariationObj);
                    }
                    if (itemPedido.getVariacaoItem() != null) {
                        ParseObject variacaoItemObj = ParseObject.createWithoutData("VariationPriceItem", itemPedido.getVariacaoItem().getId());
                        itemPedidoObj.put("variationPriceItem", variacaoItemObj);
                    }

                    // Flavours are stored under the key "Flavors", the same path the include lists
                    // in this class load back.
                    if (itemPedido.getSabores() != null && itemPedido.getSabores().size() > 0) {
                        List<ParseObject> sabores = new ArrayList<>();
                        for (int j = 0; j < itemPedido.getSabores().size(); j++) {
                            ParseObject saborObj = ParseObject.createWithoutData("Product", itemPedido.getSabores().get(j).getId());
                            sabores.add(saborObj);
                        }
                        itemPedidoObj.put("Flavors", sabores);
                    }
                    itemPedidoObj.put("vlUnitario", itemPedido.getValorUnitario());
                    itemPedidoObj.put("active", true);
                    // The item is saved last, after every object it points to already exists.
                    itemPedidoObj.save();

                    // salva o itempedido no pedido para atualizar a comanda local
                    Pedido pedido = Pedido.getInstance(pedidoObj);
                    // The local order gets a fresh item list holding only this item, matching the
                    // one PedidoItem saved. comanda.getPedidos() must already be non-null, as
                    // buscarComandaAberta leaves it, or this throws.
                    pedido.setItensPedidos(new ArrayList<ItemPedido>());
                    pedido.adicionarItem(itemPedido);

                    comanda.getPedidos().add(pedido);
                    comanda.update();

                    return true;
                } catch (ParseException e) {
                    e.printStackTrace();
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                if(aBoolean){
                    listener.onSuccess(null);
                }else{
                    listener.onError();
                }
            }
        };
        // The item given here is ignored by doInBackground, which uses the captured itemPedido.
        task.execute(itemPedido);
    }

    /**
     * Opens a new tab unless this user already has an open one whose matriz is the current
     * company; an existing open tab gives onError instead.
     */
    public void abrirComanda(final String nome, final String mesa, final Empresa filial, final DaoListener listener) {
        final Empresa empresa = Empresa.getInstance();
        final ParseObject empresaObj = ParseObject.createWithoutData("Company", empresa.getObjectId());
        final ParseObject usuarioObj = ParseUser.createWithoutData("_User", Usuario.getInstance().getId());

        ParseQuery<ParseObject> queryComanda1 = ParseQuery.getQuery("Comanda");
        // The two queries are ORed so a tab counts as open when fechada is missing or not true.
        queryComanda1.whereDoesNotExist("fechada");

        ParseQuery<ParseObject> queryComanda2 = ParseQuery.getQuery("Comanda");
        queryComanda2.whereNotEqualTo("fechada", true);
        ParseQuery<ParseObject> queryComanda = ParseQuery.or(Arrays.asList(queryComanda1, queryComanda2));
        queryComanda.whereEqualTo("user", usuarioObj);
        queryComanda.whereEqualTo("matriz",empresaObj);
        queryComanda.include("pedidoItens");
        queryComanda.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                // The tab is created in every other case, whether no open tab exists or the lookup
                // failed for another reason such as a network error.
                if(e == null && object != null){
                    listener.onError();
                } else {
                    // The new tab belongs to the chosen branch when one is given, otherwise to the
                    // main company.
                    ParseObject empresaComandaObj = ParseObject.createWithoutData("Company", filial != null ? filial.getObjectId() : empresa.getObjectId());
                    final ParseObject objectComanda =  ParseObject.create("Comanda");
                    objectComanda.put("company", empresaComandaObj);
                    objectComanda.put("nome", nome);
                    objectComanda.put("dtAbertura", new Date());
                    objectComanda.put("mesa", mesa);
                    objectComanda.put("user", usuarioObj);
                    objectComanda.put("active", true);
                    // The save runs in the background, and the local tab is filled only after it
                    // succeeds, so the id comes from the stored object.
                    objectComanda.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if(e == null){
                                Comanda comanda = Comanda.getInstance();
                                comanda.setId(objectComanda.getObjectId());
                                // The opening date is read back from the saved object, which holds
                                // the local Date set above.
                                comanda.setDataAbertura(objectComanda.getDate("dtAbertura"));
                                comanda.setNumeroComanda(nome);
                                comanda.setMesa(mesa);
                                comanda.setFechada(false);

                                listener.onSuccess(comanda);
                            }else{
                                listener.onError();
                            }
                        }
                    });
                }
            }
        });
    }
}
