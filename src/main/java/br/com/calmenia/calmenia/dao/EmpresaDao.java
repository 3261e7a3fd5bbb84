/*
 * Reads company data from Parse for the company named in the app's empresaId resource and for the
 * one held by Empresa.getInstance(). Each public method builds Company, DeliveryData or
 * CompanyHorario queries. Results go to a DaoListener: onSuccess with the mapped value, or onError
 * on a ParseException. buscarEmpresaPorEndereco is the exception: it blocks and returns its result
 * directly. isEmpresaOpen chains two queries, refreshing the company before it checks the
 * schedule.
 */
package br.com.calmenia.calmenia.dao;

import br.com.calmenia.calmenia.R;
import br.com.calmenia.calmenia.application.JustRestaurant;
import br.com.calmenia.calmenia.beans.Empresa;
import br.com.calmenia.calmenia.beans.Endereco;
import br.com.calmenia.calmenia.beans.Horario;
import br.com.calmenia.calmenia.enums.TipoPedido;
import br.com.calmenia.calmenia.listeners.DaoListener;
import br.com.calmenia.calmenia.utils.Utils;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class EmpresaDao {

    private static EmpresaDao dao;

    /**
     * The instance is created on the first call and every later call returns it; the class keeps
     * no other state.
     */
    public static EmpresaDao getInstance() {
        if (dao == null) {
            dao = new EmpresaDao();
        }

        return dao;
    }

    /**
     * Fetches the head company and its branches in one OR query. One side matches the objectId
     * from the empresaId resource; the other matches companies whose matriz pointer targets that
     * same id. The include calls fetch flavorSumType, filiais and filiais.flavorSumType with each
     * row, so Empresa can read them without more queries. The listener receives a List<Empresa>
     * with one entry per returned row.
     */
    public void getEmpresaEFiliais(final DaoListener listener) {
        ParseQuery<ParseObject> queryMatriz = ParseQuery.getQuery("Company");
        queryMatriz.whereEqualTo("objectId", JustRestaurant.getAppContext().getString(R.string.empresaId));

        // A pointer built from the id alone is enough to compare against the matriz field; nothing
        // is fetched here.
        ParseObject matrizObj = ParseObject.createWithoutData("Company", JustRestaurant.getAppContext().getString(R.string.empresaId));

        ParseQuery<ParseObject> queryFiliais = ParseQuery.getQuery("Company");
        queryFiliais.whereEqualTo("matriz", matrizObj);

        ParseQuery<ParseObject> queryEmpresas = ParseQuery.or(Arrays.asList(queryMatriz, queryFiliais));
        queryEmpresas.include("flavorSumType");
        queryEmpresas.include("filiais");
        queryEmpresas.include("filiais.flavorSumType");

        queryEmpresas.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    List<Empresa> empresas = new ArrayList<>();

                    for (int i = 0; i < objects.size(); i++) {
                        Empresa empresa = new Empresa(objects.get(i));
                        empresas.add(empresa);
                    }

                    listener.onSuccess(empresas);
                } else {
                    listener.onError();
                }
            }
        });
    }

    /**
     * Uses getFirst on the calling thread, so this call blocks until Parse answers. It looks up
     * the current company's DeliveryData row whose bairroLowerCase equals the neighbourhood after
     * trimming, Utils.removeAccents and lowercasing. If that row lists stores under loja, one of
     * them is chosen. With no matching row, no loja key, an empty list or a ParseException, the
     * current Empresa.getInstance() is returned instead.
     */
    public Empresa buscarEmpresaPorEndereco(Endereco endereco) {
        String bairro = Utils.removeAccents(endereco.getBairro().trim()).toLowerCase();

        Empresa empresa = Empresa.getInstance();
        Empresa empresaSelecionada = null;

        ParseObject empresaObj = ParseObject.createWithoutData("Company", empresa.getObjectId());

        ParseQuery<ParseObject> parseQuery = ParseQuery.getQuery("DeliveryData");
        parseQuery.whereEqualTo("company", empresaObj);
        parseQuery.whereEqualTo("bairroLowerCase", bairro);

        ParseObject deliveryData = null;
        try {
            deliveryData = parseQuery.getFirst();

            if (deliveryData.containsKey("loja")) {
                List<ParseObject> lojas = deliveryData.getList("loja");

                if (lojas != null) {
                    // Several stores serve this neighbourhood: pick one at random
                    if (lojas.size() > 1) {
                        // nextInt(size) yields 0 to size-1, so with three stores each index 0, 1
                        // or 2 is equally likely.
                        Random rn = new Random();
                        int randomNum =  rn.nextInt(lojas.size());

                        // The chosen Empresa carries only the store's objectId; no other field is
                        // loaded.
                        empresaSelecionada = new Empresa();
                        empresaSelecionada.setObjectId(lojas.get(randomNum).getObjectId());
                    } else if (!lojas.isEmpty()) {
                        empresaSelecionada = new Empresa();
                        empresaSelecionada.setObjectId(lojas.get(0).getObjectId());
                    }
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Parse's getFirst throws when nothing matches, so a neighbourhood without a DeliveryData
        // row also ends here with the current company.
        if (empresaSelecionada == null) {
            empresaSelecionada = empresa;
        }

        return empresaSelecionada;
    }

    /**
     * Fetches one Company by objectId with the same nested includes as getEmpresaEFiliais. It
     * calls saveInstance on the mapped Empresa, then passes it to onSuccess.
     */
    public void getEmpresaById(String id, final DaoListener listener) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Company");
        query.include("flavorSumType");
        query.include("filiais");
        query.include("filiais.flavorSumType");
        query.getInBackground(id, new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if (e == null) {
                    Empresa empresa = new Empresa(object);
                    empresa.saveInstance();

                    listener.onSuccess(empresa);
                } else {
                    listener.onError();
                }
            }
        });
    }

    /**
     * Reports through onSuccess(Boolean) whether the current company takes orders right now for
     * the given order type. It first refetches the company by the id in Empresa.getInstance() and
     * calls saveInstance on the result. A closed company gives false, and one without configured
     * times gives true. Otherwise the CompanyHorario rows for this company, order type and weekday
     * decide the answer.
     */
    public void isEmpresaOpen(TipoPedido tipoPedido, final DaoListener listener) {
        Calendar cal = Calendar.getInstance();
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so diaSemana is 0 for Sunday
        // through 6 for Saturday, matching the diaSemana column it is compared with.
        final int diaSemana = cal.get(Calendar.DAY_OF_WEEK) - 1;

        String idHorario;

        // Each order type maps to a fixed CompanyHorarioType objectId; any type other than the two
        // listed falls back to the KONSITE id.
        switch (tipoPedido) {
            case KONSITE:
                idHorario = "kd1hi2aFMP";
                break;
            case KONDELIVERY:
                idHorario = "em5ZTcOHIU";
                break;
            default:
                idHorario = "kd1hi2aFMP";
                break;
        }

        final ParseObject horarioType = ParseObject.createWithoutData("CompanyHorarioType", idHorario);

        final Empresa empresa = Empresa.getInstance();

        // Built from the id held before the refetch; the schedule query below filters on this
        // pointer.
        final ParseObject empresaObj = ParseObject.createWithoutData("Company", empresa.getObjectId());

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Company");
        query.include("flavorSumType");
        query.include("filiais");
        query.include("filiais.flavorSumType");

        query.getInBackground(empresa.getObjectId(), new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if (e == null) {
                    Empresa empresaAtualizada = new Empresa(object);
                    empresaAtualizada.saveInstance();

                    if (empresaAtualizada.isClosed()) {
                        listener.onSuccess(false);
                    } else {
                        if (empresaAtualizada.isTimeConfigured()) {
                            ParseQuery<ParseObject> queryHorarios = ParseQuery.getQuery("CompanyHorario");
                            queryHorarios.whereEqualTo("company", empresaObj);
                            queryHorarios.whereEqualTo("companyHorarioType", horarioType);
                            queryHorarios.whereEqualTo("diaSemana", diaSemana);

                            queryHorarios.findInBackground(new FindCallback<ParseObject>() {
                                @Override
                                public void done(List<ParseObject> list, ParseException e) {
                                    if (e == null) {
                                        boolean open = false;

                                        // The company counts as open if any single slot contains
                                        // the current time. A later non-matching slot never resets
                                        // open to false, and an empty list leaves it false.
                                        for (int i=0; i<list.size(); i++) {
                                            Horario horario = Horario.getInstance(list.get(i));

                                            if (isBetweenDates(new Date(), horario.getDateIni(), horario.getDateFim())) {
                                                open = true;
                                            }
                                        }

                                        listener.onSuccess(open);
                                    } else {
                                        listener.onError();
                                    }
                                }
                            });
                        } else {
                            listener.onSuccess(true);
                        }
                    }
                } else {
                    listener.onError();
                }
            }
        });
    }

    /**
     * True when date lies within [dataIni, dataFim], inclusive at both ends. When dataFim is
     * earlier than dataIni the interval runs over midnight: with ini 18:00 and fim 02:00, 23:00
     * and 01:00 count but 03:00 does not. Only the raw millisecond values are compared.
     */
    private boolean isBetweenDates(Date date, Date dataIni, Date dataFim) {
        return (date.getTime() >= dataIni.getTime() && date.getTime() <= dataFim.getTime()) || (dataFim.getTime() < dataIni.getTime() && (date.getTime() >= dataIni.getTime() || date.getTime() <= dataFim.getTime()));
    }

}
