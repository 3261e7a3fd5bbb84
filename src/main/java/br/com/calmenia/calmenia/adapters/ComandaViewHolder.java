/*
 * Looks up the four text views of a comanda row once, so the adapter can fill them on each bind
 * without searching the layout again.
 */
package br.com.calmenia.calmenia.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import br.com.calmenia.calmenia.R;

/**
 * Holds the views of one comanda row; like CarrinhoViewHolder but without quantity buttons.
 */
public class ComandaViewHolder extends RecyclerView.ViewHolder {

    public TextView nome, descricao, observacao, valortotal;

    /**
     * Each id must exist in the row layout passed in; if one is missing, its field stays null.
     */
    public ComandaViewHolder(View itemView) {
        super(itemView);

        nome = (TextView) itemView.findViewById(R.id.nome);
        descricao = (TextView) itemView.findViewById(R.id.descricao);
        observacao = (TextView) itemView.findViewById(R.id.observacao);
        valortotal = (TextView) itemView.findViewById(R.id.valortotal);
    }
}
