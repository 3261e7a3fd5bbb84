/*
 * Collects a table reservation: name, party size, date, time slot, email, phone and a note. The
 * contact fields are prefilled from the signed-in user. The date comes from a DatePickerDialog.
 * The time slots for that date are fetched from ReservaDao and chosen from a list dialog. On send,
 * when every check passes, the date and time are merged into one Date and a Reserva is built.
 * ConfirmarReservaActivity is then opened for a result, and an OK from it finishes this screen
 * with OK.
 */
package br.com.calmenia.calmenia;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import br.com.calmenia.calmenia.beans.Reserva;
import br.com.calmenia.calmenia.beans.Usuario;
import br.com.calmenia.calmenia.custom.PhoneEditText;
import br.com.calmenia.calmenia.dao.ReservaDao;
import br.com.calmenia.calmenia.listeners.DaoListener;
import br.com.calmenia.calmenia.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class NovaReservaActivity extends AppCompatActivity {

    private EditText nome;
    private EditText numeroPessoas;
    private EditText observacao;
    private PhoneEditText telefone;
    private Button enviarReserva;
    private Button dataReserva;
    private Button horaReserva;
    private EditText email;
    private CoordinatorLayout coordinatorLayout;
    /**
     * dataSelecionada is midnight of the chosen day, parsed from dd/MM/yyyy. Only the hour and
     * minute of horarioSelecionado are used.
     */
    private Date dataSelecionada;
    private Date horarioSelecionado;
    private final int CONFIRMAR = 19;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nova_reserva);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator);
        nome = (EditText) findViewById(R.id.nome);
        numeroPessoas = (EditText) findViewById(R.id.numeropessoas);
        dataReserva = (Button) findViewById(R.id.datareserva);
        horaReserva = (Button) findViewById(R.id.horareserva);
        email = (EditText) findViewById(R.id.email);
        telefone = (PhoneEditText) findViewById(R.id.telefone);
        observacao = (EditText) findViewById(R.id.observacao);
        enviarReserva = (Button) findViewById(R.id.enviarreserva);
        enviarReserva.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap is ignored without any message unless every check holds. The name must
                // be non-empty, and the party size must be neither empty nor the exact text "0",
                // so "00" passes. A date and a time must both be chosen. The email must pass
                // Utils.isEmail, and the cleaned phone text must be at least 10 characters long.
                if (!nome.getText().toString().equals("") && !numeroPessoas.getText().toString().equals("") && !
                        numeroPessoas.getText().toString().equals("0") && dataSelecionada != null && horarioSelecionado != null &&
                        Utils.isEmail(email.getText().toString()) && telefone.getCleanText().length() >= 10) {
                    Reserva reserva = new Reserva();
                    reserva.setNome(nome.getText().toString());
                    reserva.setNumberSeats(Integer.parseInt(numeroPessoas.getText().toString()));
                    reserva.setEmail(email.getText().toString());
                    // Saves the phone as shown in the field, while the length check above used the
                    // cleaned text.
                    reserva.setPhone(telefone.getText().toString());
                    reserva.setObs(observacao.getText().toString());
                    // Takes the day from the date and the hour and minute from the slot. For
                    // example, day D at midnight plus a 19:30 slot gives D at 19:30. Seconds and
                    // milliseconds come from the parsed date, which are zero.
                    Calendar c = Calendar.getInstance();
                    c.setTime(dataSelecionada);
                    Calendar c2 = Calendar.getInstance();
                    c2.setTime(horarioSelecionado);
                    c.set(Calendar.HOUR_OF_DAY, c2.get(Calendar.HOUR_OF_DAY));
                    c.set(Calendar.MINUTE, c2.get(Calendar.MINUTE));
                    reserva.setDate(c.getTime());

                    Intent i = new Intent(NovaReservaActivity.this, ConfirmarReservaActivity.class);
                    i.putExtra("reserva", reserva);
                    i.putExtra("nova", true);
                    startActivityForResult(i, CONFIRMAR);
                }
            }
        });

        dataReserva.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker starts on today's date.
                Calendar c = Calendar.getInstance();
                DatePickerDialog pickerDialog = new DatePickerDialog(NovaReservaActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                        // Builds a zero-padded dd/MM/yyyy string. monthOfYear is zero-based, hence
                        // the +1: day 5 with month index 2 becomes "05/03/" followed by the year.
                        String date = (dayOfMonth < 10 ? "0" + dayOfMonth : dayOfMonth) + "/" + (monthOfYear + 1 < 10 ? "0" + (monthOfYear + 1) : monthOfYear + 1) + "/" + year;
                        dataReserva.setText(date);
                        // Slots are per date, so a time chosen for another date is chosen again.
                        horarioSelecionado = null;
                        horaReserva.setText(R.string.lbl_escolher_hora);
                        try {
                            // Parses the same string back, giving midnight in the default time
                            // zone. If parsing failed, dataSelecionada would keep its earlier
                            // value.
                            dataSelecionada = sdf.parse(date);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                pickerDialog.show();
            }
        });

        horaReserva.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a chosen date the tap does nothing, because slots can only be fetched
                // for a date.
                if (dataSelecionada != null) {
                    final ProgressDialog progressDialog = new ProgressDialog(NovaReservaActivity.this);
                    progressDialog.setMessage(getString(R.string.aguarde));
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    ReservaDao.getInstance().getHorariosReservas(dataSelecionada, new DaoListener() {
                        @Override
                        public void onSuccess(Object object) {
                            // The cast relies on the DAO returning a list of Date. The list dialog
                            // is shown before the progress dialog is closed.
                            horarioDialog((List<Date>) object);
                            progressDialog.dismiss();
                        }

                        @Override
                        public void onError() {
                            progressDialog.dismiss();
                        }
                    });
                }
            }
        });

        // Prefills the name as first name, a space and the surname. The fields stay editable.
        if (Usuario.getInstance() != null) {
            Usuario usuario = Usuario.getInstance();
            nome.setText(usuario.getNome() + " " + usuario.getSobrenome());
            email.setText(usuario.getEmail());
            telefone.setText(usuario.getTelefone());
        }
    }

    /**
     * Labels are built in the same order as dates, so the tapped index maps back to the same Date.
     * For example, a tap on the second label "20:00" picks dates.get(1). An empty list shows a
     * dialog with only the title.
     */
    private void horarioDialog(final List<Date> dates){
        String[] itens = new String[dates.size()];
        final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        for (int i = 0; i < dates.size(); i++) {
            itens[i] = sdf.format(dates.get(i));
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Selecione um horário");
        builder.setItems(itens, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Keeps the whole Date. Only its hour and minute are merged into the reservation
                // later.
                horarioSelecionado = dates.get(which);
                horaReserva.setText(sdf.format(horarioSelecionado));
            }
        });
        builder.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item closes the form without a result.
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An OK from the confirmation screen is passed up, and this form closes. Any other result
        // leaves the form open for editing.
        if (requestCode == CONFIRMAR) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }
}
