/*
 * Manages the current user's saved credit cards for the current company, kept as "CreditCards"
 * records in Parse and linked to Mercado Pago. Listing first refreshes the user through UsuarioDao
 * and queries the active cards for that user and company. If the user has a Mercado Pago id, it
 * then attaches the matching Mercado Pago card data. Removing clears the "ativo" flag instead of
 * deleting, and updating writes a new token. Adding saves a record, posts its id to a server
 * endpoint, and deletes the record unless the reply is 201; every outcome reaches the caller
 * through a DaoListener.
 */
package br.com.calmenia.calmenia.dao;

import android.content.Context;
import android.os.AsyncTask;

import br.com.calmenia.calmenia.beans.Cartao;
import br.com.calmenia.calmenia.beans.Empresa;
import br.com.calmenia.calmenia.beans.Usuario;
import br.com.calmenia.calmenia.listeners.DaoListener;
import br.com.calmenia.calmenia.rest.RestCaller;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.mercadopago.adapters.ErrorHandlingCallAdapter;
import com.mercadopago.core.MerchantServer;
import com.mercadopago.model.ApiException;
import com.mercadopago.model.Card;
import com.mercadopago.model.CardToken;
import com.mercadopago.model.Customer;
import com.mercadopago.model.PaymentMethod;
import com.mercadopago.model.Token;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Response;

public class CartaoDao {
    /**
     * Created by getInstance on first use and returned on every later call.
     */
    private static CartaoDao dao;
    /**
     * Endpoint that receives the new Parse record id after a card is added; only a 201 reply
     * counts as success.
     */
    private final String urlAssociarCartao = "https://api.restaurant.example/api/mp/chamarCreditCard";
    /**
     * Base URL and customer path are passed together to MerchantServer.getCustomer to fetch the
     * Mercado Pago customer and its cards.
     */
    private final String merchantBaseUrl = "https://api.restaurant.example";
    private final String customerUri = "/api/mp/customer";

    public CartaoDao() {
    }

    public static CartaoDao getInstance() {
        if (dao == null) {
            dao = new CartaoDao();
        }
        return dao;
    }

    /**
     * Three chained callbacks run in order: the user refresh, then the Parse query, then an
     * optional Mercado Pago fetch. A failure at any step ends in listener.onError, and onSuccess
     * receives a List of Cartao.
     */
    public void buscarCartoesDeCredito(final Context context, final DaoListener listener) {
        UsuarioDao.getInstance().updateUser(new DaoListener() {
            @Override
            public void onSuccess(Object object) {
                // The user delivered by the refresh supplies both the Parse id and the Mercado
                // Pago id used below.
                final Usuario usuario = (Usuario) object;
                final Empresa empresa = Empresa.getInstance();
                // Pointers from createWithoutData carry only the class and id, which is enough for
                // the equality constraints in the query.
                ParseObject theUser = ParseObject.createWithoutData("_User", usuario.getId());
                ParseObject theCompany = ParseObject.createWithoutData("Company", empresa.getObjectId());
                ParseQuery<ParseObject> queryCartoes = ParseQuery.getQuery("CreditCards");
                queryCartoes.whereEqualTo("company", theCompany);
                queryCartoes.whereEqualTo("user", theUser);
                // Only active cards are listed; removerCartao sets this flag to false, so removed
                // cards drop out here.
                queryCartoes.whereEqualTo("ativo", true);
                queryCartoes.findInBackground(new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> list, ParseException e) {
                        if (e == null) {
                            // An empty query result still gives an empty list that is passed to
                            // onSuccess.
                            final List<Cartao> cartoes = new ArrayList<Cartao>();
                            for (int i = 0; i < list.size(); i++) {
                                Cartao cartao = Cartao.getInstance(list.get(i));
                                cartoes.add(cartao);
                            }

                            // Without a Mercado Pago id, the Parse cards are returned without any
                            // cartaoMP set.
                            if (usuario.getIdMercadoPago() != null) {
                                ErrorHandlingCallAdapter.MyCall<Customer> call = MerchantServer.getCustomer(context, merchantBaseUrl, customerUri, usuario.getIdMercadoPago());
                                call.enqueue(new ErrorHandlingCallAdapter.MyCallback<Customer>() {
                                    @Override
                                    public void success(Response<Customer> response) {
                                        // A missing body or card list is not treated as an error;
                                        // the Parse cards are still returned, only without
                                        // matches.
                                        if (response != null && response.body() != null && response.body().getCards() != null) {
                                            List<Card> cards = response.body().getCards();
                                            // Every Mercado Pago card is compared with every Parse
                                            // card. For example, 3 cards against 2 records makes 6
                                            // comparisons.
                                            for (int i = 0; i < cards.size(); i++) {
                                                for (int j = 0; j < cartoes.size(); j++) {
                                                    // Matches on the Mercado Pago card id; a Parse card
                                                    // without one matches none.
                                                    if (cards.get(i).getId().equals(cartoes.get(j).getIdMercadoPago())) {
                                                        cartoes.get(j).setCartaoMP(cards.get(i));
                                                    }
                                                }
                                            }
                                        }
                                        listener.onSuccess(cartoes);
                                    }

                                    @Override
                                    public void failure(ApiException e) {
                                        // A Mercado Pago failure discards the Parse list already
                                        // built and reports only an error.
                                        listener.onError();
                                    }
                                });
                            } else {
                                listener.onSuccess(cartoes);
                            }

                        } else {
                            listener.onError();
                        }
                    }
                });
            }

            @Override
            public void onError() {
                listener.onError();
            }
        });
    }

    /**
     * Soft delete: the record stays in Parse with "ativo" set to false, which keeps it out of
     * buscarCartoesDeCredito. On success, the Cartao that was passed in is returned.
     */
    public void removerCartao(final Cartao cartao, final DaoListener listener) {
        ParseObject cartaoParse = ParseObject.createWithoutData("CreditCards", cartao.getId());
        cartaoParse.put("ativo", false);
        cartaoParse.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    listener.onSuccess(cartao);
                } else {
                    listener.onError();
                }
            }
        });
    }

    /**
     * Only the token field is written; other fields of the Cartao are not sent. On success, the
     * same Cartao is handed back.
     */
    public void atualizarCartaoDeCredito(final Cartao cartao, final DaoListener listener) {
        ParseObject cartaoParse = ParseObject.createWithoutData("CreditCards", cartao.getId());
        cartaoParse.put("token", cartao.getToken());
        cartaoParse.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    listener.onSuccess(cartao);
                } else {
                    listener.onError();
                }
            }
        });
    }

    /**
     * The Parse save and HTTP post block, so they run in an AsyncTask's doInBackground.
     * onPostExecute then calls the listener on the main thread.
     */
    public void adicionarCartaoDeCredito(final PaymentMethod paymentMethod, final CardToken cardToken, final Token token, final DaoListener listener) {
        AsyncTask task = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                // Keeps the last four characters of the card number; for example,
                // "4509953566233704" gives "3704". The number must have at least four characters,
                // or substring throws.
                String last_four_digits = cardToken.getCardNumber().substring(cardToken.getCardNumber().length() - 4, cardToken.getCardNumber().length());

                Empresa empresa = Empresa.getInstance();

                // Uses the Usuario singleton directly, unlike listing, which works from the user
                // returned by UsuarioDao.
                ParseObject theUser = ParseObject.createWithoutData("_User", Usuario.getInstance().getId());
                ParseObject theCompany = ParseObject.createWithoutData("Company", empresa.getObjectId());

                ParseObject creditCard = ParseObject.create("CreditCards");
                creditCard.put("company", theCompany);
                creditCard.put("payment_method_id", paymentMethod.getId());
                creditCard.put("token", token.getId());
                creditCard.put("ultimosnumeros", last_four_digits);
                creditCard.put("ativo", true);
                creditCard.put("user", theUser);
                creditCard.put("bypassAfterSave", true);

                try {
                    // This save is synchronous, so getObjectId is filled in before the id is
                    // posted below.
                    creditCard.save();
                    HashMap<String, String> paramsPost = new HashMap<String, String>();
                    paramsPost.put("id", creditCard.getObjectId());

                    RestCaller.RestResponse restResponse = RestCaller.getInstance().post(urlAssociarCartao, paramsPost);
                    // Any code other than 201 logs a CreditCardError event with the server message
                    // and user id. It then deletes the new record and returns the RestResponse.
                    if (restResponse.getResponseCode() == 201) {
                        return Cartao.getInstance(creditCard);
                    } else {
                        Answers.getInstance().logCustom(new CustomEvent("CreditCardError").
                                putCustomAttribute("Message", restResponse.getMessage()).
                                putCustomAttribute("User", Usuario.getInstance().getId()));
                        creditCard.delete();
                        // This RestResponse is non-null, so onPostExecute passes it to onSuccess
                        // rather than onError. Callers must check whether they got a Cartao or a
                        // RestResponse.
                        return restResponse;
                    }
                } catch (ParseException e) {
                    // A ParseException from either save or delete falls through to return null,
                    // which becomes onError.
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object object) {
                super.onPostExecute(object);
                // A null result comes only from a ParseException. Otherwise the object is a Cartao
                // on success or a RestResponse when association was rejected.
                if (object != null) {
                    listener.onSuccess(object);
                } else {
                    listener.onError();
                }
            }
        };
        task.execute();
    }
}
