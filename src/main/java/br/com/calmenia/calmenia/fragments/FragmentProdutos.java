/*
 * Shows the products of one category in a vertical RecyclerView, fetching them asynchronously
 * through ProdutoDao each time the view is created. For wine categories the products are grouped
 * by region and shown under section headers by wrapping ProdutosAdapter in
 * SimpleSectionedRecyclerViewAdapter; other categories get a flat ProdutosAdapter. A row tap opens
 * VerProdutoActivity, and the add button sends a user who is not logged in to MainActivity's
 * login, otherwise shows a delivery-type dialog or opens AdicionarProdutoActivity. A failed fetch
 * shows an indefinite Snackbar whose action repeats the same fetch.
 */
package br.com.calmenia.calmenia.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import br.com.calmenia.calmenia.AdicionarProdutoActivity;
import br.com.calmenia.calmenia.MainActivity;
import br.com.calmenia.calmenia.R;
import br.com.calmenia.calmenia.VerProdutoActivity;
import br.com.calmenia.calmenia.adapters.ProdutosAdapter;
import br.com.calmenia.calmenia.beans.Carrinho;
import br.com.calmenia.calmenia.beans.CategoriaProduto;
import br.com.calmenia.calmenia.beans.Produto;
import br.com.calmenia.calmenia.beans.Usuario;
import br.com.calmenia.calmenia.beans.VinhoRegiao;
import br.com.calmenia.calmenia.custom.SimpleSectionedRecyclerViewAdapter;
import br.com.calmenia.calmenia.dao.ProdutoDao;
import br.com.calmenia.calmenia.dialog.TipoEntregaDialog;
import br.com.calmenia.calmenia.listeners.ButtonItemClickListener;
import br.com.calmenia.calmenia.listeners.DaoListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A simple {@link Fragment} subclass.
 */
public class FragmentProdutos extends Fragment {

    private RecyclerView lista;
    private ProgressBar progressBar;
    /**
     * Set only by the one-argument constructor; while it is null buscarProdutos does nothing, so
     * the list stays empty and the progress bar stays visible.
     */
    private CategoriaProduto categoria;
    private ProdutosAdapter adapter;
    /**
     * Kept as a field so the flat-list click listeners can look products up by adapter position;
     * assigned only in the non-wine branch.
     */
    private List<Produto> produtoList;

    @SuppressLint("ValidFragment")
    public FragmentProdutos() {
        // Required empty public constructor
    }

    @SuppressLint("ValidFragment")
    public FragmentProdutos(CategoriaProduto categoriaProduto) {
        this.categoria = categoriaProduto;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_produtos, null);
        lista = (RecyclerView) view.findViewById(R.id.lista);
        // Vertical and not reversed, so products appear top to bottom in the order the adapter
        // gives them.
        lista.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        // The progress bar is visible from inflation and is hidden only on a successful fetch, so
        // it also stays up after an error.
        buscarProdutos();

        return view;
    }

    private void buscarProdutos(){
        if(categoria != null){
            ProdutoDao.getInstance().buscarProdutosPorCategoria(categoria, new DaoListener() {
                @Override
                public void onSuccess(Object object) {
                    // The DAO answers later, possibly after the fragment was detached; skipping
                    // then avoids touching views, getActivity() or resources without a host.
                    if(isAdded()) {
                        progressBar.setVisibility(View.GONE);
                        if (categoria.isVinho()) {
                            // Unchecked cast: the DAO must hand back a List<Produto> for this
                            // category.
                            List<Produto> produtos = (List<Produto>) object;

                            HashMap<VinhoRegiao, List<Produto>> mapAux = new HashMap<VinhoRegiao, List<Produto>>();

                            // Groups products by region, keeping their fetched order within each
                            // group; e.g. A(r1), B(r2), C(r1) gives r1 -> [A, C] and r2 -> [B].
                            // Grouping depends on VinhoRegiao's equals and hashCode.
                            for(int i = 0; i < produtos.size(); i++){
                                if(!mapAux.containsKey(produtos.get(i).getRegiao())){
                                    mapAux.put(produtos.get(i).getRegiao(), new ArrayList<Produto>());
                                }
                                mapAux.get(produtos.get(i).getRegiao()).add(produtos.get(i));
                            }

                            List<SimpleSectionedRecyclerViewAdapter.Section> sections =
                                    new ArrayList<SimpleSectionedRecyclerViewAdapter.Section>();
                            // Has length zero because sections is still empty here; toArray then
                            // allocates a correctly sized array of the same type.
                            SimpleSectionedRecyclerViewAdapter.Section[] dummy = new SimpleSectionedRecyclerViewAdapter.Section[sections.size()];
                            final List<Produto> itensAux = new ArrayList<>();

                            // Each section starts at the flat position reached so far; with r1 ->
                            // [A, C] then r2 -> [B], headers sit before positions 0 and 2 and
                            // itensAux is [A, C, B]. HashMap iteration order is unspecified, so
                            // region order on screen is not fixed.
                            for(Map.Entry<VinhoRegiao, List<Produto>> entry : mapAux.entrySet()){
                                sections.add(new SimpleSectionedRecyclerViewAdapter.Section(itensAux.size(), entry.getKey().getNome()));
                                itensAux.addAll(entry.getValue());
                            }

                            // The click position is used as an index into itensAux, the same flat
                            // list handed to this adapter.
                            adapter = new ProdutosAdapter(getActivity(), itensAux, new ButtonItemClickListener() {
                                @Override
                                public void onClick(int position) {
                                    Intent intent = new Intent(getActivity(), VerProdutoActivity.class);
                                    intent.putExtra("produto", itensAux.get(position));
                                    startActivity(intent);
                                }
                            });
                            adapter.setListenerAdicionar(new ButtonItemClickListener() {
                                @Override
                                public void onClick(int position) {
                                    // A null Usuario instance means nobody is logged in, so the
                                    // tap leads to login instead of adding the product.
                                    if (Usuario.getInstance() != null) {
                                        // When the cart asks for a delivery choice, the dialog
                                        // receives the product; otherwise the product goes
                                        // straight to the add screen.
                                        if (Carrinho.getInstance().selecionarFormaDeEntrega()) {
                                            TipoEntregaDialog dialog = new TipoEntregaDialog(getActivity(), itensAux.get(position));
                                            dialog.show();
                                        } else {
                                            Intent intent = new Intent(getActivity(), AdicionarProdutoActivity.class);
                                            intent.putExtra("produto", itensAux.get(position));
                                            startActivity(intent);
                                        }
                                    } else {
                                        ((MainActivity) getActivity()).login();
                                    }
                                }
                            });

                            SimpleSectionedRecyclerViewAdapter mSectionedAdapter = new
                                    SimpleSectionedRecyclerViewAdapter(getContext(),R.layout.section, R.id.section_text, adapter);
                            mSectionedAdapter.setSections(sections.toArray(dummy));

                            // The sectioned wrapper is installed, not the inner adapter, so
                            // headers are drawn between the groups.
                            lista.setAdapter(mSectionedAdapter);
                        } else {
                            produtoList = (List<Produto>) object;
                            adapter = new ProdutosAdapter(getActivity(), produtoList, new ButtonItemClickListener() {
                                @Override
                                public void onClick(int position) {
                                    Intent intent = new Intent(getActivity(), VerProdutoActivity.class);
                                    intent.putExtra("produto", produtoList.get(position));
                                    startActivity(intent);
                                }
                            });
                            adapter.setListenerAdicionar(new ButtonItemClickListener() {
                                @Override
                                public void onClick(int position) {
                                    if (Usuario.getInstance() != null) {
                                        if (Carrinho.getInstance().selecionarFormaDeEntrega()) {
                                            TipoEntregaDialog dialog = new TipoEntregaDialog(getActivity(), produtoList.get(position));
                                            dialog.show();
                                        } else {
                                            Intent intent = new Intent(getActivity(), AdicionarProdutoActivity.class);
                                            intent.putExtra("produto", produtoList.get(position));
                                            startActivity(intent);
                                        }
                                    } else {
                                        ((MainActivity) getActivity()).login();
                                    }
                                }
                            });
                            lista.setAdapter(adapter);
                        }
                    }
                }

                @Override
                public void onError() {
                    if(isAdded()) {
                        // LENGTH_INDEFINITE keeps the message until dismissed or its action is
                        // used; each retry starts a new fetch with the same listener logic.
                        Snackbar.make(lista, getString(R.string.erro), Snackbar.LENGTH_INDEFINITE)
                                .setAction(getString(R.string.tentarnovamente), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        buscarProdutos();
                                    }
                                }).show();
                    }
                }
            });
        }
    }
}
