package br.com.calmenia.calmenia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.parse.Parse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

/**
 * Base of the tests that run the app against the local backend (stubs/backend, started by the
 * README's test command): waits on the paused main looper, opens screens as the app does and
 * reads or changes the backend's data with the master key.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TesteComBackend {

    protected static final String EMPRESA = "Cz8mHb2Rst";
    private static final String SERVIDOR = "http://localhost:1337/parse/";

    @Before
    public void permitirRede() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
    }

    /**
     * Parse is a static singleton: each test starts it anew with its own application. Results
     * still on their way are let in first (they would reach the next test's screens), and the
     * command cache Parse may have made is dropped (its network listener can be missing here).
     */
    @After
    public void encerrarParse() throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        java.lang.reflect.Field fila = Parse.class.getDeclaredField("eventuallyQueue");
        fila.setAccessible(true);
        fila.set(null, null);
        java.lang.reflect.Method destroy = Parse.class.getDeclaredMethod("destroy");
        destroy.setAccessible(true);
        destroy.invoke(null);
    }

    /** Runs the main looper until the condition holds (Parse and AsyncTask results arrive there). */
    protected static void esperar(Callable<Boolean> condicao) {
        long limite = System.currentTimeMillis() + 60000;
        try {
            while (!Boolean.TRUE.equals(condicao.call())) {
                if (System.currentTimeMillis() > limite) {
                    throw new AssertionError("a condição não se cumpriu em 60 s");
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates, starts and resumes the activity with the intent, as the system would. */
    protected static <T extends Activity> T abrir(Class<T> classe, Intent intent) {
        return Robolectric.buildActivity(classe, intent).setup().get();
    }

    /** Waits for the next activity that origem starts, checks its class and opens it. */
    protected static <T extends Activity> T seguir(final Activity origem, Class<T> classe) {
        final Intent[] proxima = new Intent[1];
        esperar(() -> (proxima[0] = shadowOf(origem).getNextStartedActivity()) != null);
        if (!classe.getName().equals(proxima[0].getComponent().getClassName())) {
            throw new AssertionError("abriu " + proxima[0].getComponent().getClassName() + " em vez de " + classe.getName());
        }
        return abrir(classe, proxima[0]);
    }

    /** The launcher loads the restaurant and opens the main menu. */
    protected static MainActivity abrirApp() {
        return seguir(abrir(SplashActivity.class, new Intent()), MainActivity.class);
    }

    protected static void clicar(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String texto(View raiz, int id) {
        return ((TextView) raiz.findViewById(id)).getText().toString();
    }

    /**
     * Signs a new user of its own up through the app's DAO (so tests don't share a user's tab,
     * cart or cards) and leaves it logged in; answers its e-mail. The password is "senha123".
     */
    protected static String novoUsuario() {
        final String email = "u" + System.nanoTime() + "@example.com";
        chamar(l -> br.com.calmenia.calmenia.dao.UsuarioDao.getInstance().signUp(email, "senha123", "Ana", "Souza",
                "11988887777", "12345678909", null, l));
        return email;
    }

    /** The first product of the search for the name, as the app's search finds it. */
    protected static br.com.calmenia.calmenia.beans.Produto produto(String nome) {
        return TesteComBackend.<java.util.List<br.com.calmenia.calmenia.beans.Produto>>chamar(
                l -> br.com.calmenia.calmenia.dao.ProdutoDao.getInstance().buscarProdutosPorNome(nome, l)).get(0);
    }

    /** The product of the category (add-ons and flavours included), as the options screen lists them. */
    protected static br.com.calmenia.calmenia.beans.Produto produto(String categoriaId, String produtoId) {
        br.com.calmenia.calmenia.beans.CategoriaProduto categoria = new br.com.calmenia.calmenia.beans.CategoriaProduto();
        categoria.setId(categoriaId);
        java.util.List<br.com.calmenia.calmenia.beans.Produto> produtos =
                chamar(l -> br.com.calmenia.calmenia.dao.ProdutoDao.getInstance().buscarProdutosPorCategoria(categoria, l));
        for (br.com.calmenia.calmenia.beans.Produto produto : produtos) {
            if (produtoId.equals(produto.getId())) {
                return produto;
            }
        }
        throw new AssertionError(produtoId + " não veio em " + categoriaId);
    }

    /** Sets the restaurant's flavour pricing: FlavorSumType B0soeJMELL averages, VnbNRPMLxN (the seed's) takes the dearest. */
    protected static void somaDeSabores(String tipo) {
        backend("PUT", "classes/Company/" + EMPRESA, "{\"flavorSumType\":{\"__type\":\"Pointer\",\"className\":\"FlavorSumType\",\"objectId\":\"" + tipo + "\"}}");
    }

    /** Gives the half-and-half pizza and Calabresa, not Margherita, the fries' sizes, or takes them away. */
    protected static void tamanhosNaPizza(boolean com) {
        String variacoes = com ? "[{\"__type\":\"Pointer\",\"className\":\"ProductVariation\",\"objectId\":\"pv_tam\"}]" : "{\"__op\":\"Delete\"}";
        for (String produto : new String[] {"p_meia", "p_calabresa"}) {
            backend("PUT", "classes/Product/" + produto, "{\"variations\":" + variacoes + "}");
        }
    }

    /** Calls a DAO and waits for its answer; an onError fails the test. */
    @SuppressWarnings("unchecked")
    protected static <T> T chamar(java.util.function.Consumer<br.com.calmenia.calmenia.listeners.DaoListener> chamada) {
        final Object[] resposta = new Object[1];
        chamada.accept(new br.com.calmenia.calmenia.listeners.DaoListener() {
            @Override
            public void onSuccess(Object object) {
                resposta[0] = object == null ? "ok" : object;
            }

            @Override
            public void onError() {
                resposta[0] = "erro";
            }
        });
        esperar(() -> resposta[0] != null);
        if ("erro".equals(resposta[0])) {
            throw new AssertionError("o DAO respondeu onError");
        }
        return (T) resposta[0];
    }

    /** A call to the local Parse Server with the master key; answers the JSON body. */
    protected static JSONObject backend(String metodo, String caminho, String corpo) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(SERVIDOR + caminho).openConnection();
            conn.setRequestMethod(metodo);
            conn.setRequestProperty("X-Parse-Application-Id", "calmenia");
            conn.setRequestProperty("X-Parse-Master-Key", "calmenia-master-key");
            conn.setRequestProperty("Content-Type", "application/json");
            if (corpo != null) {
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(corpo.getBytes("UTF-8"));
                }
            }
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            try (Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
                return new JSONObject(s.hasNext() ? s.next() : "{}");
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
