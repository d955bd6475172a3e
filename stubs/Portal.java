import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the web portal: serves its page (console.jnlp) and the signed jars from one folder, and
 * keeps which connections the launcher reports open and closed.
 */
public class Portal {
    private static final String OPEN = "/CommandCenterWeb/openconnection";
    private static final String CLOSE = "/CommandCenterWeb/closeconnection";
    private static final String ID = "ConnectionID=";

    private final HttpServer server;
    private final File folder;

    /** The ConnectionIDs open now. */
    public final Set<String> open = Collections.synchronizedSet(new HashSet<String>());

    public Portal(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        System.out.println("portal listening on 127.0.0.1:" + port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        String id = query != null && query.startsWith(ID) ? query.substring(ID.length()) : null;
        File file = new File(folder, path.substring(1));
        byte[] body = new byte[0];
        int status = 200;
        if (path.equals(OPEN) && id != null) {
            open.add(id);
            System.out.println("connection " + id + " opened");
        }
        else if (path.equals(CLOSE) && id != null) {
            open.remove(id);
            System.out.println("connection " + id + " closed");
        }
        else if (path.lastIndexOf('/') == 0 && file.isFile()) {
            body = Files.readAllBytes(file.toPath());
            if (path.endsWith(".jnlp")) {
                exchange.getResponseHeaders().set("Content-Type", "application/x-java-jnlp-file");
            }
        }
        else {
            status = 404;
        }
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        exchange.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        if (!head) {
            out.write(body);
        }
        out.close();
    }

    /** Arguments: port (8080 by default), the folder to serve (target/portal by default). */
    public static void main(String[] args) throws IOException {
        new Portal(args.length > 0 ? Integer.parseInt(args[0]) : 8080, new File(args.length > 1 ? args[1] : "target/portal"));
    }
}
