/*
 * Stand-in for the repository server (the XooNIps site of the Dynamic Brain Platform), written for
 * tests and local runs: the HTTP server with its three paths.
 */
package stubs.repository;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.XmlRpcStreamServer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The repository server on the loopback address:
 * <ul>
 * <li><code>/modules/xoonips/xoonipsapi.php</code>: the XML-RPC API (POST);</li>
 * <li><code>/modules/xoonips/itemselect.php</code>: the search pages (GET);</li>
 * <li><code>/modules/xoonips/detail.php?item_id=N</code> or <code>?id=&lt;ext_id&gt;</code>: an
 * item's page.</li>
 * </ul>
 * The data folder is read once, by the constructor; changes through the API stay in memory.
 */
public class RepositoryServer {
    static final String API_PATH = "/modules/xoonips/xoonipsapi.php";
    static final String ITEMSELECT_PATH = "/modules/xoonips/itemselect.php";
    static final String DETAIL_PATH = "/modules/xoonips/detail.php";

    private final Repository repository;
    private final XmlRpcStreamServer rpcServer;
    private final Pages pages;
    private HttpServer server;
    private ExecutorService executor;

    /**
     * Reads the data folder.
     *
     * @param dataFolder
     *            folder with users.properties, preference.properties, indexes.tsv, items.tsv and
     *            files/
     * @param sessionTimeoutMillis
     *            how long a session may stay unused before it is forgotten (fault 101)
     */
    public RepositoryServer(File dataFolder, long sessionTimeoutMillis) throws IOException {
        repository = new Repository(dataFolder);
        pages = new Pages(repository);
        rpcServer = new XmlRpcStreamServer() {
            @Override
            protected void logError(Throwable t) {
                // Faults are answers, not errors of the server.
                if (!(t instanceof XmlRpcException)) {
                    t.printStackTrace();
                }
            }
        };
        rpcServer.setHandlerMapping(new XooNIpsApi(repository, sessionTimeoutMillis));
    }

    /**
     * Starts listening on the loopback address.
     *
     * @param port
     *            the port, 0 for a free one
     * @return the port bound
     */
    public int start(int port) throws IOException {
        // Without it every answer waits ~40 ms for the client's delayed ACK (read once per JVM).
        System.setProperty("sun.net.httpserver.nodelay", "true");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "repository-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
        return server.getAddress().getPort();
    }

    /**
     * Stops the server.
     */
    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals(API_PATH)) {
                if (!ex.getRequestMethod().equals("POST")) {
                    send(ex, 405, "text/plain", "XML-RPC needs POST\n".getBytes(StandardCharsets.UTF_8));
                } else {
                    xmlRpc(ex);
                }
            } else if (path.equals(ITEMSELECT_PATH)) {
                String host = ex.getRequestHeaders().getFirst("Host");
                if (host == null) {
                    host = "localhost:" + server.getAddress().getPort();
                }
                String html;
                synchronized (repository) {
                    html = pages.itemselect(query(ex), host);
                }
                sendHtml(ex, 200, html);
            } else if (path.equals(DETAIL_PATH)) {
                String html;
                synchronized (repository) {
                    html = pages.detail(query(ex));
                }
                if (html == null) {
                    sendHtml(ex, 404, Pages.notFound("No such item."));
                } else {
                    sendHtml(ex, 200, html);
                }
            } else {
                sendHtml(ex, 404, Pages.notFound("No such page: " + path));
            }
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            ex.close();
        }
    }

    /**
     * Runs the XML-RPC call of the request body; the answer (a result or a fault) is buffered to
     * send it with its length.
     */
    private void xmlRpc(HttpExchange ex) throws IOException {
        final InputStream in = ex.getRequestBody();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        XmlRpcHttpRequestConfigImpl config = new XmlRpcHttpRequestConfigImpl();
        config.setEncoding("UTF-8");
        try {
            rpcServer.execute(config, new ServerStreamConnection() {
                @Override
                public InputStream newInputStream() {
                    return in;
                }

                @Override
                public OutputStream newOutputStream() {
                    return out;
                }

                @Override
                public void close() {
                }
            });
        } catch (XmlRpcException e) {
            throw new IOException(e);
        }
        send(ex, 200, "text/xml; charset=UTF-8", out.toByteArray());
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new LinkedHashMap<String, String>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) {
            return q;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void sendHtml(HttpExchange ex, int status, String html) throws IOException {
        send(ex, status, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /**
     * <code>&lt;port&gt; [data folder]</code>; the data folder defaults to
     * stubs/repository/data, the session idle time (seconds) comes from the system property
     * <code>repository.session.timeout</code> (default 1800).
     */
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: RepositoryServer <port> [data folder]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        File data = new File(args.length > 1 ? args[1] : "stubs/repository/data");
        long timeout = Long.getLong("repository.session.timeout", 1800L) * 1000L;
        RepositoryServer server = new RepositoryServer(data, timeout);
        int bound = server.start(port);
        System.out.println("Repository stand-in listening on http://localhost:" + bound
                + "/modules/xoonips/ (data " + data.getAbsolutePath() + ")");
    }
}
