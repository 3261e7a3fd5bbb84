/*
 * Shows free-text options as rows of free_text_item, each with a name and a check mark, and reuses
 * recycled rows through a Stub stored in the view tag.
 */
package br.com.calmenia.calmenia.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.calmenia.calmenia.R;
import br.com.calmenia.calmenia.beans.ItemFreeText;

import java.util.List;

public class FreeTextAdapter extends BaseAdapter {

    private Context context;
    private List<ItemFreeText> itens;

    public FreeTextAdapter(Context context, List<ItemFreeText> itens) {
        this.context = context;
        this.itens = itens;
    }

    @Override
    public int getCount() {
        return itens.size();
    }

    @Override
    public Object getItem(int position) {
        return itens.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ItemFreeText itemFreeText = itens.get(position);

        Stub stub;
        // Views are found once per inflated row and cached in the tag.
        if (convertView == null) {
            stub = new Stub();

            convertView = View.inflate(context, R.layout.free_text_item, null);

            stub.nome = (TextView) convertView.findViewById(R.id.nome);
            stub.selecionada = (ImageView) convertView.findViewById(R.id.selected);

            convertView.setTag(stub);
        } else {
            stub = (Stub) convertView.getTag();
        }

        stub.nome.setText(itemFreeText.getNome());

        // GONE removes the mark's space when the option is unselected, and setting it on each bind
        // clears a mark left by a recycled row.
        if (itemFreeText.isSelecionado())
            stub.selecionada.setVisibility(View.VISIBLE);
        else
            stub.selecionada.setVisibility(View.GONE);

        return convertView;
    }

    /**
     * Holds the name and mark views of one row.
     */
    class Stub {
        TextView nome;
        ImageView selecionada;
    }
}
