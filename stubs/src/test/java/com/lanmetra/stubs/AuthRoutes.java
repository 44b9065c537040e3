package com.lanmetra.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The sign-in endpoints of the stand-in server, over the accounts of stubs/content/auth/accounts.json:
 * <ul>
 * <li>GET /auth/login: the provider's login page; its form POSTs to /auth/login, and right credentials redirect to
 * /auth/done?sap_token=..., the redirect whose query the app's login browser reads. Wrong ones show the form again.</li>
 * <li>POST /auth/token (form): sap_token=..[&amp;sapid=..] or code=.. (the app user's retry code) answers
 * {"sap_token","access_token","token_type":"Bearer"}; anything else 401.</li>
 * <li>GET /auth/members.xml: a feed that needs sign-in; 401 with sap_login_provider_ids until a Bearer access token
 * this server issued is sent.</li>
 * <li>GET /auth/authenticator/check?username=..&amp;hashedPassword=.. (MD5 hex of the password): the legacy
 * authenticator's answer, accepted, rejected, or rejected with an action for an account that has one. Its feed is the
 * content file auth/authenticator.xml.</li>
 * <li>PUT /auth/user: the app user's email or password change (AppUserHandler's JSON), with a Bearer token;
 * the server stores the change.</li>
 * </ul>
 */
public class AuthRoutes implements ApiServer.Route
{
    private final Map<String, JsonObject> accounts = new LinkedHashMap<>();
    private final Map<String, String> sapTokens = new LinkedHashMap<>();
    private final Map<String, String> accessTokens = new LinkedHashMap<>();
    private String provider;
    private String retryCode;

    /** Adds the /auth/ endpoints to the server and returns them, so a test can read the stored accounts. */
    public static AuthRoutes register(ApiServer server) throws IOException
    {
        AuthRoutes routes = new AuthRoutes();
        JsonObject content = new JsonParser().parse(server.file("auth/accounts.json")).getAsJsonObject();
        routes.provider = content.get("provider").getAsString();
        routes.retryCode = content.get("retry_code").getAsString();
        for (JsonElement account : content.getAsJsonArray("accounts")) {
            routes.accounts.put(account.getAsJsonObject().get("username").getAsString(), account.getAsJsonObject());
        }
        server.route("/auth/", routes);
        return routes;
    }

    /** The stored field ("email" or "password") of an account. */
    public synchronized String account(String username, String field)
    {
        JsonObject account = accounts.get(username);
        return account != null && account.has(field) ? account.get(field).getAsString() : null;
    }

    @Override
    public synchronized ApiServer.Response handle(ApiServer.Request request, ApiServer server) throws IOException
    {
        switch (request.path) {
            case "/auth/login":
                return login(request, server);
            case "/auth/done":
                return new ApiServer.Response(200, "<html><body>Signed in</body></html>");
            case "/auth/token":
                return token(request);
            case "/auth/members.xml":
                if (user(request) == null) {
                    return new ApiServer.Response(401, "").header("sap_login_provider_ids", provider);
                }
                return new ApiServer.Response(200, server.file("auth/members.xml"));
            case "/auth/authenticator":
                return new ApiServer.Response(200, server.file("auth/authenticator.xml"));
            case "/auth/authenticator/check":
                return check(params(request.query));
            case "/auth/user":
                return changeUser(request);
            default:
                return null;
        }
    }

    private ApiServer.Response login(ApiServer.Request request, ApiServer server)
    {
        String error = "";
        if ("POST".equals(request.method)) {
            Map<String, String> form = params(request.body);
            JsonObject account = accounts.get(form.get("username"));
            if (account != null && account.get("password").getAsString().equals(form.get("password"))) {
                String sapToken = newToken();
                sapTokens.put(sapToken, form.get("username"));
                return new ApiServer.Response(302, "").header("Location", server.base() + "/auth/done?sap_token=" + sapToken);
            }
            error = "<p>Wrong username or password.</p>";
        }
        return new ApiServer.Response(200, "<html><body><h1>Members sign in</h1>" + error
                + "<form method=\"post\" action=\"/auth/login\"><input name=\"username\"/>"
                + "<input name=\"password\" type=\"password\"/><button type=\"submit\">Sign in</button></form></body></html>");
    }

    private ApiServer.Response token(ApiServer.Request request)
    {
        Map<String, String> form = params(request.body);
        String username = sapTokens.get(form.get("sap_token"));
        String sapToken = form.get("sap_token");
        if (username == null && retryCode.equals(form.get("code")) && !sapTokens.isEmpty()) {
            // The retry code signs the last signed-in user back in.
            sapToken = sapTokens.keySet().toArray(new String[0])[sapTokens.size() - 1];
            username = sapTokens.get(sapToken);
        }
        if (!"POST".equals(request.method) || username == null) {
            return new ApiServer.Response(401, "{\"error\":\"invalid_grant\"}");
        }
        return new ApiServer.Response(200, tokenAnswer(sapToken, username));
    }

    /** A new access token for the user, in the token request's answer ({"sap_token","access_token","token_type"}). */
    private String tokenAnswer(String sapToken, String username)
    {
        String accessToken = newToken();
        accessTokens.put(accessToken, username);
        JsonObject answer = new JsonObject();
        answer.addProperty("sap_token", sapToken);
        answer.addProperty("access_token", accessToken);
        answer.addProperty("token_type", "Bearer");
        return answer.toString();
    }

    private ApiServer.Response check(Map<String, String> query)
    {
        JsonObject account = accounts.get(query.get("username"));
        String type = "rejected";
        StringBuilder extra = new StringBuilder();
        if (account != null && md5(account.get("password").getAsString()).equals(query.get("hashedPassword"))) {
            if (account.has("action")) {
                JsonObject action = account.getAsJsonObject("action");
                type = "rejected_with_action";
                extra.append("<message>").append(action.get("message").getAsString()).append("</message>");
                extra.append("<actionurl>").append(action.get("url").getAsString()).append("</actionurl>");
            } else {
                type = "accepted";
            }
        }
        return new ApiServer.Response(200, "<result><type>" + type + "</type>" + extra + "</result>");
    }

    private ApiServer.Response changeUser(ApiServer.Request request)
    {
        String username = user(request);
        if (username == null) {
            return new ApiServer.Response(401, "").header("sap_login_provider_ids", provider);
        }
        JsonObject account = accounts.get(username);
        JsonArray settings = new JsonParser().parse(request.body).getAsJsonObject().getAsJsonArray("settings");
        JsonObject setting = settings.get(0).getAsJsonObject();
        String key = setting.get("sapid").getAsString();
        JsonElement value = setting.get("value");
        if ("app_user_email".equals(key) && value.isJsonPrimitive()) {
            account.addProperty("email", value.getAsString());
        } else if ("app_user_password".equals(key) && value.isJsonArray() && value.getAsJsonArray().size() == 2) {
            if (!account.get("password").getAsString().equals(value.getAsJsonArray().get(0).getAsString())) {
                return new ApiServer.Response(200, "{\"success\":false,\"error_description\":\"The current password is wrong.\"}");
            }
            account.addProperty("password", value.getAsJsonArray().get(1).getAsString());
        } else {
            return new ApiServer.Response(400, "{\"success\":false,\"error_description\":\"Unknown setting.\"}");
        }
        return new ApiServer.Response(200, "{\"success\":true}");
    }

    /** The user of the request's Bearer access token, or null. */
    private String user(ApiServer.Request request)
    {
        String authorization = request.headers.get("authorization");
        return authorization != null && authorization.startsWith("Bearer ")
                ? accessTokens.get(authorization.substring("Bearer ".length())) : null;
    }

    private static String newToken()
    {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static Map<String, String> params(String text)
    {
        Map<String, String> params = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return params;
        }
        try {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return params;
    }

    private static String md5(String text)
    {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Signs the user in as the login form and the token request would, for a user who signed in on an earlier run:
     * returns the token request's answer ({"sap_token","access_token","token_type"}).
     */
    public synchronized String signIn(String username)
    {
        String sapToken = newToken();
        sapTokens.put(sapToken, username);
        return tokenAnswer(sapToken, username);
    }
}
