// Plain stand-in for the Mercado Pago SDK: spinner adapter of document types.
package com.mercadopago.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mercadopago.model.IdentificationType;

import java.util.List;

/**
 * One text row per type, showing its name; getItem returns the IdentificationType.
 */
public class IdentificationTypesAdapter extends BaseAdapter {
    private final Activity activity;
    private final List<IdentificationType> tipos;

    public IdentificationTypesAdapter(Activity activity, List<IdentificationType> tipos) {
        this.activity = activity;
        this.tipos = tipos;
    }

    @Override
    public int getCount() {
        return tipos != null ? tipos.size() : 0;
    }

    @Override
    public IdentificationType getItem(int position) {
        return tipos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : activity.getLayoutInflater().inflate(android.R.layout.simple_spinner_item, parent, false);
        ((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position).getName());
        return view;
    }
}
