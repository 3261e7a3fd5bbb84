/*
 * Runs the checkout screen that pays either an open comanda or the cart's pedido by credit card
 * through Mercado Pago. onCreate binds the views, builds the MercadoPago client from the Empresa
 * public key, loads saved cards, and shows the comanda or cart summary depending on whether the
 * shared Comanda has an id. A new card goes through the payment-method picker, validateForm and
 * createTokenAsync, which saves the card and selects it. A saved card instead needs its security
 * code re-entered so recreateToken can issue a fresh token. finalizarCompra first checks that the
 * company is open for the order type, then FinalizarCompraTask closes the order off the main
 * thread and opens the confirmation screen.
 */
package br.com.calmenia.calmenia;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.calmenia.calmenia.adapters.CartoesAdapter;
import br.com.calmenia.calmenia.base.BaseActivity;
import br.com.calmenia.calmenia.beans.Carrinho;
import br.com.calmenia.calmenia.beans.Cartao;
import br.com.calmenia.calmenia.beans.Comanda;
import br.com.calmenia.calmenia.beans.Empresa;
import br.com.calmenia.calmenia.beans.FormaPagamento;
import br.com.calmenia.calmenia.dao.CartaoDao;
import br.com.calmenia.calmenia.dao.ComandaDao;
import br.com.calmenia.calmenia.dao.EmpresaDao;
import br.com.calmenia.calmenia.dao.PedidoDao;
import br.com.calmenia.calmenia.enums.TipoPedido;
import br.com.calmenia.calmenia.listeners.DaoListener;
import br.com.calmenia.calmenia.listeners.RecyclerItemClickListener;
import br.com.calmenia.calmenia.rest.RestCaller;
import br.com.calmenia.calmenia.utils.Mask;

import com.mercadopago.adapters.ErrorHandlingCallAdapter;
import com.mercadopago.adapters.IdentificationTypesAdapter;
import com.mercadopago.core.MercadoPago;
import com.mercadopago.decorations.DividerItemDecoration;
import com.mercadopago.model.ApiException;
import com.mercadopago.model.Card;
import com.mercadopago.model.CardToken;
import com.mercadopago.model.IdentificationType;
import com.mercadopago.model.PaymentMethod;
import com.mercadopago.model.SavedCardToken;
import com.mercadopago.model.Token;
import com.mercadopago.util.ApiUtil;
import com.mercadopago.util.JsonUtil;
import com.mercadopago.util.LayoutUtil;
import com.mercadopago.util.MercadoPagoUtil;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class PagamentoActivity extends BaseActivity{

    private CoordinatorLayout coordinator;
    private LinearLayout carrinhoHolder, comandaholder;
    private TextView totalCarrinho, totalPedido, infoTotalItens, taxaEntrega, infoTaxaEntrega, valorTotal,
                     totalComanda,  totalTaxaServico, totalItensComanda;
    private Button finalizar, adicionarCartao, bandeira, finalizarComanda;
    private LinearLayout holderCartoes, holderadicionar;
    private TextView adicionar;
    private RecyclerView recyclerCartoes;
    private List<Cartao> cartoes;
    /**
     * Card that payment will use. It is set by tapping a list row or by adding a new card, cleared
     * when that same card is deleted, and checked for null before checkout.
     */
    private Cartao cartaoSelecionado;
    private Carrinho carrinho;
    /**
     * Whether comanda has an id decides the mode in onCreate, finalizarCompra and
     * FinalizarCompraTask alike.
     */
    private Comanda comanda;
/*mercado pago*/
    private LinearLayout tipoIdentificacaoHolder;
    private Spinner tiposIdentificacao;
    /**
     * New-card form fields; adicionarCartao reads them into a CardToken and createTokenAsync
     * clears them once the card is saved.
     */
    private EditText codigoSeguranca, validade, nomeTitular, numeroCartao, identificacao;
    private MercadoPago mercadoPago;
    /**
     * Payment method returned by SelecionarCartaoActivity. Card number and security code
     * validation and the new-card save depend on it, and it is reset to null after a card is
     * saved.
     */
    private PaymentMethod bandeiraSelecionado;
    private Empresa empresa;
    /**
     * Only initialized here and nothing in this class changes it, so validateForm checks the
     * security code of every new card.
     */
    private boolean mRequireSecurityCode = true;
    /**
     * Request codes that let onActivityResult tell the card-brand picker result apart from the
     * order-confirmation result.
     */
    private final int SELECIONAR_CARTAO = 19, CONCLUIDO = 18;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pagamento);

        // The three shared instances are read first because the public key and the comanda-or-cart
        // choice below depend on them.
        comanda = Comanda.getInstance();
        carrinho = Carrinho.getInstance();
        empresa = Empresa.getInstance();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
/*comanda*/
        totalComanda = (TextView) findViewById(R.id.totalcomanda);
        totalTaxaServico = (TextView) findViewById(R.id.taxaservico);
        totalItensComanda = (TextView) findViewById(R.id.totalitenscomanda);
        valorTotal = (TextView) findViewById(R.id.valortotal);
        finalizarComanda = (Button) findViewById(R.id.finalizarcomanda);
        finalizarComanda.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finalizarCompra();
            }
        });
/*fim comanda*/
        carrinhoHolder = (LinearLayout) findViewById(R.id.carrinhoholder);
        comandaholder = (LinearLayout) findViewById(R.id.comandaholder);
        infoTaxaEntrega = (TextView) findViewById(R.id.infotaxaentrega);
        infoTotalItens = (TextView) findViewById(R.id.totalitens);
        taxaEntrega = (TextView) findViewById(R.id.taxaentrega);
        totalPedido = (TextView) findViewById(R.id.totalpedido);
        totalCarrinho = (TextView) findViewById(R.id.totalcarrinho);

        finalizar = (Button) findViewById(R.id.finalizar);
        finalizar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finalizarCompra();
            }
        });

        holderCartoes = (LinearLayout) findViewById(R.id.holdercartoes);
        recyclerCartoes = (RecyclerView) findViewById(R.id.recyclerCartoes);
        holderadicionar = (LinearLayout) findViewById(R.id.holderadicionar);
        adicionar = (TextView) findViewById(R.id.adicionar);
        coordinator = (CoordinatorLayout) findViewById(R.id.coordinator);
        adicionarCartao = (Button) findViewById(R.id.adicionarcartao);
        nomeTitular = (EditText) findViewById(R.id.titularcartao);
        numeroCartao = (EditText) findViewById(R.id.numerocartao);
        codigoSeguranca = (EditText) findViewById(R.id.codigoseguranca);
        validade = (EditText) findViewById(R.id.datavalidade);
        bandeira = (Button) findViewById(R.id.bandeira);
        bandeira.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(PagamentoActivity.this, SelecionarCartaoActivity.class);
                startActivityForResult(i, SELECIONAR_CARTAO);

            }
        });

        tipoIdentificacaoHolder = (LinearLayout) findViewById(R.id.tipoidentificacaoholder);
        tiposIdentificacao = (Spinner) findViewById(R.id.tipoidentificacao);
        identificacao = (EditText) findViewById(R.id.numeroidentificacao);

        // The masks insert separators while typing, so adicionarCartao strips the card number with
        // Mask.unmask and expects validade as five characters such as 07/29.
        numeroCartao.addTextChangedListener(Mask.insert("####-####-####-####" , numeroCartao));
        validade.addTextChangedListener(Mask.insert("##/##" , validade));

        // Toggles the new-card form. Identification types are fetched each time it opens, which
        // fills the spinner that validateForm and getIdentificationType read.
        adicionar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(holderadicionar.getVisibility() == View.GONE){
                    holderadicionar.setVisibility(View.VISIBLE);

                    getIdentificationTypesAsync();
                    setIdentificationNumberKeyboardBehavior();
                }else {
                    holderadicionar.setVisibility(View.GONE);
                }
            }
        });
        adicionarCartao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adicionarCartao();
            }
        });
        // Built before any card is loaded or added; createTokenAsync, recreateToken and
        // getIdentificationTypesAsync all send their requests through this client.
        mercadoPago = new MercadoPago.Builder()
                .setContext(this)
                .setPublicKey(empresa.getMercadoPagoPublicKey())
                .build();

        buscarCartoesDeCredito();

        // A comanda with an id means paying a table tab, otherwise the cart's pedido is paid; only
        // the matching summary panel is shown.
        if(comanda.getId() != null){
            updateComanda();

            comandaholder.setVisibility(View.VISIBLE);
            carrinhoHolder.setVisibility(View.GONE);
        }else {
            updateCarrinho();

            comandaholder.setVisibility(View.GONE);
            carrinhoHolder.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Sums items and totals over all pedidos of the comanda, and service fees only when
     * isPagarTaxa is set. Example: pedidos of 30 and 20 with fees 3 and 2 show 50, fee 5 and grand
     * total 55; without isPagarTaxa the fee stays 0 and the grand total is 50.
     */
    private void updateComanda(){
        NumberFormat format = NumberFormat.getCurrencyInstance();
        double valorTaxaServico = 0;
        double valorTotalAux = 0;
        int totalItensAux = 0;
        for (int i = 0; i < comanda.getPedidos().size(); i++){
            totalItensAux+=comanda.getPedidos().get(i).getTotalitens();
            if(comanda.isPagarTaxa()) {
                valorTaxaServico += comanda.getPedidos().get(i).getValorTaxaServico();
            }
            valorTotalAux += comanda.getPedidos().get(i).getTotal();
        }
        totalItensComanda.setText("Total " + totalItensAux + " itens: ");
        totalTaxaServico.setText(format.format(valorTaxaServico));
        totalComanda.setText(format.format(valorTotalAux));
        valorTotal.setText(format.format(valorTaxaServico + valorTotalAux));
    }
    /**
     * The order total adds the delivery value for every order type, while the delivery fee row is
     * visible only for KONDELIVERY. Example: total 40 with delivery 5 displays 45.
     */
    private void updateCarrinho(){
        NumberFormat format = NumberFormat.getCurrencyInstance();
        infoTotalItens.setText("Total " + carrinho.getPedido().getTotalitens() + " itens: ");
        totalCarrinho.setText(format.format(carrinho.getPedido().getTotal()));
        totalPedido.setText(format.format(carrinho.getPedido().getTotal() + carrinho.getPedido().getValorEntrega()));
        if(carrinho.getPedido().getTipoPedido() == TipoPedido.KONDELIVERY){
            infoTaxaEntrega.setVisibility(View.VISIBLE);
            taxaEntrega.setVisibility(View.VISIBLE);
            taxaEntrega.setText(format.format(carrinho.getPedido().getValorEntrega()));
        }else {
            infoTaxaEntrega.setVisibility(View.GONE);
            taxaEntrega.setVisibility(View.GONE);
        }
    }
    private void finalizarCompra(){
        // Non-cancelable so the user cannot act while the open check runs; both callbacks dismiss
        // it.
        final ProgressDialog p = new ProgressDialog(this);
        p.setMessage(getString(R.string.aguarde));
        p.setCancelable(false);
        p.show();

        TipoPedido tipoPedido;
        // The payment form is set to CREDITO and persisted before the open check, so the update
        // happens even when the company turns out to be closed.
        if(comanda.getId() != null){
            comanda.setFormaPagamento(FormaPagamento.CREDITO);
            comanda.update();

            // Comanda payments are checked against KONSITE; cart payments use the pedido's own
            // type.
            tipoPedido = TipoPedido.KONSITE;
        }else {
            tipoPedido = carrinho.getPedido().getTipoPedido();

            carrinho.getPedido().setFormaPagamento(FormaPagamento.CREDITO);
            carrinho.update();
        }
        // An error from the open check is handled the same as closed.
        EmpresaDao.getInstance().isEmpresaOpen(tipoPedido, new DaoListener() {
            @Override
            public void onSuccess(Object object) {
                p.dismiss();
                // When open, a card added in this session (isNovo) already carries a token and is
                // charged directly, while a saved card first needs its security code so a new
                // token can be created.
                boolean aberto = (Boolean) object;
                if(aberto){
                    if(cartaoSelecionado != null){
                        if(cartaoSelecionado.isNovo()){
                            new FinalizarCompraTask().execute(cartaoSelecionado);
                        }else {
                            securityCodeDialog();
                        }
                    }else {
                        Snackbar.make(coordinator, "Você deve selecionar um cartão de crédito.", Snackbar.LENGTH_LONG).show();
                    }
                }else {
                    estabelecimentoFechado();
                }
            }

            @Override
            public void onError() {
                p.dismiss();
                estabelecimentoFechado();
            }
        });

    }
    private void estabelecimentoFechado(){
        AlertDialog.Builder builder = new AlertDialog.Builder(PagamentoActivity.this);
        builder.setMessage("Desculpe, mas o estabelecimento se encontra fechado para esse tipo de pedido!");
        builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }
    /**
     * Collects the security code of a saved card and hands it to recreateToken; cancelling just
     * closes the dialog without paying.
     */
    private void securityCodeDialog(){
        AlertDialog.Builder alert = new AlertDialog.Builder(PagamentoActivity.this);
        final View aux =  View.inflate(PagamentoActivity.this, R.layout.edit_dialog, null);
        final EditText edittext = (EditText) aux.findViewById(R.id.edit);
        // Hidden digits, three or four of them depending on the card.
        edittext.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        int maxLength = 4;
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(maxLength);
        edittext.setFilters(FilterArray);
        alert.setMessage("Digite os digitos de segurança");
        alert.setTitle("Segurança");
        alert.setView(aux);

        alert.setPositiveButton("Confirmar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Three or four digits are accepted; the length filter above caps input at four,
                // so shorter input is the only rejected case.
                if(edittext.getText().toString().length() >= 3){
                    recreateToken(cartaoSelecionado.getCartaoMP(), edittext.getText().toString());
                }else {
                    Snackbar.make(coordinator, "Por gentileza digite o código de segurança corretamente.", Snackbar.LENGTH_LONG).show();
                }
            }
        });
        alert.setNegativeButton("Cancelar",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
               dialog.dismiss();
            }
        });
        alert.show();
    }
    /**
     * Loads the user's saved cards. The list panel is shown and the adapter built only when at
     * least one card comes back; an error just closes the progress dialog.
     */
    private void buscarCartoesDeCredito(){
        final ProgressDialog p = new ProgressDialog(this);
        p.setMessage(getString(R.string.aguarde));
        p.setCancelable(false);
        p.show();
        CartaoDao.getInstance().buscarCartoesDeCredito(this, new DaoListener() {
            @Override
            public void onSuccess(Object object) {
                // May be null or empty; cartoes then stays without an adapter until
                // createTokenAsync builds one for the first added card.
                cartoes = (List<Cartao>) object;
                if(cartoes != null && cartoes.size() > 0){
                    montaAdapterRecycler();
                    holderCartoes.setVisibility(View.VISIBLE);
                }
                p.dismiss();
            }

            @Override
            public void onError() {
                p.dismiss();
            }
        });
    }
    /**
     * Sets up the card list over the current cartoes list. It runs after loading and again from
     * createTokenAsync when the first card is added to an empty list.
     */
    private void montaAdapterRecycler(){
        holderCartoes.setVisibility(View.VISIBLE);
        recyclerCartoes.addItemDecoration(
                new DividerItemDecoration(this, DividerItemDecoration.VERTICAL_LIST));
        recyclerCartoes.setLayoutManager(new LinearLayoutManager(this));
        // A long press on a row opens the delete confirmation for that position.
        recyclerCartoes.setAdapter(new CartoesAdapter(this, cartoes, new CartoesAdapter.CartaoListener() {
            @Override
            public void onLongClickListener(int position) {
                deletarCartaoDialog(position);
            }
        }));
        recyclerCartoes.addOnItemTouchListener(
                new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override public void onItemClick(View view, int position) {

                        // Only one card stays selected: all flags are cleared before the tapped
                        // one is set, and cartaoSelecionado holds that same object so deletion can
                        // compare by reference.
                        for (int i = 0; i < cartoes.size(); i++) {
                            cartoes.get(i).setSelecionado(false);
                        }
                        cartoes.get(position).setSelecionado(true);
                        cartaoSelecionado = cartoes.get(position);

                        recyclerCartoes.getAdapter().notifyDataSetChanged();
                    }

                }));
    }
    /**
     * Asks before removing the card at position. The index captured when the dialog opens is used
     * both for the server call and the local removal.
     */
    private void deletarCartaoDialog(final int position){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Você deseja remover este cartão?");
        builder.setNegativeButton("Não", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final ProgressDialog p = new ProgressDialog(PagamentoActivity.this);
                p.setMessage(getString(R.string.aguarde));
                p.setCancelable(false);
                p.show();
                CartaoDao.getInstance().removerCartao(cartoes.get(position), new DaoListener() {
                    @Override
                    public void onSuccess(Object object) {
                        p.dismiss();
                        // remove returns the removed card, so the selection is dropped only when
                        // the deleted card was the selected one.
                        if(cartoes.remove(position) == cartaoSelecionado){
                            cartaoSelecionado = null;
                        }
                        recyclerCartoes.getAdapter().notifyDataSetChanged();
                        // With the last card gone the list panel is hidden, matching the state
                        // after loading found no cards.
                        if(cartoes.size() == 0){
                            holderCartoes.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onError() {
                        Snackbar.make(coordinator, "Não foi possível remover seu cartão, tente novamente mais tarde!", Snackbar.LENGTH_LONG).show();
                        p.dismiss();
                    }
                });
            }
        });
        builder.show();
    }
    /**
     * Any menu item, including the toolbar up arrow, closes this screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // SELECIONAR_CARTAO delivers the chosen payment method as JSON in the paymentMethod extra;
        // CONCLUIDO with RESULT_OK passes success back to the caller and closes checkout.
        if (requestCode == SELECIONAR_CARTAO) {
            if (resultCode == RESULT_OK) {
                bandeiraSelecionado = JsonUtil.getInstance().fromJson(data.getStringExtra("paymentMethod"), PaymentMethod.class);

                // The button shows the chosen method's name and icon, replacing the Selecione
                // label that createTokenAsync restores after a save.
                bandeira.setText(bandeiraSelecionado.getName());
                bandeira.setCompoundDrawablesWithIntrinsicBounds(MercadoPagoUtil.getPaymentMethodIcon(this, bandeiraSelecionado.getId()), 0 , 0, 0);
            }
        }else if(requestCode == CONCLUIDO){
            if(resultCode == RESULT_OK){
                setResult(RESULT_OK);
                finish();
            }
        }
    }
    /*mercadopago*/
    public void adicionarCartao(){
        // Builds a CardToken from the form and requests a token only when validateForm passes. The
        // expiry must be exactly five characters; for 07/29 the split gives month 7 and year 29.
        LayoutUtil.hideKeyboard(PagamentoActivity.this);
        if(validade.getText().toString().length() == 5){
            String[] dates = validade.getText().toString().split("/");
            // Identification type id and number become null when no type is selected or the field
            // is empty.
            final CardToken cardToken = new CardToken(Mask.unmask(numeroCartao.getText().toString()), Integer.parseInt(dates[0]), Integer.parseInt(dates[1]),  codigoSeguranca.getText().toString(),
                    nomeTitular.getText().toString(), getIdentificationTypeId(getIdentificationType()), getIdentificationNumber());
            if(validateForm(cardToken)){
                createTokenAsync(cardToken);
            }
        }else {
            Snackbar.make(coordinator, "Por gentileza digite a data de vailidade do cartão.", Snackbar.LENGTH_LONG).show();
        }
    }
    /**
     * Creates a new token for a saved card from its id and the entered security code, stores the
     * token id on cartaoSelecionado, saves the card through CartaoDao and only after that save
     * succeeds runs FinalizarCompraTask.
     */
    private void recreateToken(Card card, String securityCodeEdit){

        final SavedCardToken token = new SavedCardToken(card.getId(), securityCodeEdit);
        // validateSecurityCode throws when the code does not fit the card; any exception raised
        // inside this block shows the invalid-code message and sends no token request.
        try {
            token.validateSecurityCode(PagamentoActivity.this, card);

            final ProgressDialog p = new ProgressDialog(PagamentoActivity.this);
            p.setMessage(getString(R.string.aguarde));
            p.setCancelable(false);
            p.show();
            final ErrorHandlingCallAdapter.MyCall<Token> call = mercadoPago.createToken(token);
            call.enqueue(new ErrorHandlingCallAdapter.MyCallback<Token>() {
                @Override
                public void success(retrofit2.Response<Token> response) {
                    if (response.body() != null) {
                        cartaoSelecionado.setToken(response.body().getId());
                        CartaoDao.getInstance().atualizarCartaoDeCredito(cartaoSelecionado,  new DaoListener() {
                            @Override
                            public void onSuccess(Object object) {
                                p.dismiss();
                               new FinalizarCompraTask().execute(cartaoSelecionado);
                            }

                            @Override
                            public void onError() {
                                Snackbar.make(coordinator, "Erro ao gerar pagamento, tente novamente mais tarde.", Snackbar.LENGTH_LONG).show();
                                p.dismiss();
                            }
                        });
                    }
                }
                @Override
                public void failure(ApiException apiException) {
                    Snackbar.make(coordinator, "Erro ao gerar pagamento, tente novamente mais tarde.", Snackbar.LENGTH_LONG).show();
                    p.dismiss();
                }
            });
        } catch (Exception e) {
           Snackbar.make(coordinator, "Código de segurança inválido.", Snackbar.LENGTH_LONG).show();
        }
    }
    /**
     * Asks Mercado Pago for a token for the new card, then saves payment method, card data and
     * token through CartaoDao. The DAO result is either a Cartao or a RestResponse whose message
     * is shown.
     */
    private void createTokenAsync(final CardToken cardToken) {
        final ProgressDialog p = new ProgressDialog(PagamentoActivity.this);
        p.setMessage(getString(R.string.aguarde));
        p.setCancelable(false);
        p.show();
        final ErrorHandlingCallAdapter.MyCall<Token> call = mercadoPago.createToken(cardToken);
        call.enqueue(new ErrorHandlingCallAdapter.MyCallback<Token>() {
            @Override
            public void success(retrofit2.Response<Token> response) {
                CartaoDao.getInstance().adicionarCartaoDeCredito(bandeiraSelecionado, cardToken, response.body(), new DaoListener() {
                    @Override
                    public void onSuccess(Object object) {
                        holderadicionar.setVisibility(View.GONE);
                        // On a saved Cartao the form is reset and the card is appended as new and
                        // selected, which lets finalizarCompra charge it without the security-code
                        // dialog.
                        if(object.getClass().getName().equals(Cartao.class.getName())){

                            bandeiraSelecionado = null;
                            bandeira.setText("Selecione");
                            numeroCartao.setText("");
                            nomeTitular.setText("");
                            identificacao.setText("");
                            codigoSeguranca.setText("");
                            validade.setText("");
                            cartaoSelecionado = (Cartao) object;
                            if(cartoes != null && cartoes.size() != 0){
                                for (int i = 0; i < cartoes.size(); i++) {
                                    cartoes.get(i).setSelecionado(false);
                                }
                                cartaoSelecionado.setNovo(true);
                                cartaoSelecionado.setSelecionado(true);
                                cartoes.add(cartaoSelecionado);
                                recyclerCartoes.getAdapter().notifyDataSetChanged();
                            }else {
                                holderCartoes.setVisibility(View.VISIBLE);
                                cartoes = new ArrayList<>();
                                cartaoSelecionado.setNovo(true);
                                cartaoSelecionado.setSelecionado(true);
                                cartoes.add(cartaoSelecionado);
                                montaAdapterRecycler();
                            }
                        }else {
                            // Any non-Cartao result is cast to RestResponse and its message shown;
                            // the form keeps its values so the user can correct them.
                            RestCaller.RestResponse restResponse = (RestCaller.RestResponse) object;
                            Snackbar.make(coordinator, restResponse.getMessage(), Snackbar.LENGTH_LONG).show();
                        }
                        p.dismiss();
                    }

                    @Override
                    public void onError() {
                        Snackbar.make(coordinator, "Não foi possivel criar cartão de crédito, tente novamente mais tarde.", Snackbar.LENGTH_LONG).show();
                        p.dismiss();
                    }
                });
            }

            @Override
            public void failure(ApiException apiException) {
                Snackbar.make(coordinator, "Não foi possivel criar cartão de crédito, tente novamente mais tarde.", Snackbar.LENGTH_LONG).show();
                p.dismiss();
            }
        });
    }

    /**
     * Runs every check even after one fails so each bad field shows its error, while focusSet
     * sends focus to the first failing field in the order number, security code, expiry, holder
     * name, identification. Returns true only when all checks pass.
     */
    protected boolean validateForm(CardToken cardToken){

        boolean result = true;
        boolean focusSet = false;
        try {
            validateCardNumber(cardToken);
            numeroCartao.setError(null);
        } catch (Exception ex) {
            numeroCartao.setError(ex.getMessage());
            numeroCartao.requestFocus();
            result = false;
            focusSet = true;
        }

        if (mRequireSecurityCode) {
            try {
                validateSecurityCode(cardToken);
                codigoSeguranca.setError(null);
            } catch (Exception ex) {
                codigoSeguranca.setError(ex.getMessage());
                if (!focusSet) {
                    codigoSeguranca.requestFocus();
                    focusSet = true;
                }
                result = false;
            }
        }
        if (!cardToken.validateExpiryDate()) {
            validade.setVisibility(View.VISIBLE);
            validade.setError(getString(R.string.mpsdk_invalid_field));
            if (!focusSet) {
                validade.requestFocus();
                focusSet = true;
            }
            result = false;
        } else {
            validade.setError(null);
        }

        if (!cardToken.validateCardholderName()) {
            nomeTitular.setError(getString(R.string.mpsdk_invalid_field));
            if (!focusSet) {
                nomeTitular.requestFocus();
                focusSet = true;
            }
            result = false;
        } else {
            nomeTitular.setError(null);
        }

        // The identification number is checked only when the spinner has a selected type, which
        // needs getIdentificationTypesAsync to have filled it.
        if (getIdentificationType() != null) {
            if (!cardToken.validateIdentificationNumber(getIdentificationType())) {
                identificacao.setError(getString(R.string.mpsdk_invalid_field));
                if (!focusSet) {
                    identificacao.requestFocus();
                }
                result = false;
            } else {
                identificacao.setError(null);
            }
        }
        return result;
    }

    /**
     * Validates against bandeiraSelecionado; the thrown exception's message becomes the field
     * error in validateForm.
     */
    protected void validateCardNumber(CardToken cardToken) throws Exception {
        cardToken.validateCardNumber(PagamentoActivity.this, bandeiraSelecionado);
    }
    protected void validateSecurityCode(CardToken cardToken) throws Exception {
        cardToken.validateSecurityCode(PagamentoActivity.this, bandeiraSelecionado);
    }

    /**
     * Fetches identification types for the spinner. A 404 hides the identification fields, and any
     * other failure is passed to ApiUtil.finishWithApiException.
     */
    protected  void getIdentificationTypesAsync() {

        final ProgressDialog p = new ProgressDialog(PagamentoActivity.this);
        p.setMessage(getString(R.string.aguarde));
        p.setCancelable(false);
        p.show();
        ErrorHandlingCallAdapter.MyCall<List<IdentificationType>> call = mercadoPago.getIdentificationTypes();
        call.enqueue(new ErrorHandlingCallAdapter.MyCallback<List<IdentificationType>>() {
            @Override
            public void success(retrofit2.Response<List<IdentificationType>> response) {

                tipoIdentificacaoHolder.setVisibility(View.VISIBLE);
                tiposIdentificacao.setAdapter(new IdentificationTypesAdapter(PagamentoActivity.this, response.body()));
                // Selecting the first entry gives getIdentificationType a value right away, so
                // validateForm checks the number without the user touching the spinner.
                tiposIdentificacao.setSelection(0);
                p.dismiss();
            }

            @Override
            public void failure(ApiException apiException) {
                if(apiException.getStatus() == 404){
                    tipoIdentificacaoHolder.setVisibility(View.GONE);
                }
                else{
                    ApiUtil.finishWithApiException(PagamentoActivity.this, apiException);
                }
                p.dismiss();
            }
        });
    }
    /**
     * Switches the identification keyboard to digits when the selected entry's type is number, and
     * to text otherwise.
     */
    protected void setIdentificationNumberKeyboardBehavior() {
        tiposIdentificacao.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                IdentificationType identificationType = getIdentificationType();
                if (identificationType != null)
                    if (identificationType.getType().equals("number"))
                        identificacao.setInputType(InputType.TYPE_CLASS_NUMBER);
                    else
                        identificacao.setInputType(InputType.TYPE_CLASS_TEXT);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }
    /**
     * Null when the spinner has no items or no adapter yet.
     */
    protected IdentificationType getIdentificationType() {
        return (IdentificationType) tiposIdentificacao.getSelectedItem();
    }
    protected String getIdentificationTypeId(IdentificationType identificationType) {
        return identificationType != null  ? identificationType.getId() : null;
    }
    /**
     * An empty field becomes null so the CardToken gets no identification number.
     */
    protected String getIdentificationNumber() {
        return !identificacao.getText().toString().equals("") ? identificacao.getText().toString() : null;
    }

    /**
     * Closes the comanda or the cart's pedido with the given card off the main thread; the DAO
     * call returns whether it succeeded.
     */
    private class FinalizarCompraTask extends AsyncTask<Cartao, Void, Boolean> {
        private ProgressDialog p;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            p = new ProgressDialog(PagamentoActivity.this);
            p.setMessage(getString(R.string.aguarde));
            p.setCancelable(false);
            p.show();
        }
        @Override
        protected Boolean doInBackground(Cartao... params) {

            // Comanda presence is checked again here, so the same rule as in finalizarCompra picks
            // which DAO closes the order.
            return comanda.getId() != null ? ComandaDao.getInstance().finalizarComanda(comanda, params[0]) : PedidoDao.getInstance().finalizarPedido(carrinho, params[0]);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // On success the confirmation screen opens for result CONCLUIDO, and its extras are
            // put in the Intent before the comanda or cart is cleared.
            if(aBoolean){
                if(comanda.getId() != null){
                    Intent i = new Intent(PagamentoActivity.this, PedidoConcluidoActivity.class);
                    i.putExtra("pedido", comanda.getPedidoPai());
                    i.putExtra("comanda", true);
                    i.putExtra("numero", comanda.getNumeroComanda());
                    startActivityForResult(i, CONCLUIDO);

                    Comanda.clear();
                }else {
                    Intent i = new Intent(PagamentoActivity.this, PedidoConcluidoActivity.class);
                    i.putExtra("pedido", carrinho.getPedido());
                    startActivityForResult(i, CONCLUIDO);

                    carrinho.limparCarrinho();
                }
            }else {
                // On failure the comanda or cart is left as it was, so the user can retry from
                // this screen.
                Snackbar.make(coordinator, "Não foi possivel concluir o pedido, tente novamente por gentileza!", Snackbar.LENGTH_LONG).show();
            }
            p.dismiss();
        }
    }
}
