/*
 * Lists reservations, one reserva_item row each, showing the date line, a status text with a
 * coloured icon, the customer name and the time. The status follows the two flags: with neither
 * set it is awaiting confirmation (yellow), when cancelled it is red, and otherwise it is
 * confirmed (green). Date and time come from the same reservation date through two formatters.
 */
package br.com.calmenia.calmenia.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.calmenia.calmenia.R;
import br.com.calmenia.calmenia.beans.Reserva;

import java.text.SimpleDateFormat;
import java.util.List;

public class ReservasAdapter extends RecyclerView.Adapter<ReservasViewHolder> {

    private List<Reserva> reservas;
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat hourFormat;

    public ReservasAdapter(List<Reserva> reservas){
        this.reservas = reservas;
        // The quoted 'Reserva' is literal text, so the date prints as that word followed by
        // day/month/year.
        this.dateFormat = new SimpleDateFormat("'Reserva' dd/MM/yyyy");
        this.hourFormat = new SimpleDateFormat("HH:mm");
    }

    @Override
    public ReservasViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.reserva_item, parent, false);
        return new ReservasViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ReservasViewHolder holder, int position) {
        Reserva reserva = reservas.get(position);

        holder.data.setText(dateFormat.format(reserva.getDate()));
        // Cancellation is checked before confirmation, so a reservation flagged both ways shows as
        // cancelled.
        if(!reserva.isCanceled() && !reserva.isConfirmed()) {
            holder.status.setText("Aguardando confirmação");
            holder.statusIcon.setImageResource(R.drawable.status_circle_yellow);
        } else if(reserva.isCanceled()) {
            holder.status.setText("Reserva cancelada");
            holder.statusIcon.setImageResource(R.drawable.status_circle_red);
        } else {
            holder.status.setText("Reserva confirmada");
            holder.statusIcon.setImageResource(R.drawable.status_circle_green);
        }
        holder.nomeCliente.setText(reserva.getNome());
        holder.horario.setText(hourFormat.format(reserva.getDate()));
    }

    @Override
    public int getItemCount() {
        return reservas.size();
    }
}
