/*
 * Checks the product screens against the backend: the details, variations, star ratings,
 * favourites, the favourites list and search. abrirProduto waits for a row whose product-name text
 * matches, walks up to the RecyclerView's direct child, clicks it and follows the started
 * VerProdutoActivity. Images are compared by the resource id that Robolectric records for each
 * drawable. Tests that change backend data (sales, ratings, class permissions) put it back in
 * finally so the other tests see the seeded menu.
 */
package br.com.calmenia.calmenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;

import java.net.URLEncoder;
import java.text.NumberFormat;

import br.com.calmenia.calmenia.beans.Produto;
import br.com.calmenia.calmenia.beans.Usuario;
import br.com.calmenia.calmenia.dao.ProdutoDao;

/** Menu items: a product's screen, rating, favourites, my favourites and search. */
public class ProdutoTest extends TesteComBackend {

    @Test
    public void verProdutoDoCardapio() {
        // X-Bacon is found on the first tab of the menu.
        VerProdutoActivity tela = abrirProduto(abrirApp(), "X-Bacon");
        assertEquals("X-Bacon", texto(tela, R.id.nomeproduto));
        assertEquals("Pão, hambúrguer 180 g, queijo e bacon", texto(tela, R.id.descricao));
        assertEquals(NumberFormat.getCurrencyInstance().format(29.9), texto(tela, R.id.preco));
        assertEquals(View.VISIBLE, tela.findViewById(R.id.promocao).getVisibility());
        // Four of five stars are lit for a rating of 4.0.
        assertEquals("[on, on, on, on, off]", estrelas(tela.findViewById(R.id.starsholder), R.drawable.star_on));
        assertEquals("(4.0)", texto(tela, R.id.classificacao));
        assertEquals(View.VISIBLE, tela.findViewById(R.id.carrinho).getVisibility());
    }

    /** A product with variations shows their table; without sales there is no add button. */
    @Test
    public void variacoesERestauranteSemVendas() {
        String empresa = "classes/Company/" + EMPRESA;
        backend("PUT", empresa, "{\"hasSale\":false}");
        try {
            MainActivity main = abrirApp();
            ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(1);
            VerProdutoActivity tela = abrirProduto(main, "Batata frita");
            TableLayout variacoes = tela.findViewById(R.id.variacoesholder);
            // Two rows of variations: the first is checked for its name, the second for its price
            // of 22.
            assertEquals(2, variacoes.getChildCount());
            assertEquals("Pequena", texto(variacoes.getChildAt(0), R.id.chave));
            assertEquals(NumberFormat.getCurrencyInstance().format(22), texto(variacoes.getChildAt(1), R.id.valor));
            assertEquals(View.GONE, tela.findViewById(R.id.preco).getVisibility());
            assertEquals(View.GONE, tela.findViewById(R.id.carrinho).getVisibility());
        } finally {
            backend("PUT", empresa, "{\"hasSale\":true}");
        }
    }

    /** Logged out a star asks for login; logged in it saves the rating, which is read back later. */
    @Test
    public void avaliarProduto() throws Exception {
        VerProdutoActivity tela = abrirProduto(abrirApp(), "X-Burger");
        // Logged out, a star opens the login screen instead of saving.
        clicar(tela, R.id.star3);
        assertEquals(LoginActivity.class.getName(), shadowOf(tela).getNextStartedActivity().getComponent().getClassName());

        novoUsuario();
        try {
            final VerProdutoActivity logada = abrirProduto(abrirApp(), "X-Burger");
            clicar(logada, R.id.star4);
            esperar(() -> texto(logada, R.id.infoavalie).contains(logada.getString(R.string.agradecimentoavaliacao)));
            assertEquals("[on, on, on, on, off]", estrelas(logada.findViewById(R.id.minhaclassificacaoholder), R.drawable.star_red_on));
            // Exactly one rating row is saved for this user and product.
            assertEquals(1, registros("ProductRating", "p_xburger").length());

            final VerProdutoActivity reaberta = abrirProduto(abrirApp(), "X-Burger");
            esperar(() -> texto(reaberta, R.id.infoavalie).contains(reaberta.getString(R.string.agradecimentoavaliacao)));
            assertEquals("[on, on, on, on, off]", estrelas(reaberta.findViewById(R.id.minhaclassificacaoholder), R.drawable.star_red_on));
        } finally {
            // Deletes every rating this user saved and puts the product's average back at 4.5.
            JSONArray notas = registros("ProductRating", "p_xburger");
            for (int i = 0; i < notas.length(); i++) {
                backend("DELETE", "classes/ProductRating/" + notas.getJSONObject(i).getString("objectId"), null);
            }
            backend("PUT", "classes/Product/p_xburger", "{\"ratingAverage\":4.5}");
        }
    }

    @Test
    public void favoritarEDesfavoritar() throws Exception {
        abrirApp();
        novoUsuario();
        VerProdutoActivity tela = abrirProduto(abrirApp(), "X-Burger");
        // Lets the initial favourite lookup finish first, so it cannot reset the icon after the
        // tap.
        esperarIcone(tela);
        clicar(tela, R.id.favoritar);
        esperar(() -> icone(tela) == R.drawable.ic_favorito);
        // Favouriting creates exactly one row; the second tap must remove it again.
        assertEquals(1, registros("FavoriteProductUser", "p_xburger").length());

        clicar(tela, R.id.favoritar);
        esperar(() -> icone(tela) == R.drawable.ic_favorito_off);
        assertEquals(0, registros("FavoriteProductUser", "p_xburger").length());
    }

    /** While the backend refuses new favourites, the tap says it failed and the icon stays off. */
    @Test
    public void favoritarComErro() {
        abrirApp();
        novoUsuario();
        // An empty create permission lets nobody create favourites, so the tap fails.
        backend("PUT", "schemas/FavoriteProductUser", permissoes("{}"));
        try {
            VerProdutoActivity tela = abrirProduto(abrirApp(), "X-Burger");
            esperarIcone(tela);
            clicar(tela, R.id.favoritar);
            esperar(() -> snackbar(tela) != null);
            assertEquals(tela.getString(R.string.errofavoritar), snackbar(tela));
            assertEquals(R.drawable.ic_favorito_off, icone(tela));
        } finally {
            backend("PUT", "schemas/FavoriteProductUser", permissoes("{\"*\":true}"));
        }
    }

    /** The profile's favourites list shows the user's favourite and opens it. */
    @Test
    public void meusFavoritos() {
        MainActivity main = abrirApp();
        novoUsuario();
        Produto xbacon = new Produto();
        xbacon.setId("p_xbacon");
        // Favourites through the DAO directly, so only the list screen is under test.
        chamar(l -> ProdutoDao.getInstance().favoritarProduto(xbacon, l));

        // Reopens the app so the profile reflects the logged-in user.
        main = abrirApp();
        clicar(main, R.id.holderperfil);
        MeuPerfilActivity perfil = seguir(main, MeuPerfilActivity.class);
        clicar(perfil, R.id.favoritos);
        FavoritosActivity favoritos = seguir(perfil, FavoritosActivity.class);
        esperar(() -> !InicioTest.textos(favoritos.getWindow().getDecorView(), R.id.nomeproduto).isEmpty());
        assertEquals("[X-Bacon]", InicioTest.textos(favoritos.getWindow().getDecorView(), R.id.nomeproduto).toString());

        VerProdutoActivity tela = abrirProduto(favoritos, "X-Bacon");
        assertEquals("X-Bacon", texto(tela, R.id.nomeproduto));
        esperar(() -> icone(tela) == R.drawable.ic_favorito);
    }

    /** Part of a name lists the matches, an unknown name says none was found, a match opens. */
    @Test
    public void buscarProduto() {
        MainActivity main = abrirApp();
        clicar(main, R.id.search);
        final BuscarActivity busca = seguir(main, BuscarActivity.class);
        final View raiz = busca.getWindow().getDecorView();
        EditText campo = busca.findViewById(R.id.busca);

        campo.setText("BURG");
        esperar(() -> !InicioTest.textos(raiz, R.id.nomeproduto).isEmpty());
        assertEquals("[X-Burger]", InicioTest.textos(raiz, R.id.nomeproduto).toString());

        // An add-on is a product of a hidden category: the menu never offers it, nor does the search.
        campo.setText("cheddar");
        esperar(() -> busca.findViewById(R.id.vazio).getVisibility() == View.VISIBLE);
        assertEquals(busca.getString(R.string.nenhumproduto), texto(busca, R.id.vazio));
        assertTrue(InicioTest.textos(raiz, R.id.nomeproduto).isEmpty());

        campo.setText("bacon");
        // No wait is needed here, since abrirProduto waits for the row itself.
        VerProdutoActivity tela = abrirProduto(busca, "X-Bacon");
        assertEquals("X-Bacon", texto(tela, R.id.nomeproduto));
    }

    /** Waits for the named product's row on the screen, taps it and opens the product. */
    private static VerProdutoActivity abrirProduto(Activity origem, String nome) {
        final View raiz = origem.getWindow().getDecorView();
        esperar(() -> InicioTest.textos(raiz, R.id.nomeproduto).contains(nome));
        View linha = procurar(raiz, nome);
        // Walks up from the name to the RecyclerView's direct child, the row view that takes the
        // click.
        while (!(linha.getParent() instanceof RecyclerView)) {
            linha = (View) linha.getParent();
        }
        linha.performClick();
        return seguir(origem, VerProdutoActivity.class);
    }

    private static View procurar(View raiz, String nome) {
        // Depth-first search of the tree; the first view with that id and exact text wins, and
        // null means no match.
        if (raiz.getId() == R.id.nomeproduto && nome.equals(((TextView) raiz).getText().toString())) {
            return raiz;
        }
        if (raiz instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) raiz).getChildCount(); i++) {
                View achado = procurar(((ViewGroup) raiz).getChildAt(i), nome);
                if (achado != null) {
                    return achado;
                }
            }
        }
        return null;
    }

    private static String texto(Activity activity, int id) {
        return texto(activity.getWindow().getDecorView(), id);
    }

    /** "on" for each star showing the given image, "off" for the others. */
    private static String estrelas(LinearLayout holder, int imagemOn) {
        StringBuilder estrelas = new StringBuilder("[");
        for (int i = 0; i < holder.getChildCount(); i++) {
            // Reads the resource id each star's image was created from, so 4 lit of 5 reads "[on,
            // on, on, on, off]".
            int imagem = shadowOf(((ImageView) holder.getChildAt(i)).getDrawable()).getCreatedFromResId();
            estrelas.append(i > 0 ? ", " : "").append(imagem == imagemOn ? "on" : "off");
        }
        return estrelas.append("]").toString();
    }

    private static int icone(Activity tela) {
        return shadowOf(((ImageView) tela.findViewById(R.id.favoritar)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Gives the screen a second to learn whether the product is a favourite (the local backend
     * answers in milliseconds; the icon it sets looks the same either way when it is not).
     */
    private static void esperarIcone(Activity tela) {
        // Waits one second of wall-clock time regardless of screen state.
        final long fim = System.currentTimeMillis() + 1000;
        esperar(() -> System.currentTimeMillis() > fim);
    }

    private static String snackbar(Activity tela) {
        // Reads the Snackbar's text view from the design library; null while no Snackbar is shown.
        View texto = tela.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return texto == null ? null : ((TextView) texto).getText().toString();
    }

    /** The class permissions of the favourites with creating set to quem. */
    private static String permissoes(String quem) {
        // Every other permission stays public, so only creating changes.
        return "{\"classLevelPermissions\":{\"ACL\":{\"*\":{\"read\":true,\"write\":true}},\"find\":{\"*\":true},\"get\":{\"*\":true},\"count\":{\"*\":true},"
                + "\"create\":" + quem + ",\"update\":{\"*\":true},\"delete\":{\"*\":true},\"addField\":{\"*\":true},"
                + "\"protectedFields\":{\"*\":[]}}}";
    }

    private static String usuario() {
        return "{\"__type\":\"Pointer\",\"className\":\"_User\",\"objectId\":\"" + Usuario.getInstance().getId() + "\"}";
    }

    /** The logged-in user's rows of that class for the product. */
    private static JSONArray registros(String classe, String produtoId) throws Exception {
        // Filters by pointers to both the user and the product, URL-encoded into the query string.
        String onde = "{\"user\":" + usuario() + ",\"product\":{\"__type\":\"Pointer\",\"className\":\"Product\",\"objectId\":\""
                + produtoId + "\"}}";
        return backend("GET", "classes/" + classe + "?where=" + URLEncoder.encode(onde, "UTF-8"), null).getJSONArray("results");
    }
}
