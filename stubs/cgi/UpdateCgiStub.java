/*
 * Stand-in for the SDK update CGI (LoadRemote.DEX_UPDATE_CGI_BACKUP_01), which can't be had:
 * Java's built-in HTTP server on 127.0.0.1 and a free port. Its CGI path answers
 * {"version", "url", "md5", "is_update"} for the jar it was given and serves that jar at the url.
 */
package cgi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class UpdateCgiStub {
    private static final String CGI_PATH = "/x/v1/sdk/cgi";
    private static final String JAR_PATH = "/sdk.jar";

    private final HttpServer server;
    private String version = "";
    private byte[] jar = new byte[0];
    public volatile String md5 = "";
    public volatile int isUpdate;
    public volatile String lastQuery;

    public UpdateCgiStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(CGI_PATH, this::answer);
        server.createContext(JAR_PATH, exchange -> send(exchange, jar));
        server.start();
    }

    public String cgiUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + CGI_PATH;
    }

    public synchronized void serve(String version, byte[] jar) throws NoSuchAlgorithmException {
        this.version = version;
        this.jar = jar;
        md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(jar)));
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void answer(HttpExchange exchange) throws IOException {
        lastQuery = exchange.getRequestURI().getRawQuery();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + JAR_PATH;
        send(exchange, String.format("{\"version\":\"%s\",\"url\":\"%s\",\"md5\":\"%s\",\"is_update\":%d}",
                version, url, md5, isUpdate).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
