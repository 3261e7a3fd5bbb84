package br.com.calmenia.calmenia.beans;

import android.content.Context;
import android.content.SharedPreferences;

import br.com.calmenia.calmenia.application.JustRestaurant;

import com.google.gson.Gson;
import com.parse.ParseUser;

/**
 * Logged-in user, cached as Gson JSON in the private "usuarioinfo" preferences the same way as
 * Empresa. getInstance returns null when nobody is logged in.
 */
public class Usuario {

    private String id;
    private String nome;
    private String sobrenome;
    private String email;
    private String telefone;
    private String cpf;
    private String imagem;
    private String idMercadoPago;

    public Usuario() {

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getSobrenome() {
        return sobrenome;
    }

    public void setSobrenome(String sobrenome) {
        this.sobrenome = sobrenome;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getTelefone() {
        return telefone;
    }

    public void setTelefone(String telefone) {
        this.telefone = telefone;
    }

    public String getCpf() {
        return cpf;
    }

    public void setCpf(String cpf) {
        this.cpf = cpf;
    }

    public String getImagem() {
        return imagem;
    }

    public void setImagem(String imagem) {
        this.imagem = imagem;
    }

    public String getIdMercadoPago() {
        return idMercadoPago;
    }

    public void setIdMercadoPago(String idMercadoPago) {
        this.idMercadoPago = idMercadoPago;
    }

    /**
     * Stores the whole user as JSON; objectId is kept apart so getInstance can tell whether a
     * user is logged in.
     */
    public void saveInstance() {
        Gson gson = new Gson();

        SharedPreferences prefs = JustRestaurant.getAppContext().getSharedPreferences("usuarioinfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("objectId", id);
        editor.putString("usuario", gson.toJson(this));
        editor.apply();
    }

    /**
     * Returns null when no user is stored, which is how the screens tell a logged-out user.
     */
    public static Usuario getInstance() {
        SharedPreferences prefs = JustRestaurant.getAppContext().getSharedPreferences("usuarioinfo", Context.MODE_PRIVATE);
        if (prefs.getString("objectId", null) == null) {
            return null;
        }
        return new Gson().fromJson(prefs.getString("usuario", null), Usuario.class);
    }

    /**
     * Clears the stored user with commit(), so getInstance returns null as soon as this returns,
     * and ends the Parse session.
     */
    public static void logout() {
        SharedPreferences prefs = JustRestaurant.getAppContext().getSharedPreferences("usuarioinfo", Context.MODE_PRIVATE);
        prefs.edit().clear().commit();
        ParseUser.logOutInBackground();
    }
}
