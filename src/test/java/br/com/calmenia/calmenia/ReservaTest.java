/*
 * Drives the booking screens through Robolectric against the live backend. Each test signs up a
 * fresh user with comUsuarioNovo, then seeds or reads Booking rows over the backend's REST calls
 * with reservaNoBackend and reservasDoUsuario, and steps the activities with the base class's
 * abrir, seguir, clicar and esperar. Every instant comes from dias, relative to now in the default
 * zone, so dias must only run between the @Before that swaps the zone and the @After that restores
 * it. escolherDia and escolherDiaEHorario turn date-picker and slot-list choices back into the
 * Date the app should store, and iso writes it as the backend's UTC Date string.
 */
package br.com.calmenia.calmenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import br.com.calmenia.calmenia.beans.Reserva;
import br.com.calmenia.calmenia.beans.Usuario;

/**
 * Table bookings: the user's list, the form with the day's free slots, sending the booking and
 * the booking push, against the local backend with a fresh user per test. The slots are in the
 * restaurant's time (gmt -3), so the device runs in São Paulo time here.
 */
public class ReservaTest extends TesteComBackend {

    /**
     * The default zone is JVM-wide static state, so it is kept here and put back after each test;
     * otherwise later test classes would also run in UTC-3.
     */
    private TimeZone fusoOriginal;

    @Before
    public void fusoDoRestaurante() {
        fusoOriginal = TimeZone.getDefault();
        // From here every Calendar.getInstance and every SimpleDateFormat without an explicit zone
        // uses São Paulo rules, in this test and in the app's code running in the same JVM.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"));
    }

    @After
    public void restaurarFuso() {
        // JUnit runs @After even when the test fails, so the override cannot leak into the next
        // test.
        TimeZone.setDefault(fusoOriginal);
    }

    @Test
    public void minhasReservasDaMaisNovaEAbreUma() throws Exception {
        MainActivity main = comUsuarioNovo();
        // Three bookings go in out of date order (confirmed at +5 days, cancelled at +9, pending
        // at +7), so the assertions below prove the list sorts by booking date, latest first, not
        // by insertion order.
        reservaNoBackend(dias(5, 19, 0), true, false);
        String nova = reservaNoBackend(dias(9, 20, 30), false, true);
        reservaNoBackend(dias(7, 19, 30), false, false);

        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.reserva, 0);
        ReservasActivity reservas = seguir(main, ReservasActivity.class);
        final RecyclerView lista = reservas.findViewById(R.id.lista);
        // The adapter is only set once the backend's answer is handled on the main looper.
        esperar(() -> lista.getAdapter() != null);
        ComandaTest.dispor(lista);
        // The expected labels format dias(n, 0, 0), so only the day is compared; each row's date
        // text carries the literal prefix quoted in the pattern.
        assertEquals("[" + new SimpleDateFormat("'Reserva' dd/MM/yyyy").format(dias(9, 0, 0)) + ", "
                        + new SimpleDateFormat("'Reserva' dd/MM/yyyy").format(dias(7, 0, 0)) + ", "
                        + new SimpleDateFormat("'Reserva' dd/MM/yyyy").format(dias(5, 0, 0)) + "]",
                InicioTest.textos(lista, R.id.data).toString());
        // Same order as the dates: 20:30 is the +9 booking, 19:30 the +7 one and 19:00 the +5 one.
        assertEquals("[20:30, 19:30, 19:00]", InicioTest.textos(lista, R.id.horario).toString());
        // The flags map to the three labels: canceled=true gives cancelada, confirmed=true gives
        // confirmada, and both false gives the waiting text.
        assertEquals("[Reserva cancelada, Aguardando confirmação, Reserva confirmada]",
                InicioTest.textos(lista, R.id.status).toString());
        // Row 0 is the cancelled booking and row 2 the confirmed one; the pending middle row's
        // icon is not checked.
        assertEquals(R.drawable.status_circle_red, shadowOf(((ImageView) lista.getChildAt(0)
                .findViewById(R.id.statusicon)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.status_circle_green, shadowOf(((ImageView) lista.getChildAt(2)
                .findViewById(R.id.statusicon)).getDrawable()).getCreatedFromResId());

        ComandaTest.tocar(lista, 0);
        Intent detalhe = shadowOf(reservas).getNextStartedActivity();
        // The tapped first row must carry the +9 booking's objectId, so the id comes from the
        // backend row and not from the list position.
        assertEquals(nova, detalhe.getStringExtra("idreserva"));
        final ConfirmarReservaActivity tela = abrir(ConfirmarReservaActivity.class, detalhe);
        // The detail screen fetches the booking again; the name field fills only when that answer
        // arrives.
        esperar(() -> texto(tela.getWindow().getDecorView(), R.id.nome).length() > 0);
        assertEquals("Reserva cancelada", texto(tela.getWindow().getDecorView(), R.id.status));
        assertEquals("20:30", texto(tela.getWindow().getDecorView(), R.id.horareserva));

        // The calendar offer: a one-hour event at the booking's time.
        clicar(tela, R.id.adicionaralarme);
        Intent evento = shadowOf(tela).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, evento.getAction());
        assertEquals(dias(9, 20, 30).getTime(), evento.getLongExtra("beginTime", 0));
        // endTime is beginTime plus one hour, so 20:30 on day +9 becomes 21:30 on the same day.
        assertEquals(dias(9, 21, 30).getTime(), evento.getLongExtra("endTime", 0));
        assertFalse(evento.getBooleanExtra("allDay", false));
        // A single event: not all-day and with no recurrence rule.
        assertNull(evento.getStringExtra("rrule"));

        // A new booking from the menu; the list reloads when it comes back.
        shadowOf(reservas).clickMenuItem(R.id.nova_reserva);
        Intent formulario = shadowOf(reservas).getNextStartedActivity();
        // Only the intent's target is checked; the form itself is not opened here.
        assertEquals(NovaReservaActivity.class.getName(), formulario.getComponent().getClassName());
        // A +11 booking is written straight to the backend, standing in for what the form would
        // save, before RESULT_OK is handed back; reaching 4 rows proves the list fetched again
        // rather than kept its old adapter.
        reservaNoBackend(dias(11, 19, 0), false, false);
        shadowOf(reservas).receiveResult(formulario, Activity.RESULT_OK, null);
        esperar(() -> lista.getAdapter().getItemCount() == 4);
    }

    @Test
    public void reservaUmaMesaNumHorarioLivre() throws Exception {
        comUsuarioNovo();
        NovaReservaActivity form = abrir(NovaReservaActivity.class, new Intent());
        View tela = form.getWindow().getDecorView();
        // The form is prefilled from the user signed up by novoUsuario: first and last name joined
        // by a space, and the phone digits shown with the area code in parentheses and a dash.
        assertEquals("Ana Souza", texto(tela, R.id.nome));
        assertEquals(Usuario.getInstance().getEmail(), texto(tela, R.id.email));
        assertEquals("(11) 98888-7777", texto(tela, R.id.telefone));

        ((EditText) form.findViewById(R.id.numeropessoas)).setText("4");
        // The returned Date is rebuilt from the slot text, so later checks compare against the
        // exact slot the form picked.
        Date data = escolherDiaEHorario(form, 20);
        clicar(form, R.id.enviarreserva);
        // The form's send opens the confirmation screen carrying the booking, which shows the same
        // seat count and time.
        ConfirmarReservaActivity confirmar = seguir(form, ConfirmarReservaActivity.class);
        View resumo = confirmar.getWindow().getDecorView();
        assertEquals("4", texto(resumo, R.id.numeropessoas));
        assertEquals(new SimpleDateFormat("HH:mm").format(data), texto(resumo, R.id.horareserva));

        clicar(confirmar, R.id.enviarreserva);
        // The success message comes in a support-library AlertDialog once the save answer reaches
        // the main looper.
        esperar(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        android.support.v7.app.AlertDialog ok = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(confirmar.getString(R.string.reservaok), ((android.widget.TextView) ok.findViewById(android.R.id.message)).getText().toString());
        ok.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Runs the click handler, which sets RESULT_OK; the list screen reloads on that result, as
        // the first test shows.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(confirmar).getResultCode());

        JSONArray salvas = reservasDoUsuario();
        assertEquals(1, salvas.length());
        // The stored date is the UTC form of the local slot: at UTC-3, a 19:00 slot is saved as
        // 22:00:00.000Z on the same day.
        assertEquals(iso().format(data), salvas.getJSONObject(0).getJSONObject("date").getString("iso"));
        assertEquals(4, salvas.getJSONObject(0).getInt("numeroLugares"));
        assertEquals("Ana Souza", salvas.getJSONObject(0).getString("clientName"));
    }

    @Test
    public void formularioRecusaEmailTelefoneECamposFaltando() throws Exception {
        comUsuarioNovo();
        NovaReservaActivity form = abrir(NovaReservaActivity.class, new Intent());
        EditText pessoas = form.findViewById(R.id.numeropessoas);
        EditText email = form.findViewById(R.id.email);
        EditText telefone = form.findViewById(R.id.telefone);

        pessoas.setText("2");
        clicar(form, R.id.enviarreserva);
        // getNextStartedActivity removes the intent it returns, so each null below refers only to
        // the click just made.
        assertNull("sem dia e horário", shadowOf(form).getNextStartedActivity());

        escolherDiaEHorario(form, 22);
        pessoas.setText("");
        clicar(form, R.id.enviarreserva);
        assertNull("sem número de pessoas", shadowOf(form).getNextStartedActivity());

        pessoas.setText("2");
        // An address with no @ is refused.
        email.setText("ana.example.com");
        clicar(form, R.id.enviarreserva);
        assertNull("e-mail inválido", shadowOf(form).getNextStartedActivity());

        email.setText("ana@example.com");
        // Six digits are too few for a phone number.
        telefone.setText("119888");
        clicar(form, R.id.enviarreserva);
        assertNull("telefone curto", shadowOf(form).getNextStartedActivity());

        // Ten digits, without the mask, are accepted, as are all the other fields now.
        telefone.setText("1198888777");
        clicar(form, R.id.enviarreserva);
        assertEquals(ConfirmarReservaActivity.class.getName(),
                shadowOf(form).getNextStartedActivity().getComponent().getClassName());

        // Only the day moves to +23, while the slot still belongs to day +22, and the form refuses
        // that pairing.
        escolherDia(form, 23);
        clicar(form, R.id.enviarreserva);
        assertNull("horário de outro dia", shadowOf(form).getNextStartedActivity());
    }

    /** Another code from fazerReserva (the slot was taken meanwhile) shows its message. */
    @Test
    public void horarioOcupadoMostraAMensagem() throws Exception {
        comUsuarioNovo();
        // The booking at +24 days, 19:00 takes the slot before the confirmation is sent for the
        // same instant.
        Date ocupado = dias(24, 19, 0);
        reservaNoBackend(ocupado, false, false);
        // The booking is built directly and passed in the extras ConfirmarReservaActivity reads,
        // skipping the form whose slot list would hide the taken time.
        Reserva reserva = new Reserva();
        reserva.setNome("Ana Souza");
        reserva.setEmail("ana@example.com");
        reserva.setPhone("(11) 98888-7777");
        reserva.setNumberSeats(2);
        reserva.setObs("");
        reserva.setDate(ocupado);
        Intent intent = new Intent().putExtra("reserva", reserva).putExtra("nova", true);
        final ConfirmarReservaActivity confirmar = abrir(ConfirmarReservaActivity.class, intent);
        clicar(confirmar, R.id.enviarreserva);
        esperar(() -> ComandaTest.snackbar(confirmar) != null);
        assertEquals("Horário indisponível. Escolha outro horário.", ComandaTest.snackbar(confirmar));
        // On this error the screen does not finish, so another time can still be chosen.
        assertFalse(confirmar.isFinishing());
    }

    /** The booking notification opens the menu with RESERVARECEIVED, which goes on to the list. */
    @Test
    public void avisoDeReservaAbreALista() {
        comUsuarioNovo();
        // An explicit intent carrying the message extra and the action that MainActivity forwards
        // on.
        Intent aviso = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), MainActivity.class);
        aviso.putExtra("mensagem", "Sua reserva foi confirmada");
        aviso.setAction("RESERVARECEIVED");
        MainActivity main = abrir(MainActivity.class, aviso);
        // seguir fails unless MainActivity starts ReservasActivity on its own.
        seguir(main, ReservasActivity.class);
    }

    // --- helpers ---

    private static MainActivity comUsuarioNovo() {
        // The first launch brings the app up before novoUsuario calls its DAO; the second returns
        // a MainActivity created with the new user already logged in.
        abrirApp();
        novoUsuario();
        return abrirApp();
    }

    /** Picks the day that many days ahead in the date picker and the first free slot; answers the booking's instant. */
    private static Date escolherDiaEHorario(NovaReservaActivity form, int diasAFrente) {
        Calendar dia = escolherDia(form, diasAFrente);
        // The dialog shown before the tap is kept, so the wait below cannot match a dialog that
        // was already open.
        final Dialog antes = ShadowDialog.getLatestDialog();
        clicar(form, R.id.horareserva);
        esperar(() -> ShadowDialog.getLatestDialog() != antes
                && ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        ListView horarios = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // A day with no free slots fails here with a clear message, not with an index error on the
        // click.
        assertTrue("nenhum horário livre", horarios.getAdapter().getCount() > 0);
        horarios.performItemClick(horarios.getAdapter().getView(0, null, horarios), 0, 0);
        // Runs the item listener, which writes the chosen slot into the horareserva field.
        shadowOf(Looper.getMainLooper()).idle();

        String hora = texto(form.getWindow().getDecorView(), R.id.horareserva);
        // The field holds HH:mm, so "20:30" gives hour substring(0, 2) = 20 and minute
        // substring(3, 5) = 30.
        dia.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hora.substring(0, 2)));
        dia.set(Calendar.MINUTE, Integer.parseInt(hora.substring(3, 5)));
        // Seconds and milliseconds are zeroed, so iso() renders .000Z as the backend stores it.
        dia.set(Calendar.SECOND, 0);
        dia.set(Calendar.MILLISECOND, 0);
        return dia.getTime();
    }

    /** Picks the day that many days ahead in the date picker. */
    private static Calendar escolherDia(NovaReservaActivity form, int diasAFrente) {
        clicar(form, R.id.datareserva);
        // The cast holds because tapping datareserva must leave a DatePickerDialog as the latest
        // dialog.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar dia = Calendar.getInstance();
        dia.add(Calendar.DAY_OF_MONTH, diasAFrente);
        // Calendar.MONTH is zero-based, which is what DatePickerDialog.updateDate takes, so it
        // passes unchanged.
        picker.updateDate(dia.get(Calendar.YEAR), dia.get(Calendar.MONTH), dia.get(Calendar.DAY_OF_MONTH));
        // The positive button fires the picker's date-set listener; idling then lets the form
        // apply it.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The calendar keeps the current time of day, which escolherDiaEHorario overwrites with
        // the slot.
        return dia;
    }

    /** That day ahead at that time, São Paulo time. */
    private static Date dias(int diasAFrente, int hora, int minuto) {
        // dias(9, 20, 30) is nine days from today at 20:30:00.000 in the default zone;
        // Calendar.add rolls month and year as needed.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, diasAFrente);
        c.set(Calendar.HOUR_OF_DAY, hora);
        c.set(Calendar.MINUTE, minuto);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** A booking of the logged-in user written straight to the backend; answers its id. */
    private static String reservaNoBackend(Date data, boolean confirmada, boolean cancelada) throws Exception {
        // A Parse REST body: pointers to the user and the restaurant, and a Date object whose iso
        // field is in UTC.
        JSONObject corpo = new JSONObject()
                .put("client", ponteiro("_User", Usuario.getInstance().getId()))
                .put("company", ponteiro("Company", EMPRESA))
                .put("date", new JSONObject().put("__type", "Date").put("iso", iso().format(data)))
                .put("clientName", "Ana Souza").put("email", "ana@example.com").put("telefone", "(11) 98888-7777")
                .put("numeroLugares", 2).put("observacoes", "").put("confirmed", confirmada).put("canceled", cancelada);
        // Creating the object answers with its objectId, which is returned.
        return backend("POST", "classes/Booking", corpo.toString()).getString("objectId");
    }

    private static SimpleDateFormat iso() {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // The literal 'Z' is only correct because the zone is UTC here: 19:00 in São Paulo at
        // UTC-3 formats as T22:00:00.000Z.
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        return iso;
    }

    private static JSONArray reservasDoUsuario() throws Exception {
        String onde = new JSONObject().put("client", ponteiro("_User", Usuario.getInstance().getId())).toString();
        // The where clause is URL-encoded JSON; matching rows come back under results.
        return backend("GET", "classes/Booking?where=" + URLEncoder.encode(onde, "UTF-8"), null).getJSONArray("results");
    }

    private static JSONObject ponteiro(String classe, String id) throws Exception {
        return new JSONObject().put("__type", "Pointer").put("className", classe).put("objectId", id);
    }
}
