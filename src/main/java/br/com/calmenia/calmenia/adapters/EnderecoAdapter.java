/*
 * Binds addresses to ListView rows of endereco_item and reuses recycled rows through a Stub kept
 * in the view tag. Each row shows the address title and one line built from street, number,
 * optional complement, district, city, state and postal code. The hideSelected flag removes the
 * selection mark from every row; otherwise the mark follows each address's selected state.
 */
package br.com.calmenia.calmenia.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.calmenia.calmenia.R;
import br.com.calmenia.calmenia.beans.Endereco;

import java.util.List;

public class EnderecoAdapter extends BaseAdapter {

    private Context context;
    private List<Endereco> enderecoList;
    /**
     * When true, this overrides the selected state of every address.
     */
    private boolean hideSelected;

    public EnderecoAdapter(Context context, List<Endereco> enderecoList, boolean hideSelected) {
        this.context = context;
        this.enderecoList = enderecoList;
        this.hideSelected = hideSelected;
    }

    @Override
    public int getCount() {
        return enderecoList.size();
    }

    @Override
    public Object getItem(int position) {
        return enderecoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, whatever its position.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Endereco endereco = enderecoList.get(position);

        Stub stub;
        if (convertView == null) {
            stub = new Stub();

            // Views are found once per inflated row and cached in the tag for reuse.
            convertView = View.inflate(context, R.layout.endereco_item, null);

            stub.titulo = (TextView) convertView.findViewById(R.id.titulo);
            stub.endereco = (TextView) convertView.findViewById(R.id.endereco);
            stub.selecionado = (ImageView) convertView.findViewById(R.id.selecionado);

            convertView.setTag(stub);
        } else {
            stub = (Stub) convertView.getTag();
        }

        // Order matters: hideSelected is checked first, so it wins even for a selected address.
        // GONE frees the mark's space, while INVISIBLE keeps it so selectable rows stay aligned.
        if (hideSelected) {
            stub.selecionado.setVisibility(View.GONE);
        } else if (!endereco.isSelecionado()) {
            stub.selecionado.setVisibility(View.INVISIBLE);
        } else {
            stub.selecionado.setVisibility(View.VISIBLE);
        }

        stub.titulo.setText(endereco.getTitulo());
        StringBuilder builderEndereco = new StringBuilder();
        builderEndereco.append(endereco.getEndereco());
        builderEndereco.append(", ");
        builderEndereco.append(endereco.getNumero());
        // Only null leaves out the complement. Without one the line reads "street, number -
        // district, city - state, postal code"; with one it reads "street, number, complement -
        // district, city - state, postal code".
        if (endereco.getComplemento() == null) {
            builderEndereco.append(" - ");
        } else {
            builderEndereco.append(", ");
            builderEndereco.append(endereco.getComplemento());
            builderEndereco.append(" - ");
        }
        builderEndereco.append(endereco.getBairro());
        builderEndereco.append(", ");
        builderEndereco.append(endereco.getCidade());
        builderEndereco.append(" - ");
        builderEndereco.append(endereco.getEstado());
        builderEndereco.append(", ");
        builderEndereco.append(endereco.getCep());

        stub.endereco.setText(builderEndereco.toString());

        return convertView;
    }

    /**
     * Holds one row's views so later binds reach them through the tag.
     */
    private class Stub {
        TextView titulo;
        TextView endereco;

        ImageView selecionado;

    }
}
