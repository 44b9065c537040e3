package com.lanmetra.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the app maker's API server, which can't be had: a small HTTP server on 127.0.0.1 that serves the app's
 * content from the files under stubs/content, writing its own address in place of {{base}} in what it serves. The setup
 * request /apps/{KEY}/setup answers with apps/{KEY}/setup.json. Endpoints that take writes are added with {@link #route}.
 * Every request is logged.
 */
public class ApiServer
{
    /** One request as the server saw it. */
    public static class Request
    {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, String> headers = new LinkedHashMap<>();
        public final String body;

        Request(HttpExchange exchange) throws IOException
        {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            query = exchange.getRequestURI().getRawQuery();
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                headers.put(header.getKey().toLowerCase(), String.join(",", header.getValue()));
            }
            body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        }
    }

    /** An answer: status, body and extra headers. */
    public static class Response
    {
        public final int status;
        public final String body;
        /** Raw bytes sent instead of the body, for binary files. */
        public final byte[] data;
        public final Map<String, String> headers = new LinkedHashMap<>();

        public Response(int status, String body)
        {
            this.status = status;
            this.body = body;
            this.data = null;
        }

        public Response(int status, byte[] data)
        {
            this.status = status;
            this.body = null;
            this.data = data;
        }

        public Response header(String name, String value)
        {
            headers.put(name, value);
            return this;
        }
    }

    /** Answers the requests under one path prefix. */
    public interface Route
    {
        Response handle(Request request, ApiServer server) throws IOException;
    }

    private final HttpServer server;
    private HttpsServer tls;
    private final Path content;
    private final Map<String, Route> routes = new LinkedHashMap<>();
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());

    private ApiServer(Path content) throws IOException
    {
        this.content = content;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("stubs.port", 0)), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    /** Starts a server on 127.0.0.1 over stubs/content: on the port the property stubs.port names, else a free one. */
    public static ApiServer start() throws IOException
    {
        Path content = Paths.get("stubs", "content");
        if (!Files.isDirectory(content)) {
            content = Paths.get(System.getProperty("stubs.content", "stubs/content"));
        }
        return new ApiServer(content.toAbsolutePath());
    }

    public String base()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
        if (tls != null) {
            tls.stop(0);
        }
    }

    /**
     * Also serves the same content over HTTPS on another port of 127.0.0.1, with the certificate in
     * stubs/content/tls/localhost.p12, which this JVM's HTTPS connections are set to trust (the phone's trust in the
     * server's certificate). Returns that side's base address.
     */
    public String startTls() throws Exception
    {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(content.resolve("tls/localhost.p12"))) {
            keys.load(in, "stubpass".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "stubpass".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tls.setHttpsConfigurator(new HttpsConfigurator(context));
        tls.createContext("/", this::serve);
        tls.start();
        return "https://127.0.0.1:" + tls.getAddress().getPort();
    }

    public ApiServer route(String pathPrefix, Route route)
    {
        routes.put(pathPrefix, route);
        return this;
    }

    /** "METHOD path status" of each request answered so far. */
    public List<String> log()
    {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    /** A content file with {{base}} replaced, or null when there is none. */
    public String file(String path) throws IOException
    {
        Path file = content.resolve(path.replaceFirst("^/+", "")).normalize();
        if (!file.startsWith(content) || !Files.isRegularFile(file)) {
            return null;
        }
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replace("{{base}}", base());
    }

    private Response answer(Request request) throws IOException
    {
        for (Map.Entry<String, Route> route : routes.entrySet()) {
            if (request.path.startsWith(route.getKey())) {
                Response response = route.getValue().handle(request, this);
                if (response != null) {
                    return response;
                }
            }
        }
        String path = request.path.matches("/apps/[^/]+/setup") ? request.path + ".json" : request.path;
        Path binary = content.resolve(path.replaceFirst("^/+", "")).normalize();
        if (path.matches(".*\\.(png|wav|y4m)") && binary.startsWith(content) && Files.isRegularFile(binary)) {
            return new Response(200, Files.readAllBytes(binary));
        }
        String body = file(path);
        return body == null ? new Response(404, "not found") : new Response(200, body);
    }

    private void serve(HttpExchange exchange) throws IOException
    {
        try {
            Request request = new Request(exchange);
            Response response = answer(request);
            byte[] body = response.data != null ? response.data
                    : response.body == null ? new byte[0] : response.body.getBytes(StandardCharsets.UTF_8);
            String type = response.data != null ? "application/octet-stream"
                    : response.body != null && response.body.trim().startsWith("<") ? "text/xml" : "application/json";
            exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
            for (Map.Entry<String, String> header : response.headers.entrySet()) {
                exchange.getResponseHeaders().set(header.getKey(), header.getValue());
            }
            log.add(request.method + " " + request.path + " " + response.status);
            boolean head = "HEAD".equals(request.method);
            exchange.sendResponseHeaders(response.status, head || body.length == 0 ? -1 : body.length);
            if (!head) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        } finally {
            exchange.close();
        }
    }

    /** The route registered under the path prefix, or null. */
    public Route routeFor(String pathPrefix)
    {
        return routes.get(pathPrefix);
    }

    static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
