/*
 * Stores user feedback in Parse and lists the subjects feedback can be filed under. enviarFeedback
 * saves a PFFeedback row tied to the current company and user, and buscarAssuntos returns the
 * subject names. Both report through a DaoListener, with onError on any ParseException.
 */
package br.com.calmenia.calmenia.dao;

import br.com.calmenia.calmenia.beans.Empresa;
import br.com.calmenia.calmenia.beans.Usuario;
import br.com.calmenia.calmenia.listeners.DaoListener;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FeedbackDao {

    private static FeedbackDao dao;

    public static FeedbackDao getInstance() {
        if (dao == null) {
            dao = new FeedbackDao();
        }

        return dao;
    }

    /**
     * The data timestamp is taken on the device when the call is made. onSuccess receives null
     * once the save completes.
     */
    public void enviarFeedback(String assunto, String mensagem, final DaoListener listener) {
        ParseObject empresaObj = ParseObject.createWithoutData("Company", Empresa.getInstance().getObjectId());
        ParseObject usuarioObj = ParseUser.createWithoutData("_User", Usuario.getInstance().getId());

        ParseObject feedbackObj = ParseObject.create("PFFeedback");
        feedbackObj.put("assunto", assunto);
        feedbackObj.put("msg", mensagem);
        feedbackObj.put("data", new Date());
        feedbackObj.put("company", empresaObj);
        feedbackObj.put("user", usuarioObj);

        feedbackObj.saveInBackground(new SaveCallback() {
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

    /**
     * Passes onSuccess a List<String> of the nome values of every AssuntoFeedback row, sorted
     * ascending by nome; no company filter is applied.
     */
    public void buscarAssuntos(final DaoListener listener) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("AssuntoFeedback");
        query.addAscendingOrder("nome");

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    List<String> assuntos = new ArrayList<>();

                    for (int i=0; i<objects.size(); i++) {
                        assuntos.add(objects.get(i).getString("nome"));
                    }

                    listener.onSuccess(assuntos);
                } else {
                    listener.onError();
                }
            }
        });
    }

}
