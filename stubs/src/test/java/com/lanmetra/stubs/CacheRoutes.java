package com.lanmetra.stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The asset cache's side of the stand-in server. The files the app's LocalCache downloads are
 * checked by MD5, and the text files name the server's own address, so their hashes are known only
 * once the server runs: in the setup JSON and in the files under /cache/, a token {{md5:path}} is
 * replaced by the MD5 (lowercase hex) of the content file at path, as the server serves it. Binary
 * files under /cache/ (images) are served as they are. Register with {@link #register}.
 */
public class CacheRoutes implements ApiServer.Route
{
    private static final Pattern MD5_TOKEN = Pattern.compile("\\{\\{md5:([^}]+)\\}\\}");

    private final Path content;

    private CacheRoutes(Path content)
    {
        this.content = content;
    }

    public static void register(ApiServer server)
    {
        Path content = Paths.get("stubs", "content");
        if (!Files.isDirectory(content)) {
            content = Paths.get(System.getProperty("stubs.content", "stubs/content"));
        }
        CacheRoutes routes = new CacheRoutes(content.toAbsolutePath());
        server.route("/apps/", routes);
        server.route("/cache/", routes);
    }

    @Override
    public ApiServer.Response handle(ApiServer.Request request, ApiServer server) throws IOException
    {
        String path = request.path;
        if (path.matches("/apps/[^/]+/setup")) {
            path = path + ".json";
        } else if (!path.startsWith("/cache/")) {
            return null;
        }
        byte[] raw = raw(path);
        if (raw == null) {
            return null;
        }
        if (isBinary(path)) {
            return new ApiServer.Response(200, raw);
        }
        String text = server.file(path);
        return text.contains("{{md5:") ? new ApiServer.Response(200, withHashes(text, server))
                : path.startsWith("/cache/") ? new ApiServer.Response(200, text) : null;
    }

    /** The bytes the server sends for a content file: raw for binary files, else the text with its tokens replaced. */
    private byte[] served(String path, ApiServer server) throws IOException
    {
        if (isBinary(path)) {
            return raw(path);
        }
        String text = server.file(path);
        return text == null ? null : withHashes(text, server).getBytes(StandardCharsets.UTF_8);
    }

    private String withHashes(String text, ApiServer server) throws IOException
    {
        Matcher matcher = MD5_TOKEN.matcher(text);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            byte[] bytes = served(matcher.group(1), server);
            matcher.appendReplacement(out, bytes == null ? "" : md5(bytes));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    private byte[] raw(String path) throws IOException
    {
        Path file = content.resolve(path.replaceFirst("^/+", "")).normalize();
        return file.startsWith(content) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
    }

    private static boolean isBinary(String path)
    {
        return path.endsWith(".png");
    }

    static String md5(byte[] bytes)
    {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
