/*
 * Lists companies in a RecyclerView, reusing the endereco_item layout. The title line shows the
 * value of getRazaosocial, the second line the company's address, and a mark appears for the
 * selected company.
 */
package br.com.calmenia.calmenia.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.calmenia.calmenia.R;
import br.com.calmenia.calmenia.beans.Empresa;

import java.util.List;

public class EmpresaAdapter extends RecyclerView.Adapter<EmpresaViewHolder> {

    private List<Empresa> empresas;

    public EmpresaAdapter(List<Empresa> empresas) {
        this.empresas = empresas;
    }

    @Override
    public EmpresaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent with attachToRoot false gives the row the parent's layout
        // params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.endereco_item, parent, false);
        return new EmpresaViewHolder(view);
    }

    @Override
    public void onBindViewHolder(EmpresaViewHolder holder, int position) {
        holder.titulo.setText(empresas.get(position).getRazaosocial());
        holder.endereco.setText(empresas.get(position).getEndereco());

        // INVISIBLE keeps the mark's space so that unselected rows line up with selected ones.
        if(empresas.get(position).isSelecionado())
            holder.selecionado.setVisibility(View.VISIBLE);
        else
            holder.selecionado.setVisibility(View.INVISIBLE);
    }

    @Override
    public int getItemCount() {
        return empresas.size();
    }
}
