/*
 * Loads the active, visible product categories of the current company from Parse, optionally
 * narrowed to one product type, and hands them to a DaoListener as CategoriaProduto objects.
 * Results are sorted by "order" ascending and capped at 1000. The product type and several nested
 * configuration objects come back in the same query response.
 */
package br.com.calmenia.calmenia.dao;

import br.com.calmenia.calmenia.beans.CategoriaProduto;
import br.com.calmenia.calmenia.beans.Empresa;
import br.com.calmenia.calmenia.beans.TipoProduto;
import br.com.calmenia.calmenia.listeners.DaoListener;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

public class CategoriaDao {
    private static CategoriaDao dao;

    /**
     * Created on first use and returned on every later call.
     */
    public static CategoriaDao getInstance() {
        if (dao == null) {
            dao = new CategoriaDao();
        }
        return dao;
    }

    /**
     * A null tipoProduto leaves out the type filter, so categories of every product type are
     * returned.
     */
    public void getCategorias(final TipoProduto tipoProduto, final DaoListener listener) {
        final Empresa empresa = Empresa.getInstance();
        ParseObject empresaObj = ParseObject.createWithoutData("Company", empresa.getObjectId());
        ParseQuery<ParseObject> catQuery = ParseQuery.getQuery("ProductCategory");
        if (tipoProduto != null) {
            ParseObject tipoProd = ParseObject.createWithoutData("ProductType", tipoProduto.getId());
            catQuery.whereEqualTo("productType", tipoProd);
        }
        catQuery.whereEqualTo("company", empresaObj);
        catQuery.addAscendingOrder("order");
        // Only the first 1000 matching categories in "order" sequence are returned; any beyond
        // that are not loaded.
        catQuery.setLimit(1000);
        catQuery.whereEqualTo("active", true);
        catQuery.whereEqualTo("visible", true);
        // include makes Parse return the referenced objects with their fields rather than bare
        // pointers. Dotted paths reach objects nested inside configAdicionais, and the last path
        // goes one level deeper into freeTextItens.
        catQuery.include("productType");
        catQuery.include("configAdicionais.categoriafonte");
        catQuery.include("configAdicionais.categoryFreeTextSource");
        catQuery.include("configAdicionais.categoryFreeTextSource.freeTextItens");
        catQuery.include("configAdicionais.compositionSource");
        catQuery.include("configAdicionais.flavoursSource");
        catQuery.include("configAdicionais.flavoursSourceProductType");
        catQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                if (e == null) {
                    // An empty result gives an empty list that still goes to onSuccess; a query
                    // error goes to onError with no data.
                    final List<CategoriaProduto> categorias = new ArrayList<CategoriaProduto>();
                    for (int i = 0; i < list.size(); i++) {
                        CategoriaProduto categoria = CategoriaProduto.getInstance(list.get(i));
                        categorias.add(categoria);
                    }
                    listener.onSuccess(categorias);
                } else {
                    listener.onError();
                }
            }
        });
    }
}
