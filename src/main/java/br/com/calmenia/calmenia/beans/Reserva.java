/*
 * Holds a booking, either read from Parse by getInstance or filled in through the setters, and
 * crosses screens as a Parcelable written one field at a time. writeToParcel and the Parcel
 * constructor must stay in step: same fields, same order, same types, or later values are read
 * from the wrong bytes. Id, confirmed and canceled have no setters and are set only by
 * getInstance.
 */
package br.com.calmenia.calmenia.beans;

import android.os.Parcel;
import android.os.Parcelable;

import com.parse.ParseObject;

import java.util.Date;

/**
 * Table booking (Parse class "Booking"), parcelled field by field.
 */
public class Reserva implements Parcelable {

    private String id;
    private String nome;
    private String email;
    private int numberSeats;
    private String phone;
    private String obs;
    private Date date;
    /**
     * Status flags filled only by getInstance; a booking built through the setters keeps both
     * false.
     */
    private boolean confirmed;
    private boolean canceled;

    public Reserva() {

    }

    /**
     * Read order must match write order; a null date travels as -1.
     */
    protected Reserva(Parcel in) {
        // Strings may be null here, since Parcel.writeString and readString carry null through.
        this.id = in.readString();
        this.nome = in.readString();
        this.email = in.readString();
        this.numberSeats = in.readInt();
        this.phone = in.readString();
        this.obs = in.readString();
        // The date travels as epoch milliseconds; -1 is read back as a null date, and any other
        // value becomes a Date at that instant.
        long time = in.readLong();
        this.date = time == -1 ? null : new Date(time);
        // Each boolean travels as one byte, written as 1 or 0; any non-zero byte reads as true.
        this.confirmed = in.readByte() != 0;
        this.canceled = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(nome);
        dest.writeString(email);
        dest.writeInt(numberSeats);
        dest.writeString(phone);
        dest.writeString(obs);
        // A null date is written as -1 so the constructor can tell it apart and restore null.
        dest.writeLong(date != null ? date.getTime() : -1);
        dest.writeByte((byte) (confirmed ? 1 : 0));
        dest.writeByte((byte) (canceled ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Reserva> CREATOR = new Creator<Reserva>() {
        @Override
        public Reserva createFromParcel(Parcel in) {
            return new Reserva(in);
        }

        @Override
        public Reserva[] newArray(int size) {
            return new Reserva[size];
        }
    };

    public String getId() {
        return id;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getNumberSeats() {
        return numberSeats;
    }

    public void setNumberSeats(int numberSeats) {
        this.numberSeats = numberSeats;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getObs() {
        return obs;
    }

    public void setObs(String obs) {
        this.obs = obs;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Absent strings and date stay null; absent numbers and flags read as 0 and false.
     */
    public static Reserva getInstance(ParseObject object) {
        Reserva reserva = new Reserva();
        // The object must be non-null, because its id is read without a check; the id has no
        // setter, so a booking built in the app keeps a null id.
        reserva.id = object.getObjectId();
        if (object.containsKey("clientName")) reserva.nome = object.getString("clientName");
        if (object.containsKey("email")) reserva.email = object.getString("email");
        reserva.numberSeats = object.getInt("numeroLugares");
        if (object.containsKey("telefone")) reserva.phone = object.getString("telefone");
        if (object.containsKey("observacoes")) reserva.obs = object.getString("observacoes");
        if (object.containsKey("date")) reserva.date = object.getDate("date");
        reserva.confirmed = object.getBoolean("confirmed");
        reserva.canceled = object.getBoolean("canceled");
        return reserva;
    }
}
