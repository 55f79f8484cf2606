/*
 * Stand-in for the app's server, which can't be had: a small working replacement that listens on
 * 127.0.0.1 only, where the app's URLs point (http 80, https 443 with a self-signed certificate
 * made at start, http 8080), and serves the paths the app's commands call: the OAuth sign-in steps
 * and token renewal (a plain stand-in: it hands out and checks tokens for the users it knows), the
 * XML session API under /api/v1 (SessionApi), the JSON data API under /v2 and the upload URL
 * (DataApi). Every answer is computed from what it stores (Store) and what the app sent.
 *
 * Tests and the start use start(), stop(), addUser(...) and the returned Store.User to seed data.
 * The app reaches it through its environment setting (prefs environmentName) and a JVM hosts file
 * (-Djdk.net.hosts.file) that maps the environment's host names to 127.0.0.1.
 */
package com.fennotor.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
    /** The consumer key the app signs with (its OAuthManager.CONSUMER_KEY) and sends as api_key. */
    static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
    private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    private static final char[] KEY_PASSWORD = "standin".toCharArray();

    final Store store = new Store();
    private final List<HttpServer> servers = new ArrayList<HttpServer>();
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final SessionApi sessionApi = new SessionApi(this);
    private final DataApi dataApi = new DataApi();
    /** request token -> user name once authorized, "" before */
    private final Map<String, String> requestTokens = new HashMap<String, String>();
    /** access token -> user name */
    private final Map<String, String> accessTokens = new HashMap<String, String>();
    /** session id -> user name */
    private final Map<String, String> sessions = new HashMap<String, String>();

    /** Starts the server on 127.0.0.1 ports 80, 8080 and 443. */
    public static StandInServer start() throws Exception {
        StandInServer server = new StandInServer();
        InetAddress local = InetAddress.getLoopbackAddress();
        server.listen(HttpServer.create(new InetSocketAddress(local, 80), 0));
        server.listen(HttpServer.create(new InetSocketAddress(local, 8080), 0));
        HttpsServer https = HttpsServer.create(new InetSocketAddress(local, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.listen(https);
        return server;
    }

    public void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
        pool.shutdownNow();
    }

    /** Adds a user the server knows; the returned user takes goals, preferences and day data. */
    public synchronized Store.User addUser(String name, String password) {
        Store.User user = new Store.User(name, password);
        store.users.put(name, user);
        return user;
    }

    /** Logs a food of the food table (by id) in a user's meal of a date (yyyyMMdd). */
    public synchronized void logFood(Store.User user, String date, String mealCode, long foodId, float quantity) {
        Store.Meal meal = user.meals.get(date + "/" + mealCode);
        if (meal == null) {
            meal = new Store.Meal();
            meal.id = store.newId();
            meal.code = mealCode;
            meal.time = meal.sTime = Store.midday(date);
            user.meals.put(date + "/" + mealCode, meal);
        }
        for (Store.Food food : store.foodTable) {
            if (food.id == foodId) {
                meal.foods.add(food.copy(quantity));
            }
        }
    }

    /** Forgets every session, as a server restart does; the app's next session call gets a 401. */
    public synchronized void dropSessions() {
        sessions.clear();
    }

    /** Forgets every access token, as when they are revoked; the app's next renewal gets a 401. */
    public synchronized void dropTokens() {
        accessTokens.clear();
    }

    private void listen(HttpServer server) {
        server.setExecutor(pool);
        server.createContext("/", exchange -> {
            try {
                handle(new Call(exchange));
            } catch (Exception e) {
                e.printStackTrace();
                new Call(exchange).send(500, "text/plain", String.valueOf(e));
            } finally {
                exchange.close();
            }
        });
        server.start();
        servers.add(server);
    }

    private synchronized void handle(Call call) throws Exception {
        String path = call.exchange.getRequestURI().getPath();
        if (path.startsWith("/account/")) {
            account(call, path);
        } else if (path.startsWith("/api/v1/")) {
            // The session commands carry the JSESSIONID cookie; establishing one is OAuth-signed.
            String user = path.equals("/api/v1/session") ? accessTokens.get(call.oauth("oauth_token"))
                    : sessions.get(call.cookie("JSESSIONID"));
            if (user == null) {
                call.send(401, "text/plain", "no session");
            } else if (path.equals("/api/v1/session")) {
                String id = UUID.randomUUID().toString();
                sessions.put(id, user);
                sessionApi.session(call, id);
            } else {
                sessionApi.handle(call, path.substring("/api/v1".length()), store.users.get(user));
            }
        } else {
            // The data API and the upload URL are OAuth-signed; the data API also takes the api_key.
            String user = accessTokens.get(call.oauth("oauth_token"));
            boolean keyed = path.startsWith("/upload") || CONSUMER_KEY.equals(call.query.get("api_key"));
            if (user == null || !keyed) {
                call.send(401, "text/plain", "not authorized");
            } else {
                dataApi.handle(call, path, store.users.get(user));
            }
        }
    }

    /** The OAuth steps: request token, authorization with username and password, exchange. */
    private void account(Call call, String path) throws IOException {
        String token = call.oauth("oauth_token");
        if (path.equals("/account/requestToken.do") && CONSUMER_KEY.equals(call.oauth("oauth_consumer_key"))) {
            String requestToken = UUID.randomUUID().toString();
            requestTokens.put(requestToken, "");
            call.send(200, "application/x-www-form-urlencoded", "oauth_token=" + requestToken
                    + "&oauth_token_secret=" + UUID.randomUUID());
        } else if (path.equals("/account/authorizeRequestToken.do")) {
            Store.User user = store.users.get(call.form.get("username"));
            String requestToken = call.query.get("oauth_token");
            if (user != null && user.password.equals(call.form.get("password")) && requestTokens.containsKey(requestToken)) {
                requestTokens.put(requestToken, user.name);
                call.exchange.getResponseHeaders().set("Location", "/account/authorized.do");
                call.send(302, "text/html", "");
            } else {
                // the login page again: not granted
                call.send(200, "text/html", "<html><body><form method=\"post\">Sign in</form></body></html>");
            }
        } else if (path.equals("/account/exchangeToken.do") && call.exchange.getRequestMethod().equals("POST")
                && !"".equals(requestTokens.getOrDefault(token, ""))) {
            // an authorized request token is exchanged once for an access token
            call.send(200, "application/x-www-form-urlencoded", issue(requestTokens.remove(token), false));
        } else if (path.equals("/account/exchangeToken.do") && accessTokens.containsKey(token)) {
            // renewal: the signed access token is exchanged for a new one with an expiry
            call.send(200, "application/x-www-form-urlencoded", issue(accessTokens.remove(token), true));
        } else {
            call.send(401, "text/plain", "not authorized");
        }
    }

    private String issue(String user, boolean expiring) {
        String token = UUID.randomUUID().toString();
        accessTokens.put(token, user);
        return "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID()
                + (expiring ? "&xoauth_token_expiration_time=" + (System.currentTimeMillis() / 1000 + 3600) : "");
    }

    /** A self-signed certificate for 443, made by the JDK's keytool into a temporary keystore. */
    private static SSLContext sslContext() throws Exception {
        File file = File.createTempFile("standin", ".p12");
        file.delete();
        try {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365",
                    "-dname", "CN=standin", "-storetype", "PKCS12", "-keystore", file.getPath(),
                    "-storepass", new String(KEY_PASSWORD), "-keypass", new String(KEY_PASSWORD))
                    .redirectErrorStream(true).start();
            keytool.getInputStream().readAllBytes();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(file)) {
                keyStore.load(in, KEY_PASSWORD);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, KEY_PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } finally {
            file.delete();
        }
    }

    /** One request: its query and form parameters, body, OAuth header and cookies; and the answer. */
    static class Call {
        final HttpExchange exchange;
        final Map<String, String> query;
        final Map<String, String> form;
        final byte[] body;

        Call(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            body = exchange.getRequestBody().readAllBytes();
            // the app may append "?api_key=" to a URL that already has a query
            query = decode(exchange.getRequestURI().getRawQuery(), "[&?]");
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            form = decode(type != null && type.startsWith("application/x-www-form-urlencoded")
                    ? new String(body, StandardCharsets.UTF_8) : null, "&");
        }

        private static Map<String, String> decode(String encoded, String separator) {
            Map<String, String> map = new HashMap<String, String>();
            if (encoded != null) {
                for (String pair : encoded.split(separator)) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                    }
                }
            }
            return map;
        }

        /** A parameter of the OAuth Authorization header, or null. */
        String oauth(String name) {
            String header = exchange.getRequestHeaders().getFirst("Authorization");
            if (header != null) {
                Matcher m = OAUTH_PARAM.matcher(header);
                while (m.find()) {
                    if (m.group(1).equals(name)) {
                        return URLDecoder.decode(m.group(2), StandardCharsets.UTF_8);
                    }
                }
            }
            return null;
        }

        /** A cookie's value from the Cookie headers, or null. */
        String cookie(String name) {
            for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", new ArrayList<String>())) {
                for (String pair : header.split(";")) {
                    String[] kv = pair.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals(name)) {
                        return kv[1];
                    }
                }
            }
            return null;
        }

        void send(int status, String type, String text) throws IOException {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
