/*
 * Launches the app, opens a restaurant screen from the drawer with itemDoMenu and seguir, and
 * checks what it renders against the seeded backend data. Depending on the screen, the checks
 * cover view text and visibility, Google Maps markers and camera bounds, intents started by action
 * buttons, WebView loads, or the stored row the screen wrote. One test changes the cached Empresa
 * and saves it before opening the screen with abrir, so the change must be saved before the screen
 * is created. Only the feedback test signs up a user, because its row is looked up by user.
 */
package br.com.calmenia.calmenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;

import br.com.calmenia.calmenia.beans.Empresa;
import br.com.calmenia.calmenia.beans.Usuario;

/** The restaurant's screens: info and map, Instagram, about the app and feedback. */
public class RestauranteTest extends TesteComBackend {

    @Test
    public void empresaMostraFiliaisMapaEAcoes() {
        MainActivity main = abrirApp();
        itemDoMenu(main, R.id.empresa);
        EmpresaActivity tela = seguir(main, EmpresaActivity.class);

        // With branches present, the single-restaurant block is hidden and each branch gets its
        // own row.
        assertEquals(View.GONE, tela.findViewById(R.id.holderinfoempresa).getVisibility());
        ViewGroup linhas = tela.findViewById(R.id.holderinfomultiempresa);
        assertEquals(2, linhas.getChildCount());
        // A branch row shows its name and its address joined by a newline.
        assertEquals("Hamburgueria Demo\nAv. Paulista 1000, Bela Vista", texto(linhas.getChildAt(0), R.id.endereco));
        assertEquals("1130000000", texto(linhas.getChildAt(0), R.id.telefone));
        assertEquals("Hamburgueria Demo - Centro\nPraça da Sé 100, Sé", texto(linhas.getChildAt(1), R.id.endereco));
        assertEquals("1130000001", texto(linhas.getChildAt(1), R.id.telefone));
        assertEquals("Ter–Dom 18h–23h", texto(linhas.getChildAt(1), R.id.horarioatendimento));
        // Payment methods are joined with commas and end with a full stop.
        assertEquals("cartões de crédito, cartões de débito, dinheiro.", texto(tela.getWindow().getDecorView(), R.id.formaspagagamento));
        assertEquals("Burgers artesanais", texto(tela.getWindow().getDecorView(), R.id.sobre));

        // A one-element array lets the callback lambda hand the map back to the test.
        final GoogleMap[] mapa = new GoogleMap[1];
        ((SupportMapFragment) tela.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> mapa[0] = m);
        // getMapAsync delivers the map on the main looper, which esperar keeps running.
        esperar(() -> mapa[0] != null);
        assertEquals(2, mapa[0].getMarkers().size());
        Marker filial = mapa[0].getMarkers().get(1);
        assertEquals("Hamburgueria Demo - Centro", filial.getTitle());
        assertEquals(-23.5503, filial.getPosition().latitude, 1e-9);
        CameraUpdate camera = mapa[0].getCameraUpdate();
        // The camera bounds enclose both branches: southwest takes the lowest latitude and
        // longitude (-23.5614, -46.6559), northeast the highest (-23.5503, -46.6339).
        assertEquals(-23.5614, camera.getBounds().southwest.latitude, 1e-9);
        assertEquals(-46.6559, camera.getBounds().southwest.longitude, 1e-9);
        assertEquals(-23.5503, camera.getBounds().northeast.latitude, 1e-9);
        assertEquals(-46.6339, camera.getBounds().northeast.longitude, 1e-9);
        // With several markers the camera gets padding; the single-restaurant test below expects
        // 0.
        assertTrue(camera.getPadding() > 0);

        tela.findViewById(R.id.fab).performClick();
        View acoes = tela.findViewById(R.id.fab_container);
        acoes.findViewById(R.id.telefone).performClick();
        Intent ligar = shadowOf(tela).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, ligar.getAction());
        // The dial action uses the first branch's phone number.
        assertEquals("tel:1130000000", ligar.getDataString());
        acoes.findViewById(R.id.mapa).performClick();
        // The directions link uses the first branch's coordinates as its destination.
        assertEquals("http://maps.google.com/maps?daddr=-23.5614,-46.6559", shadowOf(tela).getNextStartedActivity().getDataString());
        acoes.findViewById(R.id.site).performClick();
        Intent site = shadowOf(tela).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://localhost:1337/instagram", site.getDataString());
    }

    @Test
    public void empresaSemFiliaisMostraSeusDados() {
        abrirApp();
        Empresa empresa = Empresa.getInstance();
        // The cached restaurant loses its branches and is saved before the screen is built,
        // because the screen is opened directly, not through the splash.
        empresa.setFiliais(null);
        empresa.saveInstance();
        EmpresaActivity tela = abrir(EmpresaActivity.class, new Intent());

        View raiz = tela.findViewById(R.id.holderinfoempresa);
        assertEquals(View.VISIBLE, raiz.getVisibility());
        // Without branches the single block is shown and no branch rows are added.
        assertEquals(0, ((ViewGroup) tela.findViewById(R.id.holderinfomultiempresa)).getChildCount());
        assertEquals("Ter–Dom 18h–23h", texto(raiz, R.id.horarioatendimento));
        assertEquals("1130000000", texto(raiz, R.id.telefone));
        assertEquals("Av. Paulista 1000, Bela Vista", texto(raiz, R.id.endereco));
        final GoogleMap[] mapa = new GoogleMap[1];
        ((SupportMapFragment) tela.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> mapa[0] = m);
        esperar(() -> mapa[0] != null);
        assertEquals(1, mapa[0].getMarkers().size());
        assertEquals("Hamburgueria Demo", mapa[0].getMarkers().get(0).getTitle());
        // With only one marker, no camera padding is applied.
        assertEquals(0, mapa[0].getCameraUpdate().getPadding());
    }

    @Test
    public void instagramCarregaOEnderecoEMantemOsLinks() {
        MainActivity main = abrirApp();
        NavigationView gaveta = main.findViewById(R.id.nav_view);
        // The drawer item must be visible here, since the drawer can show or hide it.
        assertTrue(gaveta.getMenu().findItem(R.id.instagram).isVisible());
        itemDoMenu(main, R.id.instagram);
        InstagramActivity tela = seguir(main, InstagramActivity.class);

        WebView web = tela.findViewById(R.id.webview);
        assertEquals("http://localhost:1337/instagram", shadowOf(web).getLastLoadedUrl());
        // The client returns true for a link inside the page and loads it in the same WebView, so
        // it becomes the last loaded URL.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost:1337/instagram/p/1"));
        assertEquals("http://localhost:1337/instagram/p/1", shadowOf(web).getLastLoadedUrl());
        tela.onBackPressed();
        // Back after following a link does not close the screen.
        assertFalse(tela.isFinishing());
    }

    @Test
    public void sobreMostraNomeEVersao() {
        MainActivity main = abrirApp();
        itemDoMenu(main, R.id.sobre);
        SobreAppActivity tela = seguir(main, SobreAppActivity.class);
        TextView versao = tela.findViewById(R.id.versao);
        // The app name is read as the second child of the view that holds the version label.
        TextView nome = (TextView) ((ViewGroup) versao.getParent()).getChildAt(1);
        assertEquals("Calmenia", nome.getText().toString());
        // The label combines the version name and, in parentheses, the version code.
        assertEquals("Versão 2.1.6 (44)", versao.getText().toString());
    }

    @Test
    public void feedbackEnviaOAssuntoEscolhido() throws Exception {
        MainActivity main = abrirApp();
        // A logged-in user is needed because the feedback row is stored with a pointer to that
        // user.
        novoUsuario();
        itemDoMenu(main, R.id.feedback);
        final FeedbackActivity tela = seguir(main, FeedbackActivity.class);
        final Spinner assuntos = tela.findViewById(R.id.assunto);
        // The subject list is loaded asynchronously, and the adapter exists only once it arrives.
        esperar(() -> assuntos.getAdapter() != null);
        assertEquals(3, assuntos.getAdapter().getCount());
        assertEquals("Elogio", assuntos.getAdapter().getItem(0));
        // Index 2 is the third subject, which is stored as Sugestão.
        assuntos.setSelection(2);
        ((EditText) tela.findViewById(R.id.mensagem)).setText("Poderiam ter opção vegana");
        clicar(tela, R.id.enviar);
        // The screen finishes only after the save succeeds, then shows the toast.
        esperar(tela::isFinishing);
        assertEquals(tela.getString(R.string.feedbackenviado), ShadowToast.getTextOfLatestToast());

        // A hand-built where clause that matches rows whose user pointer is the new user, so
        // exactly one row is expected.
        String onde = "{\"user\":{\"__type\":\"Pointer\",\"className\":\"_User\",\"objectId\":\"" + Usuario.getInstance().getId() + "\"}}";
        JSONArray achados = backend("GET", "classes/PFFeedback?where=" + URLEncoder.encode(onde, "UTF-8"), null).getJSONArray("results");
        assertEquals(1, achados.length());
        JSONObject feedback = achados.getJSONObject(0);
        assertEquals("Sugestão", feedback.getString("assunto"));
        assertEquals("Poderiam ter opção vegana", feedback.getString("msg"));
        // The row also points to the restaurant the app was launched for.
        assertEquals(EMPRESA, feedback.getJSONObject("company").getString("objectId"));
    }

    /** Taps a drawer item. */
    private static void itemDoMenu(MainActivity main, int id) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        // The condition holds at once, so esperar only idles the main looper once, letting the
        // work posted by the menu action run.
        esperar(() -> true);
    }
}
