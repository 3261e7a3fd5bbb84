/*
 * Reads and saves restaurant orders in a Parse backend for the current user of the app's main
 * company. The two lookups build the same deep query of pointer includes, filter it by that user
 * and company, run it in the background and pass Pedido objects, built by Pedido.getInstance, to a
 * DaoListener. finalizarPedido instead blocks on each step: it saves the order header, then each
 * item with its free-text and composition children, then, when a card is given, a PagamentoOnline
 * record whose id is posted to a payment endpoint. Empresa.getInstance and Usuario.getInstance
 * supply the company and user on every call.
 */
package br.com.calmenia.calmenia.dao;

import br.com.calmenia.calmenia.R;
import br.com.calmenia.calmenia.application.JustRestaurant;
import br.com.calmenia.calmenia.beans.Carrinho;
import br.com.calmenia.calmenia.beans.Cartao;
import br.com.calmenia.calmenia.beans.Empresa;
import br.com.calmenia.calmenia.beans.FormaPagamento;
import br.com.calmenia.calmenia.beans.ItemFreeText;
import br.com.calmenia.calmenia.beans.ItemPedido;
import br.com.calmenia.calmenia.beans.Pedido;
import br.com.calmenia.calmenia.beans.PedidoItemComposicao;
import br.com.calmenia.calmenia.beans.PedidoItemFreeText;
import br.com.calmenia.calmenia.beans.Produto;
import br.com.calmenia.calmenia.beans.Usuario;
import br.com.calmenia.calmenia.enums.TipoPedido;
import br.com.calmenia.calmenia.listeners.DaoListener;
import br.com.calmenia.calmenia.rest.RestCaller;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.PurchaseEvent;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;

public class PedidoDao {

    /**
     * Shared instance, created on the first getInstance call and kept for the life of the process.
     */
    private static PedidoDao dao;
    /**
     * Endpoint that receives the PagamentoOnline object id as the form parameter pedidoOnlineId
     * after the record is saved.
     */
    private final String urlPagamento = "https://orders.example/api/mp/doPayment";




    /**
     * The constructor is public, so instances other than the shared one can still be created.
     */
    public PedidoDao() {}

    /**
     * Lazily creates the instance with a plain null check and no locking.
     */
    public static PedidoDao getInstance(){
        if(dao == null)
            dao = new PedidoDao();
        return dao;
    }

    public ItemPedido atualizaItemPedido(ItemPedido itemPedido){
        return new ItemPedido();
    }

    /**
     * Fetches one order by its object id and passes it to listener.onSuccess as a single Pedido.
     * Any Parse error goes to listener.onError with no detail.
     */
    public void buscarPedidoPorId(String id, final DaoListener listener) {

        // Pointers built from ids alone, used only as query filters, so nothing is fetched for
        // them.
        ParseObject empresaObj = ParseObject.createWithoutData("Company", Empresa.getInstance().getObjectId());
        ParseObject usuarioObj = ParseUser.createWithoutData("_User", Usuario.getInstance().getId());

        // Each include makes Parse return the pointed object with the order instead of a bare
        // pointer, so Pedido.getInstance can read nested items, products, variations and picks
        // without more fetches. A dotted path such as pedidoItens.produto.productCategory pulls in
        // every object along it.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Pedido");
        query.include("enderecoEntrega");
        query.include("enderecoEntrega.addressValueStore");
        query.include("status");
        query.include("tipo");
        query.include("formaPagamentoTipo");
        query.include("formaPagamento");
        query.include("pedidoItens");
        query.include("returnedFields");
        query.include("returnedFields.returnedField");
        query.include("pedidoItens.produto.productCategory.configAdicionais.categoriafonte");
        query.include("pedidoItens.produto.productCategory.configAdicionais.categoryFreeTextSource.freeTextItens");
        query.include("pedidoItens.produto.productCategory.configAdicionais.compositionSource");
        query.include("pedidoItens.produto.productCategory.configAdicionais.flavoursSource");
        query.include("pedidoItens.produto.productCategory.configAdicionais.flavoursSourceProductType");
        query.include("pedidoItens.produto.productCategory");
        query.include("pedidoItens.produto.productCategory.productType");
        query.include("pedidoItens.produto.productType");
        query.include("pedidoItens.produto.variations.variationTemplate");
        query.include("pedidoItens.produto.variations.variations");
        query.include("pedidoItens.produto.variations.variations.variation");
        query.include("pedidoItens.produto.configAdicionais");
        query.include("pedidoItens.produto.configAdicionais.categoriafonte");
        query.include("pedidoItens.produto.configAdicionais.categoryFreeTextSource");
        query.include("pedidoItens.produto.configAdicionais.categoryFreeTextSource.freeTextItens");
        query.include("pedidoItens.produto.configAdicionais.compositionSource");
        query.include("pedidoItens.produto.configAdicionais.flavoursSource");
        query.include("pedidoItens.produto.configAdicionais.flavoursSourceProductType");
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
        // The lookup by id runs through this query, so its user and company filters apply to it as
        // well.
        query.whereEqualTo("user", usuarioObj);
        query.whereEqualTo("matriz", empresaObj);
        query.addDescendingOrder("createdAt");
        // The callback runs after the background request completes; object is only read when e is
        // null.
        query.getInBackground(id, new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if(e == null){
                    Pedido pedido = Pedido.getInstance(object);
                    listener.onSuccess(pedido);
                }else {
                    listener.onError();
                }
            }
        });
    }

    /**
     * Loads the current user's orders for the main company, newest first by createdAt, and passes
     * listener.onSuccess a List of Pedido in that order, empty when nothing matches.
     */
    public void buscarMeusPedidos(final DaoListener listener) {
        ParseObject empresaObj = ParseObject.createWithoutData("Company", Empresa.getInstance().getObjectId());
        ParseObject usuarioObj = ParseUser.createWithoutData("_User", Usuario.getInstance().getId());

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Pedido");
        query.include("enderecoEntrega");
        query.include("enderecoEntrega.addressValueStore");
        query.include("status");
        query.include("tipo");
        query.include("formaPagamentoTipo");
        query.include("formaPagamento");
        query.include("pedidoItens");
        query.include("returnedFields");
        query.include("returnedFields.returnedField");
        query.include("pedidoItens.produto.productCategory.configAdicionais.categoriafonte");
        query.include("pedidoItens.produto.productCategory.configAdicionais.categoryFreeTextSource.freeTextItens");
        query.include("pedidoItens.produto.productCategory.configAdicionais.compositionSource");
        query.include("pedidoItens.produto.productCategory.configAdicionais.flavoursSource");
        query.include("pedidoItens.produto.productCategory.configAdicionais.flavoursSourceProductType");
        query.include("pedidoItens.produto.productCategory");
        query.include("pedidoItens.produto.productCategory.productType");
        query.include("pedidoItens.produto.productType");
        query.include("pedidoItens.produto.variations.variationTemplate");
        query.include("pedidoItens.produto.variations.variations");
        query.include("pedidoItens.produto.variations.variations.variation");
        query.include("pedidoItens.produto.configAdicionais");
        query.include("pedidoItens.produto.configAdicionais.categoriafonte");
        query.include("pedidoItens.produto.configAdicionais.categoryFreeTextSource");
        query.include("pedidoItens.produto.configAdicionais.categoryFreeTextSource.freeTextItens");
        query.include("pedidoItens.produto.configAdicionais.compositionSource");
        query.include("pedidoItens.produto.configAdicionais.flavoursSource");
        query.include("pedidoItens.produto.configAdicionais.flavoursSourceProductType");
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
        // Unlike the lookup by id, this query also includes the variations of each flavour
        // product.
        query.include("pedidoItens.Flavors");
        query.include("pedidoItens.Flavors.variations");
        query.include("pedidoItens.Flavors.variations.variationTemplate");
        query.include("pedidoItens.Flavors.variations.variations");
        // whereNotEqualTo also matches rows where the field is missing, so orders without an
        // active flag are listed and only those set false are hidden. The same holds for isChild.
        query.whereNotEqualTo("active", false);
        query.whereNotEqualTo("isChild", true);
        // Orders that carry a comanda pointer are left out of this list.
        query.whereDoesNotExist("comanda");
        query.whereEqualTo("user", usuarioObj);
        query.whereEqualTo("matriz", empresaObj);
        query.addDescendingOrder("createdAt");
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if(e == null){
                    List<Pedido> pedidos = new ArrayList<Pedido>();
                    // Each ParseObject is turned into a Pedido in the order the server returned,
                    // keeping the newest-first sort.
                    for(int i = 0 ; i < objects.size() ; i++){
                        Pedido pedido = Pedido.getInstance(objects.get(i));
                        pedidos.add(pedido);
                    }
                    listener.onSuccess(pedidos);
                }else {
                    listener.onError();
                }
            }
        });
    }

    /**
     * Saves the cart's order synchronously and returns true only when every save succeeds and,
     * with a card, the payment endpoint answers 201. Without a card, ok stays true once all saves
     * succeed. Only ParseException is caught here; other exceptions reach the caller.
     */
    public boolean finalizarPedido(Carrinho carrinho, Cartao cartao) {
        boolean ok = true;
        final Pedido pedido = carrinho.getPedido();
        final Empresa empresa = Empresa.getInstance();

        ParseObject matrizObj = ParseObject.createWithoutData("Company", empresa.getObjectId());
        // Branch used for the order's company and for the free-text and composition children: the
        // cart's selected branch when there is one, otherwise the main company.
        ParseObject filialObj = ParseObject.createWithoutData("Company", carrinho.getEmpresaSelecionada()!=null?carrinho.getEmpresaSelecionada().getObjectId():empresa.getObjectId());
        ParseObject usuarioObj = ParseUser.createWithoutData("_User", Usuario.getInstance().getId());
        // Every new order starts with this fixed PedidoStatus pointer.
        ParseObject statusObj = ParseObject.createWithoutData("PedidoStatus", "gu7dFA18Pu");

        ParseObject pedidoObj = ParseObject.create("Pedido");
        pedidoObj.put("matriz", matrizObj);
        pedidoObj.put("user", usuarioObj);
        pedidoObj.put("status", statusObj);
        pedidoObj.put("OS", "Android");
        pedidoObj.put("active", true);

        if(pedido.getEnderecoEntrega() != null){
            ParseObject enderecoObj = ParseObject.createWithoutData("AddressUser", pedido.getEnderecoEntrega().getId());
            pedidoObj.put("enderecoEntrega", enderecoObj);
        }

        // The company field is written only when the order has a type. For example, a KONDELIVERY
        // order at a company with two branches gets the branch returned by
        // EmpresaDao.buscarEmpresaPorEndereco for its delivery address, while any other type gets
        // filialObj.
        if(pedido.getTipoPedido() != null){
            ParseObject tipoPedidoObj = ParseObject.createWithoutData("PedidoType", pedido.getTipoPedido().getId());
            pedidoObj.put("tipo", tipoPedidoObj);

            if (pedido.getTipoPedido().equals(TipoPedido.KONDELIVERY)
                    && empresa.getFiliais()!=null && empresa.getFiliais().size() > 0) {
                ParseObject empresaSelecionadaObj = ParseObject.createWithoutData("Company", EmpresaDao.getInstance().buscarEmpresaPorEndereco(pedido.getEnderecoEntrega()).getObjectId());
                pedidoObj.put("company", empresaSelecionadaObj);
            }else{
                pedidoObj.put("company", filialObj);
            }
        }

        pedidoObj.put("total", pedido.getTotal());
        if(pedido.getTipoFormaPagamento() != null){
            ParseObject tipoFormaPagamentoObj = ParseObject.createWithoutData("PedidoFormaPagamentoTipo", pedido.getTipoFormaPagamento().getId());
            pedidoObj.put("formaPagamentoTipo", tipoFormaPagamentoObj);
        }
        if(pedido.getFormaPagamento() != null){
            ParseObject formaPagamentoObj = ParseObject.createWithoutData("FormaPagamento", pedido.getFormaPagamento().getId());
            pedidoObj.put("formaPagamento", formaPagamentoObj);
        }
        // Zero means no value: change and delivery fee are stored only when non-zero, so an order
        // with a zero fee has no vlTxEntrega field.
        if(pedido.getTrocoPara() != 0)
            pedidoObj.put("trocopara", pedido.getTrocoPara());
        if(pedido.getValorEntrega() != 0)
            pedidoObj.put("vlTxEntrega", pedido.getValorEntrega());

        try {
            // The header is saved first because every PedidoItem points back to it and the payment
            // record needs it too.
            pedidoObj.save();
            // The caller's Pedido gets the new id right away, so it keeps that id even if a later
            // step fails.
            pedido.setId(pedidoObj.getObjectId());

            // An order with no items saves only the header and, when a card is given, the payment.
            if (pedido.getItensPedidos() != null && pedido.getItensPedidos().size() > 0){
                List<ItemPedido> itens = pedido.getItensPedidos();
                for (int i = 0; i < itens.size(); i++){
                    final ItemPedido itemPedido = itens.get(i);

                    // One purchase event is logged per unit at the unit price, so an item with
                    // quantity 3 logs three events. The currency code comes from the moeda string
                    // resource. The events are logged before the item itself is saved.
                    for (int l = 0 ; l < itemPedido.getQuantidade() ; l++){
                        Answers.getInstance().logPurchase(new PurchaseEvent()
                                .putItemPrice(BigDecimal.valueOf(itemPedido.getValorUnitario()))
                                .putCurrency(Currency.getInstance(JustRestaurant.getAppContext().getString(R.string.moeda)))
                                .putItemName(itemPedido.getProduto().getDescricao())
                                .putItemType(itemPedido.getProduto().getCategoria().getDescricao())
                                .putItemId(itemPedido.getProduto().getId())
                                .putSuccess(true));

                    }

                    ParseObject itemPedidoObj = ParseObject.create("PedidoItem");

                    // Extras are stored only as Product pointers built from their ids.
                    if(itemPedido.getAdicionais()!= null && itemPedido.getAdicionais().size() > 0){
                        List<ParseObject> adicionais = new ArrayList<ParseObject>();
                        for (int j = 0; j < itemPedido.getAdicionais().size(); j++){
                            ParseObject adicionalObj = ParseObject.createWithoutData("Product", itemPedido.getAdicionais().get(j).getId());
                            adicionais.add(adicionalObj);
                        }
                        itemPedidoObj.put("adicionais", adicionais);
                    }

                    if (itemPedido.getItensFree() != null && itemPedido.getItensFree().size() > 0){
                        List<PedidoItemFreeText> itemFreeTexts = itemPedido.getItensFree();
                        List<ParseObject> pedidoItensFreeTexts = new ArrayList<ParseObject>();
                        for (int j = 0; j < itemFreeTexts.size(); j++){
                            // Each free-text choice becomes a new PedidoItemFreeText that holds
                            // its CategoryFreeText and, when picks exist, the chosen FreeTextItem
                            // pointers in lstPicks.
                            ParseObject pedidoItemFree = ParseObject.create("PedidoItemFreeText");
                            // These children always use filialObj, even when the header's company
                            // was chosen from the delivery address.
                            pedidoItemFree.put("company", filialObj);
                            ParseObject categoryFreeText = ParseObject.createWithoutData("CategoryFreeText", itemFreeTexts.get(j).getCategoriaFreeText().getId());
                            pedidoItemFree.put("categoryFreeText", categoryFreeText);
                            if(itemFreeTexts.get(j).getItens() != null){
                                List<ItemFreeText> itemFreeTextList = itemFreeTexts.get(j).getItens();
                                List<ParseObject> freeTextItens = new ArrayList<ParseObject>();
                                for(int k = 0 ; k < itemFreeTextList.size() ; k++){
                                    ParseObject freeTextItem = ParseObject.createWithoutData("FreeTextItem", itemFreeTextList.get(k).getId());
                                    freeTextItens.add(freeTextItem);
                                }
                                pedidoItemFree.put("lstPicks", freeTextItens);
                            }

                            pedidoItensFreeTexts.add(pedidoItemFree);
                        }
                        // Free-text and composition children are saved one by one before the item
                        // that references them. If one save throws, the earlier children and items
                        // stay stored, the order is switched off and the method returns false.
                        if(pedidoItensFreeTexts.size() > 0){
                            for (int j = 0; j < pedidoItensFreeTexts.size(); j++){
                                pedidoItensFreeTexts.get(j).save();
                            }
                            itemPedidoObj.put("freeText", pedidoItensFreeTexts);
                        }
                    }

                    // An empty or null note leaves the obs field unset.
                    if(itemPedido.getObservacao() != null && !itemPedido.getObservacao().equals(""))
                        itemPedidoObj.put("obs", itemPedido.getObservacao());

                    // Back pointer from the item to the header saved above; the header does not
                    // receive a list of its items here.
                    itemPedidoObj.put("pedido", pedidoObj);

                    if(itemPedido.getProduto() != null){
                        ParseObject produtoObj = ParseObject.createWithoutData("Product", itemPedido.getProduto().getId());
                        itemPedidoObj.put("produto", produtoObj);
                    }

                    // qtd, vlTotal and vlUnitario are copied from the cart item as they are,
                    // without being recomputed.
                    itemPedidoObj.put("qtd", itemPedido.getQuantidade());
                    itemPedidoObj.put("vlTotal", itemPedido.getValorTotal());

                    if (itemPedido.getComposicoes() != null && itemPedido.getComposicoes().size() > 0){
                        List<PedidoItemComposicao> composicoes = itemPedido.getComposicoes();
                        List<ParseObject> composicoesObjs = new ArrayList<ParseObject>();
                        for (int j = 0; j < itemPedido.getComposicoes().size(); j++){
                            // Each composition becomes a PedidoItemComposition with its
                            // ConfigAdicionais pointer and, when products were picked, those
                            // Product pointers in lstPicks.
                            ParseObject pedidoItemComposicao = ParseObject.create("PedidoItemComposition");
                            pedidoItemComposicao.put("company", filialObj);
                            ParseObject configObj = ParseObject.createWithoutData("ConfigAdicionais", composicoes.get(j).getConfigComplemento().getId());
                            pedidoItemComposicao.put("configComplemento", configObj);
                            if (itemPedido.getComposicoes().get(j).getProdutos() != null){
                                List<ParseObject> produtosObj = new ArrayList<ParseObject>();
                                for (int k = 0; k < composicoes.get(j).getProdutos().size(); k++){
                                    ParseObject produtoObj = ParseObject.createWithoutData("Product", composicoes.get(j).getProdutos().get(k).getId());
                                    produtosObj.add(produtoObj);
                                }
                                pedidoItemComposicao.put("lstPicks", produtosObj);
                            }
                            composicoesObjs.add(pedidoItemComposicao);
                        }

                        if (composicoesObjs.size() > 0){
                            for (int j = 0; j < composicoesObjs.size(); j++){
                                composicoesObjs.get(j).save();
                            }
                            itemPedidoObj.put("composition", composicoesObjs);
                        }
                    }

                    if(itemPedido.getVariacaoProduto() != null){
                        ParseObject productVariationObj = ParseObject.createWithoutData("ProductVariation", itemPedido.getVariacaoProduto().getId());
                        itemPedidoObj.put("productVariation", productVariationObj);
                    }

                    if(itemPedido.getVariacaoItem() != null){
                        ParseObject variacaoItemObj = ParseObject.createWithoutData("VariationPriceItem", itemPedido.getVariacaoItem().getId());
                        itemPedidoObj.put("variationPriceItem", variacaoItemObj);
                    }

                    if(itemPedido.getSabores()!=null && itemPedido.getSabores().size() > 0){
                        List<ParseObject> sabores = new ArrayList<ParseObject>();

                        for(int j = 0 ; j < itemPedido.getSabores().size() ; j++){
                            ParseObject saborObj = ParseObject.createWithoutData("Product", itemPedido.getSabores().get(j).getId());
                            sabores.add(saborObj);
                        }

                        // Stored under Flavors with a capital F, the same key the queries above
                        // include as pedidoItens.Flavors.
                        itemPedidoObj.put("Flavors", sabores);
                    }

                    itemPedidoObj.put("vlUnitario", itemPedido.getValorUnitario());
                    itemPedidoObj.put("active", true);

                    // A throw here stops the loop, so items after this one are not saved.
                    itemPedidoObj.save();
                }

            }

            // Payment runs only after the header and all items are saved. The payment record uses
            // the main company, not the branch, and always stores one installment as the string
            // "1".
            if(cartao != null){
                ParseObject cartaoObj = ParseObject.createWithoutData("CreditCards", cartao.getId());
                ParseObject pagamentoOnlineObj = ParseObject.create("PagamentoOnline");
                pagamentoOnlineObj.put("company", matrizObj);
                pagamentoOnlineObj.put("creditCard", cartaoObj);
                pagamentoOnlineObj.put("parcelas", "1");
                pagamentoOnlineObj.put("payment_method_id", cartao.getPaymentId());
                pagamentoOnlineObj.put("pedido", pedidoObj);
                pagamentoOnlineObj.put("user", usuarioObj);
                try {
                    pagamentoOnlineObj.save();
                    // The local order switches to credit before the endpoint answers.
                    pedido.setFormaPagamento(FormaPagamento.CREDITO);
                    HashMap<String, String> params = new HashMap<>();
                    // The endpoint receives only the id of the saved PagamentoOnline record, not
                    // the card data.
                    params.put("pedidoOnlineId", pagamentoOnlineObj.getObjectId());
                    RestCaller.RestResponse response = RestCaller.getInstance().post(urlPagamento,params);
                    // Only HTTP 201 counts as an accepted payment. Any other code returns false
                    // and switches the order off, as a failed save of the payment does.
                    if(response.getResponseCode() == 201){
                        ok = true;
                    }else{
                        ok = false;
                        pedidoObj.put("active", false);
                        pedidoObj.save();
                    }
                }catch (ParseException e){
                    ok = false;
                    pedidoObj.put("active", false);
                    pedidoObj.save();
                }

            }
        } catch (ParseException e) {
            // Reached when the header, a child, an item or the deactivation after a payment
            // failure throws.
            e.printStackTrace();
            ok = false;
            // A header already saved active is switched off, so the incomplete order is not shown.
            if (pedidoObj.getObjectId() != null) {
                pedidoObj.put("active", false);
                // This save runs in the background, so the method returns false without waiting
                // for it.
                pedidoObj.saveInBackground();
            }
        }

        return ok;
    }
}
