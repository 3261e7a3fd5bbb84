package br.com.calmenia.calmenia.beans;

import com.parse.ParseObject;

import java.util.Calendar;
import java.util.Date;

/**
 * One opening interval of the company (Parse class "CompanyHorario"). The "HH:mm" strings are
 * turned into times on today's date, so they can be compared with new Date().
 */
public class Horario {

    private Date dateIni;
    private Date dateFim;

    public Horario() {

    }

    public Date getDateIni() {
        return dateIni;
    }

    public Date getDateFim() {
        return dateFim;
    }

    /**
     * An absent time stays null.
     */
    public static Horario getInstance(ParseObject object) {
        Horario horario = new Horario();
        if (object.containsKey("horaInicio")) horario.dateIni = hoje(object.getString("horaInicio"));
        if (object.containsKey("horaFim")) horario.dateFim = hoje(object.getString("horaFim"));
        return horario;
    }

    /**
     * "18:30" gives today at 18:30:00.000 in the device time zone.
     */
    private static Date hoje(String hora) {
        String[] partes = hora.trim().split(":");
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(partes[0].trim()));
        c.set(Calendar.MINUTE, Integer.parseInt(partes[1].trim()));
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }
}
