/*
 * Backs an AdapterView with variation items, each row showing the variation name, "valor: " with
 * the price as currency, and a mark that is visible only for selected items. getView reuses
 * convertView when the list passes one, reading the cached Stub from its tag and inflating a new
 * row only otherwise. The adapter keeps a reference to the caller's list, so counts and items
 * follow it.
 */
package br.com.calmenia.calmenia.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.calmenia.calmenia.R;
import br.com.calmenia.calmenia.beans.VariacaoItem;

import java.text.NumberFormat;
import java.util.List;

public class VariacaoAdapter extends BaseAdapter {

    private List<VariacaoItem> variacaoItens;
    private Context context;
    private NumberFormat numberFormat;

    public VariacaoAdapter(Context context, List<VariacaoItem> variacaoItens) {
        this.context = context;
        this.variacaoItens = variacaoItens;
        this.numberFormat = NumberFormat.getCurrencyInstance();
    }

    @Override
    public int getCount() {
        return variacaoItens.size();
    }

    @Override
    public Object getItem(int position) {
        return variacaoItens.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The item id is the position itself.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VariacaoItem variacaoItem = variacaoItens.get(position);

        Stub stub;

        // A new row caches its views in a Stub stored as the tag; recycled rows read it back, so
        // the tag must stay a Stub.
        if(convertView == null){
            stub = new Stub();
            convertView  = View.inflate(context, R.layout.variacao_item, null);
            stub.nome = (TextView) convertView.findViewById(R.id.nome);
            stub.valor = (TextView) convertView.findViewById(R.id.valor);
            stub.selecionado = (ImageView) convertView.findViewById(R.id.selected);
            convertView.setTag(stub);
        }else{
            stub = (Stub) convertView.getTag();
        }

        stub.nome.setText(variacaoItem.getVariacao().getNome());
        stub.valor.setText("valor: " + numberFormat.format(variacaoItem.getValor()));

        if (variacaoItem.isSelected()) {
            stub.selecionado.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the mark's space, so unselected rows keep the same
            // layout.
            stub.selecionado.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    /**
     * Holds a row's child views so a recycled row skips findViewById.
     */
    class Stub {
        TextView nome;
        ImageView selecionado;
        TextView valor;
    }
}
