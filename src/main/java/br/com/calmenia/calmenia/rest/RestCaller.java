/*
 * Sends form posts and JSON gets over HttpURLConnection. post builds the encoded body, abrir
 * resolves the URL against the configured origin and sets timeouts, and ler reads the status and
 * body and disconnects. The shared instance keeps no state between calls, so each call stands
 * alone. Failures are not thrown out: post returns a response with code 0 and parse returns null.
 */
package br.com.calmenia.calmenia.rest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import br.com.calmenia.calmenia.R;
import br.com.calmenia.calmenia.application.JustRestaurant;

/**
 * Blocking HTTP calls to the restaurant's REST endpoints; run it off the main thread. When the
 * setting rest_base_url is filled, each URL keeps its path and query and goes to that origin.
 */
public class RestCaller {

    private static RestCaller instance;

    public static RestCaller getInstance() {
        if (instance == null) {
            instance = new RestCaller();
        }
        return instance;
    }

    /**
     * Posts the params form-encoded. A failed connection gives response code 0 and its message.
     */
    public RestResponse post(String url, Map<String, ?> params) {
        try {
            StringBuilder corpo = new StringBuilder();
            // Pairs are joined with & in the map's iteration order, and a null value is sent
            // empty, e.g. a=1 and b=null give a=1&b=.
            for (Map.Entry<String, ?> param : params.entrySet()) {
                if (corpo.length() > 0) corpo.append('&');
                corpo.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue().toString(), "UTF-8"));
            }

            HttpURLConnection conn = abrir(url);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The body must be written before ler asks for the response code.
            OutputStream out = conn.getOutputStream();
            out.write(corpo.toString().getBytes("UTF-8"));
            out.close();

            return ler(conn);
        } catch (IOException e) {
            return new RestResponse(0, e.getMessage());
        }
    }

    /**
     * GETs the URL and parses the body as a JSON object; null on any failure.
     */
    public JSONObject parse(String url) {
        try {
            RestResponse response = ler(abrir(url));
            // Only 2xx codes are parsed: 200 or 204 pass, while 404 or 500 give null, as does a
            // body that is not a JSON object.
            if (response.getResponseCode() / 100 == 2) {
                return new JSONObject(response.getMessage());
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    private HttpURLConnection abrir(String url) throws IOException {
        String base = JustRestaurant.getAppContext().getString(R.string.rest_base_url);
        // The URL is parsed even when no base is set, so a malformed one throws
        // MalformedURLException, an IOException, and ends as code 0 or null like a network
        // failure.
        URL original = new URL(url);
        if (!base.isEmpty()) {
            // getFile keeps the path and query, so a URL ending in /a/b?c=1 sends /a/b?c=1 to the
            // base and drops the original host and port.
            url = base + original.getFile();
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Waits up to 15 s to connect and 30 s for each read; a timeout surfaces as an
        // IOException.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        return conn;
    }

    private RestResponse ler(HttpURLConnection conn) throws IOException {
        int codigo = conn.getResponseCode();
        // Codes of 400 and up carry their body in the error stream, which can be null; the body is
        // then empty.
        InputStream in = codigo < 400 ? conn.getInputStream() : conn.getErrorStream();
        ByteArrayOutputStream corpo = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[4096];
            int lidos;
            while ((lidos = in.read(buffer)) != -1) {
                corpo.write(buffer, 0, lidos);
            }
            in.close();
        }
        conn.disconnect();
        // The body is decoded as UTF-8 whatever charset the server declares.
        return new RestResponse(codigo, corpo.toString("UTF-8"));
    }

    /**
     * The HTTP status and body of a call.
     */
    public static class RestResponse {
        private final int responseCode;
        private final String message;

        public RestResponse(int responseCode, String message) {
            this.responseCode = responseCode;
            this.message = message;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public String getMessage() {
            return message;
        }
    }
}
