/*
 * Loads the current company's active product types from Parse and hands them to the listener as
 * TipoProduto beans. The list is sorted by the backend "order" field and capped at 1000 rows.
 */
package br.com.calmenia.calmenia.dao;

import br.com.calmenia.calmenia.beans.Empresa;
import br.com.calmenia.calmenia.beans.TipoProduto;
import br.com.calmenia.calmenia.listeners.DaoListener;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

public class TiposDao {

    private static TiposDao dao;

    /**
     * Lazily creates the single shared instance; the class keeps no other state.
     */
    public static TiposDao getInstance() {
        if (dao == null) {
            dao = new TiposDao();
        }
        return dao;
    }

    public void buscarTipos(final DaoListener listener) {
        // A pointer built from the Empresa id scopes the query to the current company, so Empresa
        // must hold an id first.
        ParseObject empresaObj = ParseObject.createWithoutData("Company", Empresa.getInstance().getObjectId());
        ParseQuery<ParseObject> queryTipos = ParseQuery.getQuery("ProductType");
        queryTipos.whereEqualTo("company", empresaObj);
        queryTipos.addAscendingOrder("order");
        queryTipos.whereEqualTo("active", true);
        queryTipos.setLimit(1000);
        queryTipos.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    List<TipoProduto> tipos = new ArrayList<TipoProduto>();
                    // Types keep the server's order; none found gives an empty list, not onError.
                    for (int i = 0; i < objects.size(); i++) {
                        TipoProduto tipoProduto = TipoProduto.getInstance(objects.get(i));
                        tipos.add(tipoProduto);
                    }
                    listener.onSuccess(tipos);
                } else {
                    listener.onError();
                }
            }
        });
    }

}
