/*
 * Shows the details of a reservation and either submits it or reports its status. The reservation
 * comes from the launching Intent in one of two ways: whole, as a parcelable under "reserva", or
 * as an id under "idreserva" that is fetched through ReservaDao. Both paths store it in the shared
 * reserva field and pass it to preencherDados. For a new reservation, the send button saves it
 * through ReservaDao, and an accepted response lets confirmDialog close the screen with RESULT_OK.
 * For an existing one, a status block and a button that opens a calendar event editor are shown
 * instead.
 */
package br.com.calmenia.calmenia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.calmenia.calmenia.beans.Reserva;
import br.com.calmenia.calmenia.dao.ReservaDao;
import br.com.calmenia.calmenia.listeners.DaoListener;

import java.text.SimpleDateFormat;
import java.util.HashMap;

public class ConfirmarReservaActivity extends AppCompatActivity {

    private TextView nome, numeroPessoas, dataReserva, horaReserva, email, telefone, observacao;
    private Button enviarReserva, adicionaralarme;
    /**
     * Set either from the Intent extra or by the id lookup, and read later by both buttons, so
     * each acts on whichever reservation was stored last.
     */
    private Reserva reserva;
    private CoordinatorLayout coordinatorLayout;
    private TextView status;
    private LinearLayout holderstatus;
    private LinearLayout holderinfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirmar_reserva);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        status = (TextView) findViewById(R.id.status);
        holderstatus = (LinearLayout) findViewById(R.id.holderstatus);
        adicionaralarme = (Button) findViewById(R.id.adicionaralarme);
        adicionaralarme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adicionarAoCalendario(reserva);
            }
        });

        holderinfo = (LinearLayout) findViewById(R.id.holderinfo);

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator);
        nome = (TextView) findViewById(R.id.nome);
        numeroPessoas = (TextView) findViewById(R.id.numeropessoas);
        dataReserva = (TextView) findViewById(R.id.datareserva);
        horaReserva = (TextView) findViewById(R.id.horareserva);
        email = (TextView) findViewById(R.id.email);
        telefone = (TextView) findViewById(R.id.telefone);
        observacao = (TextView) findViewById(R.id.observacao);

        enviarReserva = (Button) findViewById(R.id.enviarreserva);
        enviarReserva.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Exibe progress dialog
                final ProgressDialog p = new ProgressDialog(ConfirmarReservaActivity.this);
                p.setMessage(getString(R.string.aguarde));
                // Not cancelable, so the dialog stays up until one of the DAO callbacks dismisses
                // it, which also blocks a second tap on send in the meantime.
                p.setCancelable(false);
                p.show();

                ReservaDao.getInstance().salvarReserva(reserva, new DaoListener() {
                    @Override
                    public void onSuccess(Object object) {

                        // The success payload is treated as a map with "code" and "message"
                        // entries. Only the code "10" counts as accepted; any other code shows the
                        // message entry in a Snackbar and leaves the screen open for another try.
                        HashMap<String, Object> objectHashMap = (HashMap<String, Object>) object;
                        if (objectHashMap.get("code").toString().equals("10")) {
                            confirmDialog();
                        } else {
                            Snackbar.make(coordinatorLayout, objectHashMap.get("message").toString(), Snackbar.LENGTH_LONG).show();
                        }

                        // Dismissed after either branch, so the progress dialog goes away whatever
                        // code came back.
                        p.dismiss();
                    }

                    @Override
                    public void onError() {
                        Snackbar.make(coordinatorLayout, getString(R.string.errorreserva), Snackbar.LENGTH_LONG).show();
                        p.dismiss();
                    }
                });
            }
        });

        // The two extras are checked independently. If both are present, the fetched reservation
        // replaces the parcelable one once the lookup returns.
        if (getIntent().hasExtra("reserva")) {
            this.reserva = getIntent().getParcelableExtra("reserva");
            // The "nova" flag defaults to false, so a parcelable sent without it is shown as an
            // existing reservation with its status.
            preencherDados(reserva, getIntent().getBooleanExtra("nova",false));
        }


        if (getIntent().hasExtra("idreserva")) {

            //Exibe progress dialog
            final ProgressDialog p = new ProgressDialog(this);
            p.setMessage(getString(R.string.aguarde));
            p.setCancelable(false);
            p.show();

            ReservaDao.getInstance().getReservaById(getIntent().getStringExtra("idreserva"), new DaoListener() {
                @Override
                public void onSuccess(Object object) {

                    p.dismiss();
                    // Replacing the field here keeps the calendar button working on the fetched
                    // data.
                    reserva = (Reserva) object;

                    preencherDados(reserva,false);

                }

                @Override
                public void onError() {
                    // On failure the fields stay empty and a message is shown.
                    p.dismiss();
                    Snackbar.make(coordinatorLayout, getString(R.string.errogenerico), Snackbar.LENGTH_LONG).show();
                }
            });
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including the Up arrow, closes the screen.
        finish();
        return super.onOptionsItemSelected(item);
    }

    private void confirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Since the dialog cannot be cancelled, OK is the only way out, and it sets RESULT_OK
        // before finishing.
        builder.setCancelable(false);
        builder.setMessage(getString(R.string.reservaok));
        builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
        builder.show();
    }

    private void preencherDados(Reserva reserva,boolean novo) {
        // Date and time both come from the single getDate value, formatted with the device's
        // default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        SimpleDateFormat sdh = new SimpleDateFormat("HH:mm");

        nome.setText(reserva.getNome());
        numeroPessoas.setText(reserva.getNumberSeats() + "");
        dataReserva.setText(sdf.format(reserva.getDate()));
        horaReserva.setText(sdh.format(reserva.getDate()));
        email.setText(reserva.getEmail());
        telefone.setText(reserva.getPhone());
        observacao.setText(reserva.getObs());

        // A new reservation can be sent but not added to the calendar. A saved one hides the send
        // button and the info block, and shows the status and the calendar button.
        if (novo) {
            enviarReserva.setVisibility(View.VISIBLE);
            adicionaralarme.setVisibility(View.GONE);
        } else {
            enviarReserva.setVisibility(View.GONE);
            getSupportActionBar().setTitle("Minha Reserva");
            holderinfo.setVisibility(View.GONE);
            adicionaralarme.setVisibility(View.VISIBLE);
            holderstatus.setVisibility(View.VISIBLE);

            // Pending means neither flag is set. If both flags are set, the cancelled branch wins.
            if ((!reserva.isCanceled() && !reserva.isConfirmed())){
                status.setText("Aguardando confirmação");
                status.setCompoundDrawablesWithIntrinsicBounds(R.drawable.status_circle_yellow,0,0,0);
            } else {
                if (reserva.isCanceled()) {
                    status.setText("Reserva cancelada");
                    status.setCompoundDrawablesWithIntrinsicBounds(R.drawable.status_circle_red,0,0,0);
                } else {
                    status.setText("Reserva confirmada");
                    status.setCompoundDrawablesWithIntrinsicBounds(R.drawable.status_circle_green,0,0,0);
                }
            }
        }
    }

    private void adicionarAoCalendario(Reserva reserva) {

        // ACTION_EDIT with the event item type asks a calendar app to open a prefilled event,
        // which the user still saves there.
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setType("vnd.android.cursor.item/event");
        intent.putExtra("beginTime", reserva.getDate().getTime());
        // The end time is one hour after the start: 60 * 60 * 1000 = 3,600,000 ms added to the
        // start in epoch milliseconds.
        intent.putExtra("endTime", reserva.getDate().getTime() + 60 * 60 * 1000);
        intent.putExtra("title", "Reserva: " + getString(R.string.app_name));
        startActivity(intent);

    }
}
