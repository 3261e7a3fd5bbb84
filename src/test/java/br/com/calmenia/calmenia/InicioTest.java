/*
 * Robolectric tests of launching the app and showing the restaurant's menu, run with native
 * graphics so the screen can be drawn to a PNG, and with pt-rBR resources. abrirApp opens the main
 * screen. textos and vistas walk the view tree for shown views with an id, and the tests poll them
 * to wait for products, prices and snackbars. Tests that change company flags or class permissions
 * on the backend put them back in a finally block, so later tests see the seeded data again.
 */
package br.com.calmenia.calmenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.view.GravityCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import br.com.calmenia.calmenia.beans.Usuario;
import br.com.calmenia.calmenia.dao.UsuarioDao;

/**
 * The start: the launcher loads the seeded restaurant and opens the main menu. Run alone it is the
 * README's start command: it prints what the screen shows and writes target/inicio.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "pt-rBR")
public class InicioTest extends TesteComBackend {

    @Test
    public void abreOCardapioDoRestaurante() throws Exception {
        MainActivity main = abrirApp();
        final ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        // The menu loads after the screen opens, so the test polls until a product name is shown.
        esperar(() -> !textos(decor, R.id.nomeproduto).isEmpty());

        TabLayout tabs = main.findViewById(R.id.tabs);
        List<String> titulos = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titulos.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        ViewPager paginas = main.findViewById(R.id.container);
        List<String> categorias = new ArrayList<>();
        // The page titles come from the pager adapter and are the categories; the tab titles above
        // are a separate list.
        for (int i = 0; i < paginas.getAdapter().getCount(); i++) {
            categorias.add(String.valueOf(paginas.getAdapter().getPageTitle(i)));
        }
        List<String> produtos = textos(decor, R.id.nomeproduto);
        List<String> precos = textos(decor, R.id.valor);

        System.out.println("Título: " + main.getSupportActionBar().getTitle());
        System.out.println("Abas: " + titulos);
        System.out.println("Categorias: " + categorias);
        // Names and prices are paired by position; a product with no price at that index prints an
        // empty price.
        for (int i = 0; i < produtos.size(); i++) {
            System.out.println("  " + produtos.get(i) + "  " + (i < precos.size() ? precos.get(i) : ""));
        }
        File png = new File("target/inicio.png");
        // The bitmap takes the size of the decor view, and in NATIVE graphics mode draw() paints
        // real pixels into it.
        Bitmap tela = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(tela));
        try (FileOutputStream out = new FileOutputStream(png)) {
            tela.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Tela: " + png.getAbsolutePath());

        assertEquals("Cardápio", String.valueOf(main.getSupportActionBar().getTitle()));
        assertEquals("[Lanches, Bebidas]", titulos.toString());
        assertTrue(categorias.toString(), categorias.contains("Hambúrgueres") && categorias.contains("Porções"));
        assertTrue(produtos.toString(), produtos.contains("X-Burger") && produtos.contains("X-Bacon"));

        // Selecting the second tab must show the drinks and hide X-Burger; this relies on textos
        // counting only views whose isShown() is true.
        tabs.getTabAt(1).select();
        esperar(() -> textos(decor, R.id.nomeproduto).contains("Refrigerante lata"));
        assertTrue(!textos(decor, R.id.nomeproduto).contains("X-Burger"));
    }

    @Test
    public void gavetaMostraLoginOuUsuario() {
        MainActivity main = abrirApp();
        DrawerLayout gaveta = main.findViewById(R.id.drawer_layout);
        gaveta.openDrawer(GravityCompat.START, false);
        assertEquals(View.VISIBLE, main.findViewById(R.id.holderlogin).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.holderperfil).getVisibility());

        // After logging in through the DAO, a fresh main screen reads the user for its drawer.
        chamar(l -> UsuarioDao.getInstance().login("teste@example.com", "teste123", l));
        main = abrirApp();
        assertEquals(View.GONE, main.findViewById(R.id.holderlogin).getVisibility());
        assertEquals("Teste", texto(main.findViewById(R.id.holderperfil), R.id.nome));
        assertEquals(Usuario.getInstance().getEmail(), texto(main.findViewById(R.id.holderperfil), R.id.email));
    }

    @Test
    public void cardapioSoPorCategoriasESemFotos() {
        // Two company flags change on the backend; the finally block restores them even when an
        // assertion fails.
        backend("PUT", "classes/Company/" + EMPRESA, "{\"showOnlyCategoryOnMenu\":true,\"cardapioPhoto\":false}");
        try {
            MainActivity main = abrirApp();
            final ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
            esperar(() -> textos(decor, R.id.descricaoproduto).size() > 0);

            TabLayout tabs = main.findViewById(R.id.tabs);
            List<String> titulos = new ArrayList<>();
            for (int i = 0; i < tabs.getTabCount(); i++) {
                titulos.add(String.valueOf(tabs.getTabAt(i).getText()));
            }
            // With showOnlyCategoryOnMenu set, the four categories become the tabs and
            // pager_header is hidden.
            assertTrue(titulos.toString(), titulos.size() == 4 && titulos.containsAll(Arrays.asList("Hambúrgueres", "Porções", "Pizzas", "Bebidas")));
            assertEquals(View.GONE, main.findViewById(R.id.pager_header).getVisibility());
        } finally {
            backend("PUT", "classes/Company/" + EMPRESA, "{\"showOnlyCategoryOnMenu\":false,\"cardapioPhoto\":true}");
        }
    }

    @Test
    public void erroAoCarregarOsProdutosOfereceTentarDeNovo() throws Exception {
        erroAoCarregarOfereceTentarDeNovo("Product");
    }

    /** The menu's types fail to load: the same message, and trying again builds the menu. */
    @Test
    public void erroAoCarregarOsTiposOfereceTentarDeNovo() throws Exception {
        erroAoCarregarOfereceTentarDeNovo("ProductType");
    }

    /** Denies reading the class, waits for the error, gives reading back and tries again until the menu shows. */
    private static void erroAoCarregarOfereceTentarDeNovo(String classe) throws Exception {
        // The current class-level permissions are saved as a JSON string so they can be put back
        // exactly.
        String permissoes = backend("GET", "schemas/" + classe, null).getJSONObject("classLevelPermissions").toString();
        // A copy with find set to an empty object lets nobody query the class, so loading the menu
        // fails.
        org.json.JSONObject negadas = new org.json.JSONObject(permissoes).put("find", new org.json.JSONObject());
        backend("PUT", "schemas/" + classe, "{\"classLevelPermissions\":" + negadas + "}");
        try {
            MainActivity main = abrirApp();
            final ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
            esperar(() -> textos(decor, android.support.design.R.id.snackbar_text).contains(main.getString(R.string.erro)));
            // Permissions come back before the retry is tapped, so the retry can load the menu.
            backend("PUT", "schemas/" + classe, "{\"classLevelPermissions\":" + permissoes + "}");

            // Every shown snackbar action is clicked; an empty list clicks nothing.
            for (View acao : vistas(decor, android.support.design.R.id.snackbar_action)) {
                acao.performClick();
            }
            esperar(() -> !textos(decor, R.id.nomeproduto).isEmpty());
        } finally {
            // Restoring again here covers a failure that happens before the restore above.
            backend("PUT", "schemas/" + classe, "{\"classLevelPermissions\":" + permissoes + "}");
        }
    }

    /** The texts of the shown views with that id, in the order of the view tree. */
    static List<String> textos(View raiz, int id) {
        List<String> encontrados = new ArrayList<>();
        for (View vista : vistas(raiz, id)) {
            // Views with the id that are not TextViews are skipped.
            if (vista instanceof TextView) {
                encontrados.add(((TextView) vista).getText().toString());
            }
        }
        return encontrados;
    }

    /** The shown views with that id, in the order of the view tree. */
    static List<View> vistas(View raiz, int id) {
        List<View> encontradas = new ArrayList<>();
        // isShown() needs the view and every ancestor to be visible, so views under a hidden
        // parent are never added. The traversal is depth-first, with each parent before its
        // children.
        if (raiz.getId() == id && raiz.isShown()) {
            encontradas.add(raiz);
        }
        if (raiz instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) raiz).getChildCount(); i++) {
                encontradas.addAll(vistas(((ViewGroup) raiz).getChildAt(i), id));
            }
        }
        return encontradas;
    }
}
