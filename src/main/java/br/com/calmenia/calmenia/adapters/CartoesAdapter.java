/*
 * Lists saved cards in a RecyclerView with cartao_item rows. Each row shows a masked number ending
 * in the card's last digits, a payment-method icon that MercadoPagoUtil resolves from the card's
 * payment id, and a mark when the card is selected. A long press hands the row position to the
 * CartaoListener supplied by the caller.
 */
package br.com.calmenia.calmenia.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.calmenia.calmenia.R;
import br.com.calmenia.calmenia.beans.Cartao;

import com.mercadopago.util.MercadoPagoUtil;

import java.util.List;

public class CartoesAdapter extends RecyclerView.Adapter<CartoesAdapter.ViewHolder> {

    private Context context;
    private List<Cartao> cartoes;
    /**
     * Called on every long press without a null check, so it must not be null.
     */
    private CartaoListener listener;

    public CartoesAdapter(Context context, List<Cartao> cartoes, CartaoListener listener) {
        this.context = context;
        this.cartoes = cartoes;
        this.listener = listener;
    }

    public interface CartaoListener {

        void onLongClickListener(int position);

    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * The whole row, kept so the long-press handler can be set on it.
         */
        public View view;

        public TextView numeroCartao;
        public ImageView selecionado, imagemCartao;

        public ViewHolder(View v) {
            super(v);

            view = v;

            numeroCartao = (TextView) v.findViewById(R.id.numerocartao);
            imagemCartao = (ImageView) v.findViewById(R.id.iconcartao);
            selecionado = (ImageView) v.findViewById(R.id.selecionado);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cartao_item, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        Cartao cartao = cartoes.get(position);

        // Only the last digits come from the card; the rest is a fixed mask.
        holder.numeroCartao.setText("**** **** **** " + cartao.getUltimosDigitos());
        holder.imagemCartao.setImageResource(MercadoPagoUtil.getPaymentMethodIcon(context, cartao.getPaymentId()));

        // INVISIBLE rather than GONE keeps the mark's space, so rows stay aligned whether selected
        // or not.
        if (cartao.isSelecionado())
            holder.selecionado.setVisibility(View.VISIBLE);
        else
            holder.selecionado.setVisibility(View.INVISIBLE);

        holder.view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.onLongClickListener(position);
                // Returning false reports the long press as not consumed.
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return cartoes.size();
    }
}
