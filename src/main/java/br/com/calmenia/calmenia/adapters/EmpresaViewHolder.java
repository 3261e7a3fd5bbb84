/*
 * Caches the title, address and selection-mark views of one inflated row, so EmpresaAdapter can
 * fill them on each bind without searching again.
 */
package br.com.calmenia.calmenia.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.calmenia.calmenia.R;

public class EmpresaViewHolder extends RecyclerView.ViewHolder {

    public TextView titulo, endereco;
    public ImageView selecionado;

    public EmpresaViewHolder(View itemView) {
        super(itemView);

        titulo = (TextView) itemView.findViewById(R.id.titulo);
        endereco = (TextView) itemView.findViewById(R.id.endereco);
        selecionado = (ImageView) itemView.findViewById(R.id.selecionado);
    }
}
