/*
 * Handles table bookings for the current user and company on Parse. Creating a booking and listing
 * available times go through cloud functions, which receive plain id strings in a HashMap. The
 * user's own Booking rows are read by queries that build pointers from the Empresa and Usuario
 * ids. Results reach the DaoListener through onSuccess or a detail-free onError.
 */
package br.com.calmenia.calmenia.dao;

import br.com.calmenia.calmenia.beans.Empresa;
import br.com.calmenia.calmenia.beans.Reserva;
import br.com.calmenia.calmenia.beans.Usuario;
import br.com.calmenia.calmenia.listeners.DaoListener;

import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ReservaDao {

    /**
     * Lazily created shared instance; the class keeps no other state.
     */
    private static ReservaDao instance;

    public static ReservaDao getInstance() {
        if (instance == null) {
            instance = new ReservaDao();
        }
        return instance;
    }

    public void salvarReserva(Reserva reserva, final DaoListener listener) {
        // Parameters for the "fazerReserva" cloud function: the company and user go as id strings,
        // and the remaining values are copied from reserva. The key names must match what the
        // function reads.
        HashMap<String, Object> map = new HashMap<>();
        map.put("company", Empresa.getInstance().getObjectId());
        map.put("cliente", Usuario.getInstance().getId());
        map.put("clientName", reserva.getNome());
        map.put("email", reserva.getEmail());
        map.put("numeroLugares", reserva.getNumberSeats());
        map.put("telefone", reserva.getPhone());
        map.put("observacoes", reserva.getObs());
        map.put("data", reserva.getDate());

        // The function's result is passed on as a raw HashMap. A null result counts as a failure
        // even without an exception.
        ParseCloud.callFunctionInBackground("fazerReserva", map, new FunctionCallback<HashMap>() {
            @Override
            public void done(HashMap object, ParseException e) {
                if (e == null) {
                    if (object != null) {
                        listener.onSuccess(object);
                    } else {
                        listener.onError();
                    }
                } else {
                    listener.onError();
                }

            }
        });
    }

    public void getReservaById(String idReserva, final DaoListener listener) {
        // Only bookings whose client is the current user and whose company is the current one can
        // be reached.
        ParseObject empresaObj = ParseObject.createWithoutData("Company", Empresa.getInstance().getObjectId());
        ParseObject usuarioObj = ParseUser.createWithoutData("_User", Usuario.getInstance().getId());

        ParseQuery<ParseObject> queryReservas = ParseQuery.getQuery("Booking");
        queryReservas.whereEqualTo("client", usuarioObj);
        queryReservas.whereEqualTo("company", empresaObj);
        queryReservas.include("client");
        queryReservas.addDescendingOrder("date");

        // getInBackground looks up idReserva under the constraints above. An id belonging to
        // another user or company therefore ends in onError, just like a missing one.
        queryReservas.getInBackground(idReserva, new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if (e == null) {
                    Reserva reserva = Reserva.getInstance(object);
                    listener.onSuccess(reserva);
                } else {
                    listener.onError();
                }
            }
        });
    }

    public void getReservas(final DaoListener listener) {
        ParseObject empresaObj = ParseObject.createWithoutData("Company", Empresa.getInstance().getObjectId());
        ParseObject usuarioObj = ParseUser.createWithoutData("_User", Usuario.getInstance().getId());

        ParseQuery<ParseObject> queryReservas = ParseQuery.getQuery("Booking");
        queryReservas.whereEqualTo("client", usuarioObj);
        queryReservas.whereEqualTo("company", empresaObj);
        queryReservas.include("client");
        // Newest booking first.
        queryReservas.addDescendingOrder("date");

        queryReservas.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    List<Reserva> reservas = new ArrayList<>();
                    // Each row becomes a Reserva in date order; no bookings give an empty list
                    // through onSuccess.
                    for (int i = 0; i < objects.size(); i++) {
                        Reserva reserva = Reserva.getInstance(objects.get(i));
                        reservas.add(reserva);
                    }

                    listener.onSuccess(reservas);
                } else {
                    listener.onError();
                }
            }
        });
    }


    public void getHorariosReservas(Date data, final DaoListener listener) {
        HashMap<String, Object> map = new HashMap<>();
        // Sends the date and the company id to "getHorariosReservas". The returned list of Date is
        // passed on unchanged, including a null result.
        map.put("data", data);
        map.put("company", Empresa.getInstance().getObjectId());

        ParseCloud.callFunctionInBackground("getHorariosReservas", map, new FunctionCallback<List<Date>>() {
            @Override
            public void done(List<Date> object, ParseException e) {
                if (e == null) {
                    listener.onSuccess(object);
                } else {
                    listener.onError();
                }
            }
        });
    }

}
