/*
 * Shows a product menu in a RecyclerView, picking one of two row layouts from the company
 * singleton's photo flag: ProdutoViewHolder with an image or ProdutoViewHolderSemImagem with a
 * description. Both bind paths fill the name and price. When an old price is set, they strike it
 * through and show the promotional price and badge. They wire a row tap to itemListener and the
 * add control to listenerAdicionar, and hide the add control when the company has no sale. The
 * same flag chooses the holder in onCreateViewHolder and the cast in onBindViewHolder, so it must
 * not change between the two or the cast fails.
 */
package br.com.calmenia.calmenia.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.calmenia.calmenia.R;
import br.com.calmenia.calmenia.beans.Empresa;
import br.com.calmenia.calmenia.beans.Produto;
import br.com.calmenia.calmenia.listeners.ButtonItemClickListener;
import br.com.calmenia.calmenia.utils.Utils;

import com.squareup.picasso.Picasso;

import java.text.NumberFormat;
import java.util.List;

public class ProdutosAdapter extends RecyclerView.Adapter {
    /**
     * Called on row taps without a null check, so the constructor must receive a non-null
     * listener.
     */
    private ButtonItemClickListener itemListener;
    /**
     * Optional and set after construction; it is checked for null at click time, so it can be set
     * once the rows already exist.
     */
    private ButtonItemClickListener listenerAdicionar;
    private NumberFormat numberFormat;
    private List<Produto> produtos;
    private Empresa empresa;
    private Context context;

    /**
     * One span instance is reused across all rows.
     */
    private static final StrikethroughSpan STRIKE_THROUGH_SPAN = new StrikethroughSpan();

    public void setListenerAdicionar(ButtonItemClickListener listener) {
        this.listenerAdicionar = listener;
    }

    public ProdutosAdapter(Context context, List<Produto> produtos, ButtonItemClickListener itemListener) {
        this.context = context;
        this.produtos = produtos;
        this.itemListener = itemListener;
        this.numberFormat = NumberFormat.getCurrencyInstance();
        // Read once; its flags decide the row layout and whether the add control is shown.
        this.empresa = Empresa.getInstance();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The viewType argument is ignored; only the company flag picks the layout.
        return empresa.isFotoCardapio() ? new ProdutoViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.produto_item, parent, false)) :
                new ProdutoViewHolderSemImagem(LayoutInflater.from(parent.getContext()).inflate(R.layout.produto_item_sem_imagem, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        Produto produto = produtos.get(position);

        if(empresa.isFotoCardapio()) {
            ProdutoViewHolder stub = (ProdutoViewHolder) holder;

            // With a null image a recycled holder's load is cancelled and its picture cleared.
            if(produto.getImagem() != null) {
                Picasso.with(context).load(produto.getImagem()).placeholder(R.drawable.placeholder).fit().into(stub.imagem);
            } else {
                Picasso.with(context).cancelRequest(stub.imagem);
                stub.imagem.setImageResource(R.drawable.placeholder);
            }

            stub.nome.setText(produto.getNome());

            String valor = numberFormat.format(produto.getValor());

            // An old price of 0.0 means no promotion; with valor 8.0 and valorAntigo 10.0, preco
            // shows 10.0 struck through and precoPromocional shows 8.0.
            if (produto.getValorAntigo() != 0.0) {
                String valorAntigo = numberFormat.format(produto.getValorAntigo());

                // The SPANNABLE buffer type makes getText return a Spannable, which the cast on
                // the next line needs.
                stub.preco.setText(valorAntigo, TextView.BufferType.SPANNABLE);
                Spannable spannable = (Spannable) stub.preco.getText();
                spannable.setSpan(STRIKE_THROUGH_SPAN, 0, valorAntigo.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // White at alpha 0x41 (about 25% opacity) dims the struck old price; the else
                // branch restores opaque white because rows are recycled.
                stub.preco.setTextColor(0x41FFFFFF);

                stub.precoPromocional.setVisibility(View.VISIBLE);
                stub.precoPromocional.setText(valor);

                stub.promocao.setVisibility(View.VISIBLE);
            } else {
                stub.preco.setText(valor);
                stub.preco.setTextColor(0xFFFFFFFF);

                stub.promocao.setVisibility(View.GONE);
                stub.precoPromocional.setVisibility(View.GONE);
            }

            // Each bind replaces the listener, so the click reports the position this holder was
            // last bound to.
            stub.adicionar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listenerAdicionar != null) {
                        listenerAdicionar.onClick(position);
                    }
                }
            });
            // A tap anywhere on the row goes to itemListener with the same bound position.
            stub.holder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemListener.onClick(position);
                }
            });
            // The add button is hidden when the company has no sale.
            if(!empresa.isHasSale()) {
                stub.adicionar.setVisibility(View.GONE);
            }
        } else {
            ProdutoViewHolderSemImagem stub = (ProdutoViewHolderSemImagem) holder;

            stub.nome.setText(produto.getNome());

            String valor = numberFormat.format(produto.getValor());

            // Same promotion rule as the image layout: a non-zero old price is struck through and
            // the promo price and badge are shown.
            if (produto.getValorAntigo() != 0.0) {
                String valorAntigo = numberFormat.format(produto.getValorAntigo());

                stub.preco.setText(valorAntigo, TextView.BufferType.SPANNABLE);
                Spannable spannable = (Spannable) stub.preco.getText();
                spannable.setSpan(STRIKE_THROUGH_SPAN, 0, valorAntigo.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                stub.precoPromocional.setVisibility(View.VISIBLE);
                stub.precoPromocional.setText(valor);

                stub.promocao.setVisibility(View.VISIBLE);
            } else {
                stub.preco.setText(valor);

                stub.promocao.setVisibility(View.GONE);
                stub.precoPromocional.setVisibility(View.GONE);
            }

            stub.descricao.setText(produto.getDescricao());

            stub.adicionar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listenerAdicionar != null) {
                        listenerAdicionar.onClick(position);
                    }
                }
            });
            Utils.aplicarFiltroPrimary(stub.adicionar);
            if(!empresa.isHasSale()) {
                stub.adicionar.setVisibility(View.GONE);
            }
            stub.holder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemListener.onClick(position);
                }
            });
        }
    }

    @Override
    public long getItemId(int position) {
        // The item id is the position itself.
        return position;
    }

    @Override
    public int getItemCount() {
        return produtos.size();
    }

    /**
     * Holder for the layout without a photo: it carries a description, and its add control is an
     * ImageView.
     */
    public class ProdutoViewHolderSemImagem extends RecyclerView.ViewHolder {
        TextView nome;
        TextView preco;
        ImageView adicionar;
        View holder;
        TextView descricao;
        ImageView promocao;
        TextView precoPromocional;

        public ProdutoViewHolderSemImagem(View itemView) {
            super(itemView);
            this.holder = itemView;
            nome = (TextView) itemView.findViewById(R.id.nomeproduto);
            preco = (TextView) itemView.findViewById(R.id.valor);
            adicionar = (ImageView) itemView.findViewById(R.id.adicionar);
            descricao = (TextView) itemView.findViewById(R.id.descricaoproduto);
            promocao = (ImageView) itemView.findViewById(R.id.promocao);
            precoPromocional = (TextView) itemView.findViewById(R.id.valorpromocao);

        }
    }

    /**
     * Holder for the photo layout, whose add control is a Button and which has no description.
     */
    public class ProdutoViewHolder extends RecyclerView.ViewHolder {
        ImageView imagem;
        TextView nome;
        TextView preco;
        Button adicionar;
        View holder;
        ImageView promocao;
        TextView precoPromocional;

        public ProdutoViewHolder(View itemView) {
            super(itemView);
            this.holder = itemView;
            imagem = (ImageView) itemView.findViewById(R.id.imagem);
            nome = (TextView) itemView.findViewById(R.id.nomeproduto);
            preco = (TextView) itemView.findViewById(R.id.valor);
            adicionar = (Button) itemView.findViewById(R.id.adicionarcarrinho);
            promocao = (ImageView) itemView.findViewById(R.id.promocao);
            precoPromocional = (TextView) itemView.findViewById(R.id.valorpromocao);
        }
    }
}
