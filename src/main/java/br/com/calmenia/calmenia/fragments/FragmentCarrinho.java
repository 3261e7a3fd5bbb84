/*
 * Shows a cart summary strip: the item count and currency-formatted total of the order held by the
 * Carrinho singleton, plus a button that opens CarrinhoActivity. The texts are filled once when
 * the view is built and again whenever a "CARRINHOUPDATED" broadcast reaches the receiver, so code
 * that changes the cart must send that broadcast for the strip to stay current. The receiver lives
 * as long as the view, and onDestroyView removes it.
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

import br.com.calmenia.calmenia.CarrinhoActivity;
import br.com.calmenia.calmenia.R;
import br.com.calmenia.calmenia.beans.Carrinho;

import java.text.NumberFormat;

public class FragmentCarrinho extends Fragment {

    private TextView totalItens;
    private TextView valorTotal;
    private Button meucarrinho;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.carrinho, null);
        totalItens = (TextView) view.findViewById(R.id.totalitens);
        valorTotal = (TextView) view.findViewById(R.id.totalcarrinho);
        meucarrinho = (Button) view.findViewById(R.id.meucarrinho);

        meucarrinho.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), CarrinhoActivity.class);
                startActivity(i);
            }
        });

        // Registered on every view creation and unregistered when the view is destroyed.
        getActivity().registerReceiver(receiver, new IntentFilter("CARRINHOUPDATED"));

        updateCarrinho();

        return view;
    }

    /**
     * Refreshes from the singleton on each broadcast; the intent's extras are ignored.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateCarrinho();

        }
    };

    /**
     * Reads the current order on every call instead of caching it. A non-empty item list shows the
     * total in the device default locale's currency format and getTotalitens followed by " itens".
     * A null or empty list falls back to the literal "0 itens" and "R$0,00", whatever the locale.
     */
    private void updateCarrinho() {
        Carrinho carrinho = Carrinho.getInstance();
        NumberFormat format = NumberFormat.getCurrencyInstance();

        if (carrinho.getPedido().getItensPedidos() != null && carrinho.getPedido().getItensPedidos().size() > 0) {
            valorTotal.setText(format.format(carrinho.getPedido().getTotal()));
            totalItens.setText(carrinho.getPedido().getTotalitens() + " itens");
        } else {
            totalItens.setText("0 itens");
            valorTotal.setText("R$0,00");
        }

    }

    @Override
    public void onDestroyView() {
        // unregisterReceiver throws if the receiver is not registered; the exception is logged so
        // teardown still reaches super.onDestroyView.
        try {
            getActivity().unregisterReceiver(receiver);
        } catch (Exception e) {
            Log.e("erro", e.getLocalizedMessage());
        }
        super.onDestroyView();
    }

}
