/*
 * Shows the confirmation for a submitted order, built from the Pedido passed in the "pedido" extra
 * and the Empresa singleton. It shows the order id, today's device date, the total with delivery,
 * the payment method label (with the change amount for cash), and an estimated delivery or pickup
 * time. When the "comanda" extra is true, it shows the comanda panel with the comanda number
 * instead and hides the call button. Back and Up both return RESULT_OK, which the caller uses to
 * close itself.
 */
package br.com.calmenia.calmenia;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.calmenia.calmenia.base.BaseActivity;
import br.com.calmenia.calmenia.beans.Empresa;
import br.com.calmenia.calmenia.beans.FormaPagamento;
import br.com.calmenia.calmenia.beans.Pedido;
import br.com.calmenia.calmenia.enums.TipoPedido;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PedidoConcluidoActivity extends BaseActivity {

    private Button ligar;
    private Empresa empresa;

    private Pedido pedidoObj;

    private TextView numeroComanda;
    private LinearLayout holderComanda, holderPedido;

    private TextView dataPedido;
    private TextView infoTempo;
    private TextView tempo;
    private TextView pedido;
    private TextView valorTotal;
    private TextView formaPagamento;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pedido_concluido);

        empresa = Empresa.getInstance();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        numeroComanda = (TextView) findViewById(R.id.numerocomanda);
        holderComanda = (LinearLayout) findViewById(R.id.holdercomanda);
        holderPedido = (LinearLayout) findViewById(R.id.holderpedido);
        dataPedido = (TextView) findViewById(R.id.datapedido);
        infoTempo = (TextView) findViewById(R.id.infotempo);
        tempo = (TextView) findViewById(R.id.tempo);
        pedido = (TextView) findViewById(R.id.pedido);
        valorTotal = (TextView) findViewById(R.id.valortotal);
        formaPagamento = (TextView) findViewById(R.id.formapagamento);

        ligar = (Button) findViewById(R.id.ligar);
        ligar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL opens the dialer with the business's primary phone number filled in;
                // it does not place the call.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + empresa.getTelefonePrimario()));
                startActivity(intent);
            }
        });

        // This extra is required. Without it, the type check below throws.
        pedidoObj = getIntent().getParcelableExtra("pedido");

        // Only KONDELIVERY shows the delivery time. Every other type, including KONSITE comandas,
        // shows the takeout time.
        if (pedidoObj.getTipoPedido() == TipoPedido.KONDELIVERY) {
            infoTempo.setText(Html.fromHtml("Agora basta aguardar a<br>confirmação do estabelecimento.<br><b>Tempo estimado para entrega:</b>"));
            tempo.setText("" + empresa.getTempoMedioEntrega());
        } else {
            infoTempo.setText(Html.fromHtml("Agora basta aguardar a<br>confirmação do estabelecimento.<br><b>Tempo estimado para retirada:</b>"));
            tempo.setText("" + empresa.getTempoMedioTakeout());
        }

        pedido.setText("PEDIDO #" + pedidoObj.getId());

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        // The date shown is the moment this screen opens, not a date stored on the order.
        dataPedido.setText(sdf.format(new Date()));

        NumberFormat numberFormat = NumberFormat.getCurrencyInstance();

        // Total plus delivery value, matching the sum shown on the payment screen.
        valorTotal.setText(numberFormat.format(pedidoObj.getTotal() + pedidoObj.getValorEntrega()));

        // Any method other than debit, credit or cheque, null included, is labeled as cash.
        if (pedidoObj.getFormaPagamento() == FormaPagamento.DEBITO) {
            formaPagamento.setText("Cartão de débito");
        } else if (pedidoObj.getFormaPagamento() == FormaPagamento.CREDITO) {
            formaPagamento.setText("Cartão de crédito");
        } else if (pedidoObj.getFormaPagamento() == FormaPagamento.CHEQUE) {
            formaPagamento.setText("Cheque");
        } else {
            formaPagamento.setText("Dinheiro ");
            // A trocoPara of 0 is treated as "no change needed" and adds nothing to the label.
            if (pedidoObj.getTrocoPara() != 0) {
                formaPagamento.append("(troco para " + numberFormat.format(pedidoObj.getTrocoPara()) + ")");
            }
        }

        // The comanda panel replaces the order panel only when the flag is present and true.
        if (getIntent().hasExtra("comanda") && getIntent().getBooleanExtra("comanda", false)) {
            holderPedido.setVisibility(View.GONE);
            holderComanda.setVisibility(View.VISIBLE);
            numeroComanda.setText(getIntent().getStringExtra("numero"));
            ligar.setVisibility(View.GONE);
        }

    }

    @Override
    public void pedidoReceived(final String mensagem, final String pedidoId) {

        // pedidoId must be non-null, because equals is called on it.
        if (pedidoId.equals(pedidoObj.getId())) {

        }

    }

    @Override
    public void onBackPressed() {
        // Back returns RESULT_OK, so the payment screen that started this one also finishes.
        this.setResult(RESULT_OK);
        this.finish();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        this.setResult(RESULT_OK);
        this.finish();
        return super.onOptionsItemSelected(item);
    }

}
