/*
 * Feeds the cart's order items to a RecyclerView using carrinho_item rows held by
 * CarrinhoViewHolder. Each bind builds a title from the product name plus its flavours and a
 * bulleted description from add-ons, compositions and free items, then fills in quantity, note and
 * total. The minus and plus buttons report the bound position to the two ButtonItemClickListener
 * callbacks supplied by the caller, and the callers are the ones that change the list.
 */
package br.com.calmenia.calmenia.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.calmenia.calmenia.R;
import br.com.calmenia.calmenia.beans.ItemPedido;
import br.com.calmenia.calmenia.listeners.ButtonItemClickListener;

import java.text.NumberFormat;
import java.util.List;

public class CarrinhoAdapter extends RecyclerView.Adapter<CarrinhoViewHolder> {

    private Context context;
    private List<ItemPedido> itemPedidos;
    private NumberFormat format;
    /**
     * Either listener may be null; the matching button then does nothing.
     */
    private ButtonItemClickListener menosListener, maisListener;

    public CarrinhoAdapter(Context context, List<ItemPedido> itemPedidos, ButtonItemClickListener menosListener, ButtonItemClickListener maisListener) {
        this.context = context;
        this.itemPedidos = itemPedidos;
        this.format = NumberFormat.getCurrencyInstance();
        this.menosListener = menosListener;
        this.maisListener = maisListener;
    }

    @Override
    public CarrinhoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent with attachToRoot false gives the row the parent's layout
        // params and leaves attaching it to the RecyclerView.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.carrinho_item, parent, false);
        return new CarrinhoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CarrinhoViewHolder holder, final int position) {

        ItemPedido item = itemPedidos.get(position);

        StringBuilder builderDescricao = new StringBuilder();
        StringBuilder builderTitulo = new StringBuilder();

        builderTitulo.append(item.getProduto().getNome());


        // The description order is fixed: add-ons, then composition products, then free items.
        // Each line is a bullet ended by a newline, so a non-empty description always ends with a
        // newline.
        if (item.getAdicionais() != null && item.getAdicionais().size() > 0) {
            for (int i = 0; i < item.getAdicionais().size(); i++) {
                builderDescricao.append("• 1x adicional de " + item.getAdicionais().get(i).getNome());
                builderDescricao.append("\n");
            }
        }

        if (item.getComposicoes() != null && item.getComposicoes().size() > 0) {
            for (int i = 0; i < item.getComposicoes().size(); i++) {
                // Each composition's product list is read without a null check, so it must be
                // non-null; the same holds for each free-item group's item list below.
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

        // Flavours extend the title with slashes: product "Pizza" with flavours "A" and "B" gives
        // "Pizza/A/B".
        if (item.getSabores() != null && item.getSabores().size() > 0) {
            for (int i = 0; i < item.getSabores().size(); i++) {
                builderTitulo.append("/");
                builderTitulo.append(item.getSabores().get(i).getNome());
            }
        }

        holder.descricao.setText(builderDescricao.toString());
        holder.nome.setText(builderTitulo.toString());

        // A null or empty note hides the view, so a recycled row shows no note left over from
        // another item.
        if (item.getObservacao() != null && !item.getObservacao().equals("")) {
            holder.observacao.setText("Observação:\n" + item.getObservacao());
            holder.observacao.setVisibility(View.VISIBLE);
        } else {
            holder.observacao.setVisibility(View.GONE);
        }

        // Appending "" turns the int into text; setText(int) would instead look up a string
        // resource by that number.
        holder.quantidade.setText(item.getQuantidade() + "");

        // The listeners capture the position given to this bind and pass it on unchanged.
        holder.menos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menosListener != null)
                    menosListener.onClick(position);
            }
        });

        holder.mais.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (maisListener != null)
                    maisListener.onClick(position);
            }
        });

        // The total comes from the item and is only formatted here, as default-locale currency.
        holder.valortotal.setText(format.format(item.getValorTotal()));
    }

    @Override
    public int getItemCount() {
        return itemPedidos.size();
    }
}
