/*
 * Loads the free-text items of one category for the current company from Parse and hands them to a
 * DaoListener as ItemFreeText objects.
 */
package br.com.calmenia.calmenia.dao;

import br.com.calmenia.calmenia.beans.CategoriaFreeText;
import br.com.calmenia.calmenia.beans.Empresa;
import br.com.calmenia.calmenia.beans.ItemFreeText;
import br.com.calmenia.calmenia.listeners.DaoListener;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

public class FreeTextDao {

    private static FreeTextDao dao;

    /**
     * Created on the first call and returned by every later one.
     */
    public static FreeTextDao getInstance() {
        if (dao == null) {
            dao = new FreeTextDao();
        }

        return dao;
    }

    /**
     * Returns only FreeTextItem rows with active true whose company matches Empresa.getInstance()
     * and whose categoryFreeText matches the given category. The listener gets one ItemFreeText
     * per row, or onError on a ParseException.
     */
    public void buscarFreeTextItens(CategoriaFreeText categoriaFreeText, final DaoListener listener) {
        ParseObject empresaObj = ParseObject.createWithoutData("Company", Empresa.getInstance().getObjectId());
        ParseObject categoriaObj = ParseObject.createWithoutData("CategoryFreeText", categoriaFreeText.getId());

        ParseQuery<ParseObject> query = ParseQuery.getQuery("FreeTextItem");
        query.whereEqualTo("active", true);
        query.whereEqualTo("company", empresaObj);
        query.whereEqualTo("categoryFreeText", categoriaObj);

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    List<ItemFreeText> itemFreeTexts = new ArrayList<>();

                    for (int i=0; i<objects.size(); i++) {
                        ItemFreeText itemFreeText = ItemFreeText.getInstance(objects.get(i));
                        itemFreeTexts.add(itemFreeText);
                    }

                    listener.onSuccess(itemFreeTexts);
                } else {
                    listener.onError();
                }
            }
        });
    }

}
