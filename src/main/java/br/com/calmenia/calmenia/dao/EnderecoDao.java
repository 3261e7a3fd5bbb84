/*
 * Manages the current user's delivery addresses for the current company. Listing and soft-deleting
 * work on Parse AddressUser rows, filtered on the ativo flag. Saving posts the address fields to a
 * remote endpoint through RestCaller on a background AsyncTask and hands back the JSON reply. The
 * delivery fee comes from the DeliveryData row that matches the normalized neighbourhood name.
 * Every result goes through a DaoListener: onSuccess with the value, or onError on failure.
 */
package br.com.calmenia.calmenia.dao;

import android.os.AsyncTask;

import br.com.calmenia.calmenia.beans.Empresa;
import br.com.calmenia.calmenia.beans.Endereco;
import br.com.calmenia.calmenia.beans.Usuario;
import br.com.calmenia.calmenia.enums.TipoDelivery;
import br.com.calmenia.calmenia.listeners.DaoListener;
import br.com.calmenia.calmenia.rest.RestCaller;
import br.com.calmenia.calmenia.utils.Utils;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EnderecoDao {

    private static EnderecoDao dao;

    /**
     * Endpoint that salvarEnderecoEntrega posts the address parameters to.
     */
    private final String criarEndereco = "https://restaurant-app.example/admin/configuracoes/delivery/addressCheck2";

    /**
     * Created on the first call and returned by every later one.
     */
    public static EnderecoDao getInstance() {
        if (dao == null) {
            dao = new EnderecoDao();
        }

        return dao;
    }

    /**
     * Lists the active AddressUser rows owned by the current user and company, with the
     * addressValueStore pointer included, and passes a List<Endereco> to onSuccess. Rows with
     * ativo false, as left by removerEndereco, are excluded.
     */
    public void buscarEnderecosEntrega(final DaoListener listener) {
        Empresa empresa = Empresa.getInstance();

        ParseObject empresaObj = ParseObject.createWithoutData("Company", empresa.getObjectId());
        ParseObject usuarioObj = ParseUser.createWithoutData("_User", Usuario.getInstance().getId());

        ParseQuery<ParseObject> query = ParseQuery.getQuery("AddressUser");
        query.whereEqualTo("company", empresaObj);
        query.whereEqualTo("user", usuarioObj);
        query.whereEqualTo("ativo", true);
        query.include("addressValueStore");

        // When the company delivers by polygon, either by flag or by delivery type, addresses
        // without an addressValueStore are left out.
        if (empresa.isUsePolygon() || empresa.getTIPODELIVERY() == TipoDelivery.POLIGONO) {
            query.whereExists("addressValueStore");
        }

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    List<Endereco> enderecos = new ArrayList<>();

                    for (int i=0; i<objects.size(); i++) {
                        Endereco endereco = Endereco.getInstance(objects.get(i));
                        enderecos.add(endereco);
                    }

                    listener.onSuccess(enderecos);
                } else {
                    listener.onError();
                }
            }
        });
    }

    /**
     * The outcome comes only from the REST call. The parameter map is posted from a background
     * thread, and the listener receives either the parsed JSON reply or onError.
     */
    public void salvarEnderecoEntrega(String enderecoId, String bairro, String cep, String cidade, String complemento, String endereco, String estado, String numero, final String pontoReferencia, final String titulo, boolean force, final DaoListener listener) {
        final Empresa empresa = Empresa.getInstance();

        ParseObject empresaObj = ParseObject.createWithoutData("Company", empresa.getObjectId());
        ParseObject usuarioObj = ParseUser.createWithoutData("_User", Usuario.getInstance().getId());

        ParseObject enderecoObj;
        if (enderecoId == null) {
            enderecoObj = ParseObject.create("AddressUser");
        } else {
            enderecoObj = ParseObject.createWithoutData("AddressUser", enderecoId);
        }
        enderecoObj.put("company", empresaObj);
        enderecoObj.put("user", usuarioObj);
        enderecoObj.put("ativo", true);
        enderecoObj.put("bairro", bairro);
        enderecoObj.put("cep", cep);
        enderecoObj.put("cidade", cidade);
        if (complemento != null && !complemento.equals("")) {
            enderecoObj.put("complemento", complemento);
        }
        enderecoObj.put("endereco", endereco);
        enderecoObj.put("estado", estado);
        enderecoObj.put("numero", numero);
        if (pontoReferencia != null && !pontoReferencia.equals("")) {
            enderecoObj.put("pontoReferencia", pontoReferencia);
        }
        enderecoObj.put("titulo", titulo);

        final HashMap<String, Object> params = new HashMap<>();

        // addressUserId is sent only when an existing address id is given; a null enderecoId posts
        // without it.
        if (enderecoId != null) {
            params.put("addressUserId", enderecoId);
        }

        params.put("companyId", empresa.getObjectId());
        params.put("endereco", endereco);
        params.put("numero", numero);
        params.put("bairro", bairro);
        // complemento and pontoReferencia go into the map as given, even when they are null or
        // empty.
        params.put("complemento", complemento);
        params.put("cidade", cidade);
        params.put("estado", estado);
        params.put("cep", cep);
        params.put("pontoReferencia", pontoReferencia);
        params.put("userId", Usuario.getInstance().getId());
        params.put("titulo", titulo);
        // force is sent as the string "true" only when set; otherwise the key is absent.
        if (force) params.put("force", "true");


        new AsyncTask<HashMap, Void, JSONObject>(){
            @Override
            protected JSONObject doInBackground(HashMap... hashes) {
                RestCaller.RestResponse response = RestCaller.getInstance().post(criarEndereco, hashes[0]);

                JSONObject object = null;

                if (response.getResponseCode() == 200){
                    try {
                        object = new JSONObject(response.getMessage());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                return object;
            }

            @Override
            protected void onPostExecute(JSONObject retorno) {
                super.onPostExecute(retorno);

                if (retorno != null) {
                    listener.onSuccess(retorno);
                } else {
                    listener.onError();
                }
            }
        }.execute(params);
    }

    /**
     * Looks up the current company's DeliveryData row using the same neighbourhood normalization
     * as EmpresaDao.buscarEmpresaPorEndereco, and passes its valor to onSuccess as a Double. When
     * no row matches, Parse reports an error and onError is called.
     */
    public void buscarTaxaEntregaPorEndereco(Endereco endereco, final DaoListener listener) {
        String bairro = Utils.removeAccents(endereco.getBairro().trim()).toLowerCase();

        ParseObject empresaObj = ParseObject.createWithoutData("Company", Empresa.getInstance().getObjectId());

        ParseQuery<ParseObject> parseQuery = ParseQuery.getQuery("DeliveryData");
        parseQuery.whereEqualTo("company", empresaObj);
        parseQuery.whereEqualTo("bairroLowerCase", bairro);

        parseQuery.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject deliveryData, ParseException e) {
                if (e == null) {
                    Double valor = deliveryData.getDouble("valor");
                    listener.onSuccess(valor);
                } else {
                    listener.onError();
                }
            }
        });
    }

    /**
     * Marks the address inactive instead of deleting it; only ativo is sent, and the row then
     * drops out of buscarEnderecosEntrega. onSuccess receives null.
     */
    public void removerEndereco(Endereco endereco, final DaoListener listener) {
        ParseObject enderecoObj = ParseObject.createWithoutData("AddressUser", endereco.getId());
        enderecoObj.put("ativo", false);
        enderecoObj.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    listener.onSuccess(null);
                } else {
                    listener.onError();
                }
            }
        });
    }

}
