/*
 * Runs an HTTPS server on port 443 of one address: an index page requested without a login cookie
 * creates a session and hands out its key and index, and other requests need an hpRibSession
 * cookie (credentials XOR-masked with the key) or an hp-iLO-Login cookie (base64 credentials with
 * index and key). Sessions are found by the counter digits after the key's 40 random letters. The
 * first accepted login of a session adds its token to accepted, each refused cookie goes to
 * refused, and console pages carry the session's token and index.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for a server's remote management board. It speaks the pages of all four board generations
 * (iLO, RILOE, RILOE II, iLO 2) over HTTPS on port 443: hands out session keys, checks the login cookies
 * and serves the console pages with a per-login token. Its self-signed key, for its address, is made on first start.
 */
public class Board {
    /** The board's key, made for its address; also used to sign the jars that the portal stand-in serves. */
    public static final String KEYSTORE = "target/board-%s.p12";
    private static final String STORE_PASSWORD = "changeit";
    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private final SecureRandom random = new SecureRandom();
    private final AtomicInteger sessionCount = new AtomicInteger();
    private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
    private final HttpsServer server;

    /** The account that the board accepts. */
    public volatile String user;
    public volatile String password;

    /** The tokens of the logins accepted, and the cookies refused. */
    public final List<String> accepted = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> refused = Collections.synchronizedList(new ArrayList<String>());

    private static class Session {
        String key;
        String index;
        String token;
        boolean loggedIn;
    }

    public Board(String address, String user, String password) throws Exception {
        this.user = user;
        this.password = password;
        HttpsConfigurator configurator = new HttpsConfigurator(sslContext(address));
        server = HttpsServer.create(new InetSocketAddress(address, 443), 0);
        server.setHttpsConfigurator(configurator);
        server.createContext("/", this::handle);
        server.start();
        System.out.println("board listening on " + address + ":443");
    }

    public void stop() {
        server.stop(0);
    }

    private static SSLContext sslContext(String address) throws Exception {
        File store = new File(String.format(KEYSTORE, address));
        if (!store.exists()) {
            store.getParentFile().mkdirs();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "board", "-keyalg", "RSA", "-dname", "CN=" + address, "-validity", "3650",
                    "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", STORE_PASSWORD).inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(store);
        try {
            keyStore.load(in, STORE_PASSWORD.toCharArray());
        }
        finally {
            in.close();
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    private String randomLetters(int count) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < count; i++) {
            result.append(LETTERS.charAt(random.nextInt(LETTERS.length())));
        }
        return result.toString();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean index = path.equals("/index.htm") || path.equals("/index.html");
        String[] loginCookie = null;
        List<String> cookieHeaders = exchange.getRequestHeaders().get("Cookie");
        if (cookieHeaders != null) {
            for (String pair : String.join(";", cookieHeaders).split(";")) {
                String[] nameValue = pair.trim().split("=", 2);
                if (nameValue.length == 2 && (nameValue[0].equals("hpRibSession") || nameValue[0].equals("hp-iLO-Login"))) {
                    loginCookie = nameValue;
                }
            }
        }
        int status = 200;
        String body;
        if (index && loginCookie == null) {
            Session session = new Session();
            session.key = randomLetters(40) + sessionCount.incrementAndGet();
            session.index = randomLetters(8);
            session.token = randomLetters(16);
            sessions.put(session.key.substring(40), session);
            body = "<html><head><script>\nvar sessionkey=\"" + session.key + "\";\nvar sessionindex=\"" + session.index
                    + "\";\n</script></head><body>Log in</body></html>\n";
        }
        else {
            Session session = loginCookie == null ? null : login(loginCookie[0], loginCookie[1]);
            body = session == null ? null : page(path, session);
            status = session == null ? 403 : body == null ? 404 : 200;
        }
        byte[] bytes = (body == null ? "" : body).getBytes("UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** Checks a login cookie; returns its session, or null when refused. */
    private Session login(String name, String value) {
        String[] parts = value.split(":");
        Session session = null;
        String givenUser = null;
        String givenPassword = null;
        try {
            if (name.equals("hpRibSession") && parts.length == 3) {
                session = sessions.get(parts[2]);
                givenUser = unmask(parts[0], session.key);
                givenPassword = unmask(parts[1], session.key);
            }
            else if (name.equals("hp-iLO-Login") && parts.length == 4 && parts[3].length() > 40) {
                session = sessions.get(parts[3].substring(40));
                if (!session.key.equals(parts[3]) || !session.index.equals(parts[0])) {
                    session = null;
                }
                givenUser = new String(decode(parts[1]));
                givenPassword = new String(decode(parts[2]));
            }
        }
        catch (RuntimeException e) {
            session = null;
        }
        if (session == null || !user.equals(givenUser) || !password.equals(givenPassword)) {
            refused.add(name + "=" + value);
            System.out.println("login refused: " + name + " for user " + givenUser);
            return null;
        }
        synchronized (session) {
            if (!session.loggedIn) {
                session.loggedIn = true;
                accepted.add(session.token);
                System.out.println("login accepted: " + name + " for user " + givenUser);
            }
        }
        return session;
    }

    /** Decodes base64 as the board does: the padding is required. */
    private static byte[] decode(String base64) {
        if (base64.length() % 4 != 0) {
            throw new IllegalArgumentException("base64 without padding");
        }
        return Base64.getDecoder().decode(base64);
    }

    /** Decodes a base64 value that was XOR-ed with the session key's first 40 characters. */
    private static String unmask(String base64, String key) {
        byte[] bytes = decode(base64);
        int length = 0;
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (bytes[i] ^ key.charAt(i % 40));
            if (bytes[i] != 0) {
                length = i + 1;
            }
        }
        return new String(bytes, 0, length);
    }

    private static String page(String path, Session session) {
        String applet = "<html><body>\n<APPLET CODE=\"remcons.class\" WIDTH=\"100%\" HEIGHT=\"100%\">\n"
                + "<div consoleWidth=\"1024\" consoleHeight=\"768\"></div>\n"
                + "<div infoa=\"" + session.token + "\" infob=\"" + session.index + "\"></div>\n</APPLET>\n</body></html>\n";
        if (path.equals("/index.htm") || path.equals("/index.html")) {
            return "<html><body>Logged in</body></html>\n";
        }
        else if (path.equals("/remcons.htm")) {
            return "<html><body>\n<APPLET CODE=\"remcons.class\" INFO0=\"" + session.token + "\" INFO1=\"" + session.index
                    + "\" width=\"800\" height=\"600\"></APPLET>\n</body></html>\n";
        }
        else if (path.equals("/drcframe.htm") || path.equals("/drc2fram.htm")) {
            return applet;
        }
        else if (path.equals("/remcons.js")) {
            return "INFO0=\"" + session.token + "\";\nINFO1=\"" + session.index + "\";\n";
        }
        return null;
    }

    /** Arguments: bind address, user, password. */
    public static void main(String[] args) throws Exception {
        new Board(args[0], args[1], args[2]);
    }
}
