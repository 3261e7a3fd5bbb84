/*
 * Shows an order's items read-only in a RecyclerView with comanda_item rows held by
 * ComandaViewHolder. Each bind builds a title from the quantity, the product name and the
 * flavours, plus a bulleted description of add-ons, composition products and free items. It then
 * shows the note when one is present and the formatted total. There are no buttons or listeners.
 */
package br.com.calmenia.calmenia.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.calmenia.calmenia.R;
import br.com.calmenia.calmenia.beans.ItemPedido;

import java.text.NumberFormat;
import java.util.List;

public class ComandaAdapter extends RecyclerView.Adapter<ComandaViewHolder> {

    private List<ItemPedido> itens;
    private NumberFormat format;

    public ComandaAdapter(List<ItemPedido> itens) {
        this.itens = itens;
        // Currency format for the default locale, shared by all rows.
        this.format = NumberFormat.getCurrencyInstance();
    }

    @Override
    public ComandaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.comanda_item, parent, false);
        return new ComandaViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ComandaViewHolder holder, final int position) {

        ItemPedido item = itens.get(position);

        StringBuilder builderDescricao = new StringBuilder();
        StringBuilder builderTitulo = new StringBuilder();

        // The title starts with the quantity: 2 of "Pizza" with flavours "A" and "B" reads "2x
        // Pizza/A/B".
        builderTitulo.append(item.getQuantidade() + "x ");
        builderTitulo.append(item.getProduto().getNome());


        // One bullet line per add-on, always labelled with a fixed "1x" whatever the item
        // quantity; each line ends with a newline.
        if (item.getAdicionais() != null && item.getAdicionais().size() > 0) {
            for (int i = 0; i < item.getAdicionais().size(); i++) {
                builderDescricao.append("• 1x adicional de " + item.getAdicionais().get(i).getNome());
                builderDescricao.append("\n");
            }
        }

        if (item.getComposicoes() != null && item.getComposicoes().size() > 0) {
            for (int i = 0; i < item.getComposicoes().size(); i++) {
                // Inner product and item lists are read without null checks, so they must be
                // non-null for every composition or free-item group present.
                for (int j = 0; j < item.getComposicoes().get(i).getProdutos().size(); j++) {
                    builderDescricao.append("• " + item.getComposicoes().get(i).getProdutos().get(j).getNome());
                    builderDescricao.append("\n");
                }
            }
        }

        if (item.getItensFree() != null && item.getItensFree().size() > 0) {
            for (int i = 0; i < item.getItensFree().size(); i++) {
                for (int j = 0; j < item.getItensFree().get(i).getItens().size(); j++) {
                    builderDescricao.append("• " + item.getItensFree().get(i).getItens().get(j).getNome());
                    builderDescricao.append("\n");
                }
            }
        }

        if (item.getSabores() != null && item.getSabores().size() > 0) {
            for (int i = 0; i < item.getSabores().size(); i++) {
                builderTitulo.append("/");
                builderTitulo.append(item.getSabores().get(i).getNome());
            }
        }

        // The description is set even when empty, so a recycled row never keeps another item's
        // lines.
        holder.descricao.setText(builderDescricao.toString());
        holder.nome.setText(builderTitulo.toString());

        // A null or empty note hides the view; any other text is shown below an "Observação:"
        // heading on its own line.
        if (item.getObservacao() != null && !item.getObservacao().equals("")) {
            holder.observacao.setText("Observação:\n" + item.getObservacao());
            holder.observacao.setVisibility(View.VISIBLE);
        } else {
            holder.observacao.setVisibility(View.GONE);
        }

        // The total comes from the item and is only formatted here.
        holder.valortotal.setText(format.format(item.getValorTotal()));
    }

    @Override
    public int getItemCount() {
        return itens.size();
    }
}
