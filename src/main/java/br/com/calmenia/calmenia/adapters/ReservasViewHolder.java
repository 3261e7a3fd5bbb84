/*
 * Holds the views of one reservation row, found by id once when the row is created, so
 * ReservasAdapter can fill them on each bind without searching again.
 */
package br.com.calmenia.calmenia.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.calmenia.calmenia.R;

public class ReservasViewHolder extends RecyclerView.ViewHolder {

    public TextView data;
    public ImageView statusIcon;
    public TextView status;
    public TextView nomeCliente;
    public TextView horario;

    public ReservasViewHolder(View itemView) {
        super(itemView);
        data = (TextView) itemView.findViewById(R.id.data);
        statusIcon = (ImageView) itemView.findViewById(R.id.statusicon);
        status = (TextView) itemView.findViewById(R.id.status);
        nomeCliente = (TextView) itemView.findViewById(R.id.nomecliente);
        horario = (TextView) itemView.findViewById(R.id.horario);
    }

}
