/*
 * Binds a list of orders to RecyclerView rows, one meus_pedidos_item row per order.
 * onCreateViewHolder inflates a row and the nested ViewHolder looks up its child views once.
 * onBindViewHolder then fills them from the order at that position: a title built from its return
 * fields, a currency total, a status icon loaded through Picasso, payment and order-type labels,
 * and the order time. The adapter keeps a reference to the caller's list, so getItemCount follows
 * that list's current size.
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
import br.com.calmenia.calmenia.beans.FormaPagamento;
import br.com.calmenia.calmenia.beans.Pedido;

import com.squareup.picasso.Picasso;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.List;

public class PedidosAdapter extends RecyclerView.Adapter<PedidosAdapter.ViewHolder>{

    private Context context;
    private List<Pedido> pedidos;
    private NumberFormat format;
    /**
     * Prints only hour and minute, so an order at 14:05 shows as "às 14:05".
     */
    private SimpleDateFormat sdf;

    public PedidosAdapter(Context context, List<Pedido> pedidos) {
        this.context = context;
        this.pedidos = pedidos;
        this.format = NumberFormat.getCurrencyInstance();
        this.sdf = new SimpleDateFormat("HH:mm");
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.meus_pedidos_item, null);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Pedido pedido = pedidos.get(position);

        // With return fields, the title joins each field name and value, e.g. two fields give "A:
        // 1, B: 2"; without them it falls back to "PEDIDO #" plus the id.
        if(pedido.getPedidoCampoDeRetornos() != null) {
            StringBuilder builder = new StringBuilder();

            for (int i = 0; i < pedido.getPedidoCampoDeRetornos().size(); i++) {
                builder.append(pedido.getPedidoCampoDeRetornos().get(i).getCampoRetorno().getNome() + ": " + pedido.getPedidoCampoDeRetornos().get(i).getValor());

                // The separator goes only between entries, so the last one has no trailing comma.
                if (i != pedido.getPedidoCampoDeRetornos().size() - 1) {
                    builder.append(", ");
                }
            }

            holder.pedido.setText(builder.toString());
        } else {
            holder.pedido.setText("PEDIDO #" + pedido.getId());
        }

        // The shown value adds the delivery fee, e.g. total 20.0 plus delivery 5.0 is formatted as
        // 25.0 in the default locale's currency.
        holder.valorTotal.setText(format.format(pedido.getTotal() + pedido.getValorEntrega()));
        Picasso.with(context).load(pedido.getStatusPedido().getIcone()).into(holder.statusIcon);
        holder.status.setText(pedido.getStatusPedido().getNome());

        // Any payment form other than debit, credit or cheque lands in the cash branch.
        if (pedido.getFormaPagamento() == FormaPagamento.DEBITO) {
            holder.formaPagamento.setText("Cartão de débito");
        } else if (pedido.getFormaPagamento() == FormaPagamento.CREDITO) {
            holder.formaPagamento.setText("Cartão de crédito");
        } else if (pedido.getFormaPagamento() == FormaPagamento.CHEQUE) {
            holder.formaPagamento.setText("Cheque");
        } else {
            holder.formaPagamento.setText("Dinheiro ");
            // Change is mentioned only when non-zero; the trailing space in "Dinheiro " separates
            // it from the appended parenthesis.
            if (pedido.getTrocoPara() != 0) {
                holder.formaPagamento.append("(troco para " +
                        format.format(pedido.getTrocoPara()) + ")");
            }
        }

        // When the order type is null the label is cleared, so a recycled row shows no old type.
        holder.tipopedido.setText("");
        if(pedido.getTipoPedido() != null){
            // A type that matches none of these cases keeps the empty label set just above.
            switch (pedido.getTipoPedido()){
                case KONDELIVERY:
                    holder.tipopedido.setText("Delivery");
                    break;
                case KTAKEOUT:
                    holder.tipopedido.setText("Retirada");
                    break;
                case KONSITE:
                    holder.tipopedido.setText("No local");
                    break;

            }
        }

        holder.horario.setText("às " + this.sdf.format(pedido.getDataPedido()));
        // The tag lets code holding the row view get back its order.
        holder.view.setTag(pedido);
    }

    @Override
    public int getItemCount() {
        return pedidos.size();
    }

    /**
     * Caches the row's child views found once at creation, so each bind only sets values.
     */
    class ViewHolder extends RecyclerView.ViewHolder{
        public View view;
        public TextView pedido;
        public TextView horario;
        public TextView valorTotal;
        public ImageView statusIcon;
        public TextView status;
        public TextView formaPagamento;
        public TextView tipopedido;

        public ViewHolder(View itemView) {
            super(itemView);
            this.view = itemView;
            this.pedido = (TextView) itemView.findViewById(R.id.pedido);
            this.horario = (TextView) itemView.findViewById(R.id.horario);
            this.valorTotal = (TextView) itemView.findViewById(R.id.valortotal);
            this.statusIcon = (ImageView) itemView.findViewById(R.id.statusicon);
            this.status = (TextView) itemView.findViewById(R.id.status);
            this.formaPagamento = (TextView) itemView.findViewById(R.id.formapagamento);
            this.tipopedido = (TextView) itemView.findViewById(R.id.tipopedido);

        }
    }

}
