/*
 * Dialog that asks the customer how an order will be served (delivery, takeout or on site) before
 * a product is added. In onCreate, buttons for modes the Empresa singleton does not offer are
 * hidden. Tapping one shows a blocking progress dialog and asks EmpresaDao whether the company is
 * open for that mode. If it is open, the dialog confirms and opens the next screen with the
 * Produto as an extra; if it is closed or the check fails, it shows a notice. When the company has
 * branches (filiais), takeout and on-site go to branch selection first.
 */
package br.com.calmenia.calmenia.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import br.com.calmenia.calmenia.AdicionarProdutoActivity;
import br.com.calmenia.calmenia.EnderecosActivity;
import br.com.calmenia.calmenia.NovaComandaActivity;
import br.com.calmenia.calmenia.R;
import br.com.calmenia.calmenia.SelecionarEmpresasActivity;
import br.com.calmenia.calmenia.beans.Carrinho;
import br.com.calmenia.calmenia.beans.Empresa;
import br.com.calmenia.calmenia.beans.Produto;
import br.com.calmenia.calmenia.dao.EmpresaDao;
import br.com.calmenia.calmenia.enums.TipoPedido;
import br.com.calmenia.calmenia.listeners.DaoListener;
import br.com.calmenia.calmenia.utils.Utils;

public class TipoEntregaDialog extends Dialog implements View.OnClickListener {

	/**
	 * Kept to build the progress and alert dialogs and to start the next activities.
	 */
	private Context context;
	private Empresa empresa;
	private Carrinho carrinho;
	private Button entrega;
	private Button retirar;
	private Button cancelar;
	private Button nolocal;
	/**
	 * Forwarded as the "produto" extra to whichever screen comes next.
	 */
	private Produto produto;

	public TipoEntregaDialog(Context context, Produto produto) {
		super(context);
		this.context = context;
		this.produto = produto;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		empresa = Empresa.getInstance();
		// The cart is read here but used only by the single-branch takeout path.
		carrinho = Carrinho.getInstance();
		setContentView(R.layout.dialog_entrega);
		// Clears the default window background to transparent and keeps the soft keyboard hidden
		// while the dialog is shown.
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		entrega = (Button) findViewById(R.id.entrega);
		retirar = (Button) findViewById(R.id.retirar);
		nolocal = (Button) findViewById(R.id.nolocal);
		cancelar = (Button) findViewById(R.id.cancelar);

		// Cancel closes the dialog directly, without any open-hours check.
		cancelar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TipoEntregaDialog.this.dismiss();
			}
		});
		entrega.setOnClickListener(this);
		retirar.setOnClickListener(this);
		nolocal.setOnClickListener(this);

		// Each mode's button is removed from the layout when the company flag for it is false, so
		// only offered modes can be tapped.
		if (!empresa.isHasDelivery()) {
			entrega.setVisibility(View.GONE);
		}

		if (!empresa.isHasTakeout()) {
			retirar.setVisibility(View.GONE);
		}

		if (!empresa.isHasOnSite()) {
			nolocal.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(final View v) {
		final Empresa empresa = Empresa.getInstance();
		TipoPedido tipo;

		// Only the delivery button checks with KONDELIVERY; retirar and nolocal both check opening
		// hours with KONSITE.
		if (v.getId() == R.id.entrega) {
			tipo = TipoPedido.KONDELIVERY;
		} else {
			tipo = TipoPedido.KONSITE;
		}

		// Not cancelable, so the user cannot tap again while the check runs; both callbacks
		// dismiss it.
		final ProgressDialog p = new ProgressDialog(context);
		p.setMessage(context.getString(R.string.aguarde));
		p.setCancelable(false);
		p.show();
		EmpresaDao.getInstance().isEmpresaOpen(tipo, new DaoListener() {
			@Override
			public void onSuccess(Object object) {
				p.dismiss();
				boolean aberto = (boolean) object;

				if (aberto) {
					// The clicked view was captured as final so the button can be told apart again
					// once the asynchronous answer arrives.
					switch (v.getId()) {
						case R.id.entrega: {
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
							builder.setTitle("Confirmar");
							// The wait shown comes from the company's average delivery time,
							// formatted by Utils.getTempoEspera.
							builder.setMessage("O tempo de entrega é de: " + Utils.getTempoEspera(empresa.getTempoMedioEntrega()) + ". Deseja continuar?");
							builder.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									Intent i = new Intent(context, EnderecosActivity.class);
									i.putExtra("fromPerfil", false);
									i.putExtra("produto", produto);
									context.startActivity(i);
									// The type dialog closes only after the user confirms;
									// choosing "Não" closes just the confirmation and leaves the
									// choice open.
									TipoEntregaDialog.this.dismiss();
								}
							});
							builder.setNegativeButton("Não", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogaux, int which) {
									dialogaux.dismiss();
								}
							});
							builder.show();
							break;
						}
						case R.id.retirar: {
							AlertDialog.Builder builderRetirada = new AlertDialog.Builder(context);
							builderRetirada.setTitle("Confirmar");
							// Uses the average takeout time rather than the delivery time.
							builderRetirada.setMessage("O tempo para entrega é de: " + Utils.getTempoEspera(empresa.getTempoMedioTakeout()) + ". Deseja continuar?");
							builderRetirada.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									// With at least one branch, the user picks a branch first
									// (takeout flag true); otherwise the cart's order type is set
									// to KTAKEOUT here and the product screen opens directly.
									if (Empresa.getInstance().getFiliais() != null && Empresa.getInstance().getFiliais().size() > 0) {
										Intent intent = new Intent(context, SelecionarEmpresasActivity.class);
										intent.putExtra("produto", produto);
										intent.putExtra("takeout", true);
										context.startActivity(intent);
										TipoEntregaDialog.this.dismiss();
									} else {
										carrinho.getPedido().setTipoPedido(TipoPedido.KTAKEOUT);
										carrinho.update();
										Intent intent = new Intent(context, AdicionarProdutoActivity.class);
										intent.putExtra("produto", produto);
										context.startActivity(intent);
										TipoEntregaDialog.this.dismiss();
									}
								}
							});
							builderRetirada.setNegativeButton("Não", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogaux, int which) {
									dialogaux.dismiss();
								}
							});
							builderRetirada.show();
							break;
						}
						case R.id.nolocal: {
							// On-site skips the confirmation step and goes to branch selection
							// with takeout false, or, with no branches, straight to a new comanda.
							if (Empresa.getInstance().getFiliais() != null && Empresa.getInstance().getFiliais().size() > 0) {
								Intent intent = new Intent(context, SelecionarEmpresasActivity.class);
								intent.putExtra("produto", produto);
								intent.putExtra("takeout", false);
								context.startActivity(intent);
								TipoEntregaDialog.this.dismiss();
							} else {
								Intent intent = new Intent(context, NovaComandaActivity.class);
								intent.putExtra("produto", produto);
								context.startActivity(intent);
								TipoEntregaDialog.this.dismiss();
							}
							break;
						}
					}
				} else {
					estabelecimentoFechado();
				}
			}

			@Override
			public void onError() {
				p.dismiss();
				estabelecimentoFechado();
			}
		});



	}

	/**
	 * The notice's OK button only closes the notice, so the type dialog stays open for another
	 * choice.
	 */
	private void estabelecimentoFechado() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("Desculpe, mas o estabelecimento se encontra fechado para esse tipo de pedido!");
		builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
			}
		});
		builder.show();
	}
}
