/*
 * Wraps the Parse user operations the app needs: login, refreshing the stored profile, editing the
 * logged-in user, signing up, and asking a cloud function to reset a password. Every method is
 * asynchronous and reports back only through the given DaoListener, calling onSuccess or onError
 * from inside the Parse callback. The Parse username and account email are always the app's
 * empresaId string with the plain email appended, while the plain address is kept separately in
 * the emailJustRestaurant field. Results are copied into a Usuario bean and persisted with
 * saveInstance, and a profile image, when given, is uploaded in a second chained step.
 */
package br.com.calmenia.calmenia.dao;

import android.content.Intent;

import br.com.calmenia.calmenia.R;
import br.com.calmenia.calmenia.application.JustRestaurant;
import br.com.calmenia.calmenia.beans.Empresa;
import br.com.calmenia.calmenia.beans.Usuario;
import br.com.calmenia.calmenia.listeners.DaoListener;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.crashlytics.android.answers.SignUpEvent;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.LogInCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;

import java.io.File;
import java.util.HashMap;

public class UsuarioDao {

	/**
	 * Shared instance, created lazily on the first getInstance call and reused after that.
	 */
	private static UsuarioDao dao;

	public static UsuarioDao getInstance() {
		if (dao == null) {
			dao = new UsuarioDao();
		}
		return dao;
	}

	public void login(final String email, final String senha, final DaoListener listener) {
		// Must build the same prefixed username that signUp and salvarDados write, or an existing
		// account will not be found.
		String username = JustRestaurant.getAppContext().getString(R.string.empresaId) + email;
		ParseUser.logInInBackground(username, senha, new LogInCallback() {
			@Override
			public void done(ParseUser user, ParseException e) {
				if (e == null) {
					// Records the user's object id on this device's installation and saves it
					// without waiting for the result.
					ParseInstallation.getCurrentInstallation().put("userId", user.getObjectId());
					ParseInstallation.getCurrentInstallation().saveInBackground();
					Usuario usuario = new Usuario();
					usuario.setId(user.getObjectId());
					usuario.setNome(user.getString("nome"));
					usuario.setEmail(user.getString("emailJustRestaurant"));
					usuario.setCpf(user.getString("cpf"));
					usuario.setSobrenome(user.getString("sobrenome"));
					usuario.setTelefone(user.getString("phone"));
					usuario.setIdMercadoPago(user.getString("idMercadoPago"));
					// The image is optional, so its URL is read only when the key is present;
					// otherwise the bean's image is left unset.
					if (user.containsKey("image")) {
						usuario.setImagem(user.getParseFile("image").getUrl());
					}
					// The bean is persisted before the LOGGED broadcast and the listener call, so
					// both happen after the user is stored.
					usuario.saveInstance();
					Answers.getInstance().logLogin(new LoginEvent().putMethod("Android").putSuccess(true));
					Intent i = new Intent("LOGGED");
					JustRestaurant.getAppContext().sendBroadcast(i);
					listener.onSuccess(usuario);
				} else {
					Answers.getInstance().logLogin(new LoginEvent().putMethod("Android").putSuccess(false));
					listener.onError();
				}
			}
		});
	}

	/**
	 * Re-reads the user whose id is already in Usuario.getInstance(), so a prior login or sign-up
	 * must have set that id; unlike login it does not touch the image, the installation or any
	 * broadcast.
	 */
	public void updateUser(final DaoListener listener) {
		ParseQuery<ParseUser> query = ParseUser.getQuery();
		query.getInBackground(Usuario.getInstance().getId(), new GetCallback<ParseUser>() {
			@Override
			public void done(ParseUser user, ParseException e) {
				if(e == null) {
					Usuario usuario = Usuario.getInstance();
					usuario.setId(user.getObjectId());
					usuario.setNome(user.getString("nome"));
					usuario.setEmail(user.getString("emailJustRestaurant"));
					usuario.setCpf(user.getString("cpf"));
					usuario.setSobrenome(user.getString("sobrenome"));
					usuario.setTelefone(user.getString("phone"));
					usuario.setIdMercadoPago(user.getString("idMercadoPago"));
					usuario.saveInstance();
					listener.onSuccess(usuario);
				} else {
					listener.onError();
				}
			}
		});

	}

	/**
	 * Edits the currently logged-in ParseUser rather than creating one; because username and email
	 * are rebuilt from the prefix, a new email also changes the login name.
	 */
	public void salvarDados(final String email, final String senha, final String nome, final String sobrenome, final String telefone, final String cpf, final File imagemFile, final DaoListener listener) {

		// Builds a Company pointer from the stored object id without fetching the object.
		ParseObject company = ParseObject.createWithoutData("Company", Empresa.getInstance().getObjectId());
		final ParseUser user = ParseUser.getCurrentUser();
		user.setUsername(JustRestaurant.getAppContext().getString(R.string.empresaId) + email);
		user.setEmail(JustRestaurant.getAppContext().getString(R.string.empresaId) + email);
		user.put("company", company);
		user.put("nome", nome);
		user.put("sobrenome", sobrenome);
		user.put("phone", telefone);
		user.put("emailJustRestaurant", email);
		user.put("cpf", cpf);
		user.saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException e) {
				if (e == null) {
					final Usuario usuario = Usuario.getInstance();
					usuario.setId(user.getObjectId());
					usuario.setNome(nome);
					usuario.setSobrenome(sobrenome);
					usuario.setEmail(email);
					usuario.setTelefone(telefone);
					usuario.setCpf(cpf);
					usuario.saveInstance();
					// The image upload runs only after the profile save succeeds: first the file,
					// then the user again with the file attached, and only then the image URL is
					// stored and IMAGEMPERFILALTERADA is broadcast.
					if (imagemFile != null) {
						final ParseFile file = new ParseFile(imagemFile);
						file.saveInBackground(new SaveCallback() {
							@Override
							public void done(ParseException e) {
								if (e == null) {
									user.put("image", file);
									user.saveInBackground(new SaveCallback() {
										@Override
										public void done(ParseException e) {
											if (e == null) {
												Intent i = new Intent("IMAGEMPERFILALTERADA");
												JustRestaurant.getAppContext().sendBroadcast(i);
												usuario.setImagem(file.getUrl());
												usuario.saveInstance();
											}
										}
									});
								}
							}
						});
					}
					// Called as soon as the upload is started, not when it finishes, so the caller
					// gets the bean before the image URL is filled in; errors in the image steps
					// reach no listener.
					listener.onSuccess(usuario);
				} else {
					listener.onError();
				}
			}
		});
	}

	/**
	 * Creates a new account with a password, the prefixed username and email, and the same profile
	 * fields as salvarDados, linked to the current company.
	 */
	public void signUp(final String email, final String senha, final String nome, final String sobrenome, final String telefone, final String cpf, final File imagemFile, final DaoListener listener) {
		ParseObject company = ParseObject.createWithoutData("Company", Empresa.getInstance().getObjectId());
		final ParseUser user = new ParseUser();
		user.setUsername(JustRestaurant.getAppContext().getString(R.string.empresaId) + email);
		user.setEmail(JustRestaurant.getAppContext().getString(R.string.empresaId) + email);
		user.setPassword(senha);
		user.put("company", company);
		user.put("nome", nome);
		user.put("sobrenome", sobrenome);
		user.put("phone", telefone);
		user.put("emailJustRestaurant", email);
		user.put("cpf", cpf);
		user.signUpInBackground(new SignUpCallback() {
			@Override
			public void done(ParseException e) {
				if (e == null) {
					// Same installation link as login, so the device is tied to the new account
					// straight away.
					ParseInstallation.getCurrentInstallation().put("userId", user.getObjectId());
					ParseInstallation.getCurrentInstallation().saveInBackground();
					// A fresh bean is built from the values passed in rather than read back from
					// the server.
					final Usuario usuario = new Usuario();
					usuario.setId(user.getObjectId());
					usuario.setNome(nome);
					usuario.setSobrenome(sobrenome);
					usuario.setEmail(email);
					usuario.setTelefone(telefone);
					usuario.setCpf(cpf);
					usuario.saveInstance();
					if (imagemFile != null) {
						final ParseFile file = new ParseFile(imagemFile);
						file.saveInBackground(new SaveCallback() {
							@Override
							public void done(ParseException e) {
								if (e == null) {
									user.put("image", file);
									user.saveInBackground(new SaveCallback() {
										@Override
										public void done(ParseException e) {
											if (e == null) {
												Intent i = new Intent("IMAGEMPERFILALTERADA");
												JustRestaurant.getAppContext().sendBroadcast(i);
												usuario.setImagem(file.getUrl());
												usuario.saveInstance();
											}
										}
									});
								}
							}
						});
					}
					// Success and failure are both logged to Answers before the listener is
					// called.
					Answers.getInstance().logSignUp(new SignUpEvent().putMethod("Android").putSuccess(true));
					listener.onSuccess(usuario);
				} else {
					Answers.getInstance().logSignUp(new SignUpEvent().putMethod("Android").putSuccess(false));
					listener.onError();
				}
			}
		});
	}

	/**
	 * Passes the plain email and the company object id to the resetDeSenha cloud function and
	 * hands its string result to onSuccess unchanged.
	 */
	public void esqueciMinhaSenha(final String email, final DaoListener listener) {
		Empresa empresa = Empresa.getInstance();
		HashMap<String, String> params = new HashMap<>();
		params.put("email", email);
		params.put("company", empresa.getObjectId());
		ParseCloud.callFunctionInBackground("resetDeSenha", params, new FunctionCallback<String>() {
			@Override
			public void done(String object, ParseException e) {
				if (e == null) {
					listener.onSuccess(object);
				} else {
					listener.onError();
				}
			}
		});
	}
}
