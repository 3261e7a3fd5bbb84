/*
 * Robolectric tests that drive the account screens (splash, main menu drawer, login,
 * create-account and profile) and check both the views and the records the backend keeps, read
 * through `backend`. Each test starts with abrirMenu, which builds MainActivity from the intent
 * the splash starts. Screens opened for a result are followed with seguir, and their results are
 * handed back with devolver, because Robolectric does not deliver those results by itself. The
 * logged-in user and the open comanda live in the Usuario and Comanda singletons. After logging in
 * through novoUsuario, tests pause and resume the menu so it redraws the drawer from that state.
 */
package br.com.calmenia.calmenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Base64;

import br.com.calmenia.calmenia.beans.Comanda;
import br.com.calmenia.calmenia.beans.Usuario;
import br.com.calmenia.calmenia.dao.ComandaDao;
import br.com.calmenia.calmenia.dao.UsuarioDao;
import br.com.calmenia.calmenia.listeners.DaoListener;

/** The account: sign-up, login, profile, password reset and logout, through the app's screens. */
public class ContaTest extends TesteComBackend {

    /** A 1x1 PNG. */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=";

    @Test
    public void cadastroPeloLoginComFoto() throws Exception {
        MainActivity main = abrirMenu().get();
        clicar(main, R.id.holderlogin);
        LoginActivity login = seguir(main, LoginActivity.class);
        clicar(login, R.id.cadastre);
        CriarContaActivity criar = seguir(login, CriarContaActivity.class);
        // nanoTime makes the e-mail unique on every run; an e-mail already in use makes sign-up
        // fail with errogenerico, as the next test shows.
        String email = "c" + System.nanoTime() + "@example.com";
        // The arguments go in this order: nome, sobrenome, email, telefone, cpf, senha.
        preencher(criar, "Maria", "Lima", email, "11977776666", "39053344705", "segredo1");
        escolherFoto(criar);
        clicar(criar, R.id.salvar);
        // The create-account screen finishes and its result goes to login, which then starts
        // MainActivity; seguir below picks that up.
        devolver(login, criar);

        main = seguir(login, MainActivity.class);
        View perfil = main.findViewById(R.id.holderperfil);
        assertEquals(View.VISIBLE, perfil.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.holderlogin).getVisibility());
        assertEquals("Maria", texto(perfil, R.id.nome));
        assertEquals(email, texto(perfil, R.id.email));
        // The image URL appears after the upload, not at once, so the test waits for it before
        // querying the backend.
        esperar(() -> Usuario.getInstance().getImagem() != null);
        JSONObject usuario = usuarioNoBackend(email);
        // The backend username is EMPRESA prefixed to the e-mail, while usuarioNoBackend finds the
        // record by the plain e-mail in emailJustRestaurant.
        assertEquals(EMPRESA + email, usuario.getString("username"));
        assertEquals("Lima", usuario.getString("sobrenome"));
        assertTrue(usuario.has("image"));
    }

    @Test
    public void cadastroRecusaCamposVaziosEEmailJaUsado() {
        // The controller is not used; the splash and the menu still run first, and the screens
        // below are opened directly instead of from the drawer.
        abrirMenu();
        CriarContaActivity criar = abrir(CriarContaActivity.class, new Intent());
        // An empty sobrenome is enough to get the preenchacampos snackbar.
        preencher(criar, "Maria", "", "teste@example.com", "11977776666", "39053344705", "segredo1");
        clicar(criar, R.id.salvar);
        assertEquals(criar.getString(R.string.preenchacampos), snackbar(criar));

        criar = abrir(CriarContaActivity.class, new Intent());
        preencher(criar, "Maria", "Lima", "teste@example.com", "11977776666", "39053344705", "segredo1");
        clicar(criar, R.id.salvar);
        assertEquals(criar.getString(R.string.errogenerico), snackbar(criar));
        assertFalse(criar.isFinishing());
        assertNull(Usuario.getInstance());
    }

    @Test
    public void loginRestauraComandaAberta() throws Exception {
        ActivityController<MainActivity> menu = abrirMenu();
        String email = novoUsuario();
        // This must run before the logout: abrirComandaNoBackend reads the logged-in user's id for
        // the comanda's user pointer.
        String comanda = abrirComandaNoBackend();
        // Logging out here means that only the login through the screen can bring the comanda
        // back.
        Usuario.logout();

        clicar(menu.get(), R.id.holderlogin);
        LoginActivity login = seguir(menu.get(), LoginActivity.class);
        // The password must be the one novoUsuario gave the user.
        entrar(login, email, "senha123");
        esperar(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The login result is not delivered to the menu here; pausing and resuming the menu makes
        // it redraw the drawer and the comanda holder.
        menu.pause().resume();

        MainActivity main = menu.get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.holderperfil).getVisibility());
        assertEquals(email, texto(main.findViewById(R.id.holderperfil), R.id.email));
        assertEquals(comanda, Comanda.getInstance().getId());
        assertEquals(View.VISIBLE, main.findViewById(R.id.comandaholder).getVisibility());
    }

    @Test
    public void loginRecusaCamposVaziosESenhaErrada() {
        abrirMenu();
        LoginActivity login = abrir(LoginActivity.class, new Intent().putExtra("frombase", true));
        entrar(login, "teste@example.com", "");
        assertEquals(login.getString(R.string.camposobrigatorios), snackbar(login));

        login = abrir(LoginActivity.class, new Intent().putExtra("frombase", true));
        // A wrong password gets the errologin snackbar; the screen stays open and
        // Usuario.getInstance() stays null.
        entrar(login, "teste@example.com", "errada");
        assertEquals(login.getString(R.string.errologin), snackbar(login));
        assertFalse(login.isFinishing());
        assertNull(Usuario.getInstance());
    }

    @Test
    public void perfilEditaDadosEFoto() throws Exception {
        ActivityController<MainActivity> menu = abrirMenu();
        String email = novoUsuario();
        // The resume comes after novoUsuario, so the drawer and its perfil item reflect the
        // logged-in user.
        menu.pause().resume();
        MainActivity main = menu.get();
        itemDoMenu(main, R.id.perfil);
        MeuPerfilActivity perfil = seguir(main, MeuPerfilActivity.class);
        // novoUsuario's user is named Ana Souza, as this line and the sobrenome check below
        // assert.
        assertEquals("Ana", ((TextView) perfil.findViewById(R.id.nome)).getText().toString());

        clicar(perfil, R.id.meusdados);
        CriarContaActivity dados = seguir(perfil, CriarContaActivity.class);
        // The same CriarContaActivity serves as the data editor: its title becomes meusdados, the
        // e-mail is locked and the password field is gone.
        assertEquals(dados.getString(R.string.meusdados), String.valueOf(dados.getSupportActionBar().getTitle()));
        assertEquals("Souza", texto(dados.getWindow().getDecorView(), R.id.sobrenome));
        assertEquals(email, texto(dados.getWindow().getDecorView(), R.id.email));
        assertFalse(dados.findViewById(R.id.email).isEnabled());
        assertEquals(View.GONE, dados.findViewById(R.id.senha).getVisibility());

        ((EditText) dados.findViewById(R.id.nome)).setText("Beatriz");
        escolherFoto(dados);
        clicar(dados, R.id.salvar);
        devolver(perfil, dados);
        // The profile screen shows the new name once devolver has handed it the editor's result.
        assertEquals("Beatriz", ((TextView) perfil.findViewById(R.id.nome)).getText().toString());

        esperar(() -> Usuario.getInstance().getImagem() != null);
        // The drawer in the still-open menu also shows the new name, with no resume.
        assertEquals("Beatriz", texto(main.findViewById(R.id.holderperfil), R.id.nome));
        JSONObject usuario = usuarioNoBackend(email);
        assertEquals("Beatriz", usuario.getString("nome"));
        // The local avatar must equal the url of the image file stored on the backend record.
        assertEquals(Usuario.getInstance().getImagem(), usuario.getJSONObject("image").getString("url"));
    }

    /** Slip O: saving the data without a new photo keeps the avatar the user has. */
    @Test
    public void perfilSemNovaFotoMantemAvatar() throws Exception {
        abrirMenu();
        String email = novoUsuario();
        // This is a one-element array so the anonymous listener can write to it; the test waits on
        // the avatar, not on this value.
        final Object[] resposta = new Object[1];
        // Saving through the DAO with a photo gives the user an avatar before the screen is used.
        // The e-mail from novoUsuario and the same name and surname are passed.
        UsuarioDao.getInstance().salvarDados(email, null, "Ana", "Souza", "11988887777", "12345678909", png(),
                new DaoListener() {
                    @Override
                    public void onSuccess(Object object) {
                        resposta[0] = object;
                    }

                    @Override
                    public void onError() {
                        resposta[0] = "erro";
                    }
                });
        esperar(() -> Usuario.getInstance().getImagem() != null);
        String avatar = Usuario.getInstance().getImagem();

        MeuPerfilActivity perfil = abrir(MeuPerfilActivity.class, new Intent());
        clicar(perfil, R.id.meusdados);
        CriarContaActivity dados = seguir(perfil, CriarContaActivity.class);
        ((EditText) dados.findViewById(R.id.telefone)).setText("11911112222");
        clicar(dados, R.id.salvar);
        devolver(perfil, dados);

        assertEquals("11911112222", Usuario.getInstance().getTelefone());
        assertEquals(avatar, Usuario.getInstance().getImagem());
    }

    @Test
    public void esqueciSenhaMostraAMensagemDoServidor() {
        abrirMenu();
        LoginActivity login = abrir(LoginActivity.class, new Intent().putExtra("frombase", true));
        pedirNovaSenha(login, "teste@example.com");
        // The latest dialog must be an AlertDialog with no edit field, which excludes the input
        // dialog pedirNovaSenha filled in. That leaves the server's answer.
        esperar(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.edit) == null);
        TextView mensagem = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Enviamos para teste@example.com as instruções para criar uma nova senha.",
                mensagem.getText().toString());
    }

    @Test
    public void esqueciSenhaRecusaEmailInvalidoOuDesconhecido() {
        abrirMenu();
        LoginActivity login = abrir(LoginActivity.class, new Intent().putExtra("frombase", true));
        // The address has no dot after the @ and is rejected with this snackbar.
        pedirNovaSenha(login, "teste@example");
        assertEquals("Por gentileza digite o e-mail corretamente.", snackbar(login));

        login = abrir(LoginActivity.class, new Intent().putExtra("frombase", true));
        // An unused address is well-formed, but the server refuses it and the app shows its error
        // text.
        pedirNovaSenha(login, "ninguem" + System.nanoTime() + "@example.com");
        assertTrue(snackbar(login).startsWith("Ocorreu um erro ao enviar as instruções"));
    }

    @Test
    public void sairPelaGavetaEPeloPerfil() {
        ActivityController<MainActivity> menu = abrirMenu();
        novoUsuario();
        menu.pause().resume();
        MainActivity main = menu.get();
        // With no open comanda, sair logs out at once and the drawer switches back to the login
        // holder.
        itemDoMenu(main, R.id.sair);
        assertNull(Usuario.getInstance());
        assertEquals(View.VISIBLE, main.findViewById(R.id.holderlogin).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.holderperfil).getVisibility());

        // A second user is needed because the first one was just logged out; leaving through the
        // profile then ends that screen with RESULT_OK.
        novoUsuario();
        MeuPerfilActivity perfil = abrir(MeuPerfilActivity.class, new Intent());
        clicar(perfil, R.id.sair);
        assertTrue(perfil.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(perfil).getResultCode());
        assertNull(Usuario.getInstance());
    }

    @Test
    public void sairRecusadoComComandaAberta() throws Exception {
        ActivityController<MainActivity> menu = abrirMenu();
        novoUsuario();
        abrirComandaNoBackend();
        final Object[] comanda = new Object[1];
        // update() runs on the fetched comanda before the flag is set, so once the wait ends
        // Comanda.getInstance() can be checked for the id.
        ComandaDao.getInstance().buscarComandaAberta(new DaoListener() {
            @Override
            public void onSuccess(Object object) {
                ((Comanda) object).update();
                comanda[0] = object;
            }

            @Override
            public void onError() {
                comanda[0] = "erro";
            }
        });
        esperar(() -> comanda[0] != null);
        assertNotNull(Comanda.getInstance().getId());
        // The resume lets the menu see the open comanda before sair is tapped.
        menu.pause().resume();

        itemDoMenu(menu.get(), R.id.sair);
        // The drawer and the profile both answer with the same refusal dialog; the user stays
        // logged in and the profile stays open.
        assertEquals("Você não pode deslogar com uma conta em aberto! Deseja fechar?", mensagemDoDialogo());
        MeuPerfilActivity perfil = abrir(MeuPerfilActivity.class, new Intent());
        clicar(perfil, R.id.sair);
        assertEquals("Você não pode deslogar com uma conta em aberto! Deseja fechar?", mensagemDoDialogo());
        assertFalse(perfil.isFinishing());
        assertNotNull(Usuario.getInstance());
        assertEquals(View.VISIBLE, menu.get().findViewById(R.id.holderperfil).getVisibility());
    }

    /** The launcher opens the menu; the controller lets a test resume it when a screen over it returns. */
    private static ActivityController<MainActivity> abrirMenu() {
        final SplashActivity splash = abrir(SplashActivity.class, new Intent());
        final Intent[] proxima = new Intent[1];
        // This polls the splash until it has started its next activity, and keeps that intent.
        esperar(() -> (proxima[0] = shadowOf(splash).getNextStartedActivity()) != null);
        // The menu is built from the splash's own intent, extras included; setup() runs create,
        // start and resume.
        return Robolectric.buildActivity(MainActivity.class, proxima[0]).setup();
    }

    /** Taps a drawer item. */
    private static void itemDoMenu(MainActivity main, int id) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        // performIdentifierAction fires the item's selection handling without opening the drawer.
        esperar(() -> true);
    }

    /** Waits for the opened screen to finish and hands its result to the screen that opened it. */
    private static void devolver(Activity origem, Activity aberta) {
        esperar(aberta::isFinishing);
        // The opened screen's intent is the one origem started, so the shadow finds the matching
        // request code and calls origem's onActivityResult with the code and data the screen
        // finished with.
        shadowOf(origem).receiveResult(aberta.getIntent(), shadowOf(aberta).getResultCode(), shadowOf(aberta).getResultIntent());
        esperar(() -> true);
    }

    private static void preencher(Activity tela, String nome, String sobrenome, String email, String telefone, String cpf, String senha) {
        ((EditText) tela.findViewById(R.id.nome)).setText(nome);
        ((EditText) tela.findViewById(R.id.sobrenome)).setText(sobrenome);
        ((EditText) tela.findViewById(R.id.email)).setText(email);
        ((EditText) tela.findViewById(R.id.telefone)).setText(telefone);
        ((EditText) tela.findViewById(R.id.cpf)).setText(cpf);
        ((EditText) tela.findViewById(R.id.senha)).setText(senha);
    }

    private static void entrar(LoginActivity login, String email, String senha) {
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.senha)).setText(senha);
        clicar(login, R.id.entrar);
    }

    /** Taps "escolher foto" and answers the picker with a small PNG file. */
    private static void escolherFoto(CriarContaActivity tela) throws Exception {
        clicar(tela, R.id.escolherfoto);
        Intent pedido = shadowOf(tela).getNextStartedActivity();
        // The photo button must ask for content with ACTION_GET_CONTENT; the answer carries a file
        // URI of a new PNG.
        assertEquals(Intent.ACTION_GET_CONTENT, pedido.getAction());
        shadowOf(tela).receiveResult(pedido, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png())));
    }

    private static File png() throws Exception {
        // Each call creates a separate temp file, decoded from the PNG constant and deleted when
        // the JVM exits.
        File arquivo = File.createTempFile("foto", ".png");
        arquivo.deleteOnExit();
        Files.write(arquivo.toPath(), Base64.getDecoder().decode(PNG));
        return arquivo;
    }

    /** "esqueci" → types the e-mail in the dialog → "Enviar". */
    private static void pedirNovaSenha(LoginActivity login, String email) {
        clicar(login, R.id.esqueci);
        // This is the dialog the esqueci click just opened; it holds the R.id.edit field.
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialogo.findViewById(R.id.edit)).setText(email);
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperar(() -> true);
    }

    /** Waits for a snackbar on the screen and answers its text. */
    private static String snackbar(Activity tela) {
        final View decor = tela.getWindow().getDecorView();
        // The snackbar is looked up in the decor view by the design library's id, polling until it
        // appears.
        esperar(() -> decor.findViewById(android.support.design.R.id.snackbar_text) != null);
        return texto(decor, android.support.design.R.id.snackbar_text);
    }

    private static String mensagemDoDialogo() {
        Dialog dialogo = ShadowDialog.getLatestDialog();
        // The test asserts that the dialog is showing, so an earlier, dismissed dialog is never
        // read.
        assertTrue(dialogo.isShowing());
        return ((TextView) dialogo.findViewById(android.R.id.message)).getText().toString();
    }

    /** An open comanda of the logged-in user at the branch, as the restaurant's system keeps it. */
    private static String abrirComandaNoBackend() throws Exception {
        // The comanda is created through the REST API with Parse Date and Pointer values; fechada
        // false and active true make it an open comanda. It needs a logged-in Usuario for the user
        // pointer.
        JSONObject comanda = backend("POST", "classes/Comanda", "{\"nome\":\"42\",\"mesa\":\"7\",\"fechada\":false,"
                + "\"active\":true,\"dtAbertura\":{\"__type\":\"Date\",\"iso\":\"2024-01-01T20:00:00.000Z\"},"
                + "\"company\":{\"__type\":\"Pointer\",\"className\":\"Company\",\"objectId\":\"Fl1alCentr\"},"
                + "\"user\":{\"__type\":\"Pointer\",\"className\":\"_User\",\"objectId\":\"" + Usuario.getInstance().getId() + "\"}}");
        return comanda.getString("objectId");
    }

    private static JSONObject usuarioNoBackend(String email) throws Exception {
        // The where clause is URL-encoded JSON; exactly one user may match the e-mail.
        JSONArray achados = backend("GET", "users?where=" + URLEncoder.encode("{\"emailJustRestaurant\":\"" + email + "\"}", "UTF-8"), null)
                .getJSONArray("results");
        assertEquals(1, achados.length());
        return achados.getJSONObject(0);
    }
}
