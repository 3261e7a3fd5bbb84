/*
 * Looks up the views of one inflated carrinho_item row once, and CarrinhoAdapter fills them on
 * every bind: the name, description, note, quantity and total texts, plus the minus and plus
 * buttons. The fields are public so the adapter writes to them directly without searching again.
 */
package br.com.calmenia.calmenia.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import br.com.calmenia.calmenia.R;

public class CarrinhoViewHolder extends RecyclerView.ViewHolder {

    public TextView nome, descricao, observacao, quantidade, valortotal;
    public ImageButton menos, mais;

    public CarrinhoViewHolder(View itemView) {
        super(itemView);

        nome = (TextView) itemView.findViewById(R.id.nome);
        descricao = (TextView) itemView.findViewById(R.id.descricao);
        observacao = (TextView) itemView.findViewById(R.id.observacao);
        menos = (ImageButton) itemView.findViewById(R.id.menos);
        mais = (ImageButton) itemView.findViewById(R.id.mais);
        quantidade = (TextView) itemView.findViewById(R.id.quantidade);
        valortotal = (TextView) itemView.findViewById(R.id.valortotal);
    }
}
