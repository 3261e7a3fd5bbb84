/*
 * Binds a list of products, shown as add-on choices, to rows of the variacao_item layout, one row
 * per product. getView reuses recycled rows through the Stub held in the view tag, then writes the
 * name, the price and the selection mark. When a variation item is given, a product's price is
 * replaced by that item's price from the product's own variation groups. The esconderPreco flag
 * hides the price text completely.
 */
package br.com.calmenia.calmenia.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.calmenia.calmenia.R;
import br.com.calmenia.calmenia.beans.Produto;
import br.com.calmenia.calmenia.beans.VariacaoItem;

import java.text.NumberFormat;
import java.util.List;

public class AdicionaisAdapter extends BaseAdapter {

    private Context context;
    private List<Produto> produtos;
    private VariacaoItem variacao;
    private boolean esconderPreco;
    /**
     * Currency format for the device's default locale, created once and reused for every row.
     */
    private NumberFormat numberFormat;

    public AdicionaisAdapter(Context context, List<Produto> produtos, boolean esconderPreco, VariacaoItem variacao) {
        this.context = context;
        this.produtos = produtos;
        this.variacao = variacao;
        this.esconderPreco = esconderPreco;
        this.numberFormat = NumberFormat.getCurrencyInstance();
    }

    @Override
    public int getCount() {
        return produtos.size();
    }

    @Override
    public Object getItem(int position) {
        return produtos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id, so an id follows the position and not the product.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Produto produto = produtos.get(position);

        Stub stub;
        if (convertView == null) {
            stub = new Stub();

            // Inflating once and caching the found views in the tag lets recycled rows skip
            // findViewById.
            convertView = View.inflate(context, R.layout.variacao_item, null);

            stub.nome = (TextView) convertView.findViewById(R.id.nome);
            stub.valor = (TextView) convertView.findViewById(R.id.valor);
            stub.selecionado = (ImageView) convertView.findViewById(R.id.selected);

            convertView.setTag(stub);
        } else {
            stub = (Stub) convertView.getTag();
        }

        stub.nome.setText(produto.getNome());
        // The base price is written on every bind, so a recycled row never keeps the variation
        // price of the product it showed before.
        stub.valor.setText("valor: "+numberFormat.format(produto.getValor()));
        if(esconderPreco){
            stub.valor.setVisibility(View.GONE);
        } else {
            stub.valor.setVisibility(View.VISIBLE);
        }

        if (produto.isSelecionado())
            stub.selecionado.setVisibility(View.VISIBLE);
        else
            stub.selecionado.setVisibility(View.GONE);

        // Use the price of the chosen variation when the product defines one
        if (variacao != null && produto.getVariacoesProdutos() != null) {
            // Each group whose items contain the chosen variation, as judged by VariacaoItem
            // equality, overwrites the text with that item's value; if several groups match, the
            // last one wins. Example: a base of 10.00 and a matching item of 12.50 shows 12.50 in
            // currency format. Only the text changes; the visibility stays as set above.
            for (int i = 0; i < produto.getVariacoesProdutos().size(); i++) {
                if (produto.getVariacoesProdutos().get(i).getVariacoesItens() != null &&
                        produto.getVariacoesProdutos().get(i).getVariacoesItens().contains(variacao)) {
                    stub.valor.setText("valor: " + numberFormat.format(produto.getVariacoesProdutos().get(i).getVariacoesItens().get(produto.getVariacoesProdutos().get(i).getVariacoesItens().indexOf(variacao)).getValor()));
                }
            }
        }

        return convertView;
    }

    /**
     * Holds a row's views so that later binds reach them through the tag.
     */
    class Stub {
        TextView nome;
        TextView valor;

        ImageView selecionado;

    }
}
