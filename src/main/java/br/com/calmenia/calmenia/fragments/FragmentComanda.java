/*
 * Shows a running tab summary: the item count and the currency-formatted value summed over every
 * order in the Comanda singleton, with a button that opens ComandaActivity. The texts are filled
 * when the view is built and again on each "COMANDAUPDATED" broadcast, which code changing the tab
 * must send. The receiver is registered in onCreateView and removed in onDestroy.
 */
package br.com.calmenia.calmenia.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import br.com.calmenia.calmenia.ComandaActivity;
import br.com.calmenia.calmenia.R;
import br.com.calmenia.calmenia.beans.Comanda;

import java.text.NumberFormat;

public class FragmentComanda extends Fragment {

    private TextView totalItens;
    private TextView totalComanda;
    private Button conta;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = View.inflate(getActivity(), R.layout.comanda, null);

        totalItens = (TextView) view.findViewById(R.id.totalitens);
        totalComanda = (TextView) view.findViewById(R.id.totalcomanda);
        conta = (Button) view.findViewById(R.id.conta);

        conta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), ComandaActivity.class);
                startActivity(i);
            }
        });

        updateComanda();

        getActivity().registerReceiver(receiver, new IntentFilter("COMANDAUPDATED"));


        return view;
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            updateComanda();
        }
    };

    /**
     * Sums getTotal and getTotalitens over all orders, e.g. orders of 10.50 with 2 items and 5.00
     * with 1 item give "3 itens" and 15.50 in the default locale's currency format. A null order
     * list counts as empty.
     */
    private void updateComanda() {
        Comanda comanda = Comanda.getInstance();
        double valorTotalAux = 0;
        int totalItensAux = 0;

        if (comanda.getPedidos() != null) {
            for (int i = 0; i < comanda.getPedidos().size(); i++) {
                valorTotalAux += comanda.getPedidos().get(i).getTotal();
                totalItensAux += comanda.getPedidos().get(i).getTotalitens();
            }
        }

        NumberFormat format = NumberFormat.getCurrencyInstance();

        // Needs both a non-zero count and a positive value; otherwise, e.g. items totalling 0, the
        // literal zero texts are shown.
        if (totalItensAux != 0 && valorTotalAux > 0) {
            totalComanda.setText(format.format(valorTotalAux));
            totalItens.setText(totalItensAux + " itens");
        } else {
            totalItens.setText("0 itens");
            totalComanda.setText("R$0,00");
        }
    }

    @Override
    public void onDestroy() {
        // unregisterReceiver throws if the receiver is not registered; the failure is logged so
        // super.onDestroy still runs.
        try {
            getActivity().unregisterReceiver(receiver);
        } catch (Exception e) {
            Log.e("erro", e.getLocalizedMessage());
        }
        super.onDestroy();
    }
}
