package com.lanmetra.stubs;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The background endpoints of the stand-in server. GET /push/register?token=..&amp;suiid=.. (constants.push_token_url)
 * records a device's push registration. Any request under /uploads/ (the upload queue's POST, PUT, PATCH, DELETE) is
 * recorded and answered {"success":true}, or with the statuses queued by {@link #failNext}, one per request; a 401 or
 * 403 carries sap_login_provider_ids when a provider id is given.
 */
public class BackgroundRoutes implements ApiServer.Route
{
    private final List<Map<String, String>> pushRegistrations = new ArrayList<>();
    private final List<ApiServer.Request> uploads = new ArrayList<>();
    private final LinkedList<Integer> failures = new LinkedList<>();
    private String loginProviderIds;

    /** Adds /push/ and /uploads/ to the server and returns them, so a test can read what was recorded. */
    public static BackgroundRoutes register(ApiServer server)
    {
        BackgroundRoutes routes = new BackgroundRoutes();
        server.route("/push/", routes);
        server.route("/uploads/", routes);
        return routes;
    }

    /** The next requests under /uploads/ answer these statuses, in order; 401/403 name the given providers. */
    public synchronized void failNext(String providerIds, Integer... statuses)
    {
        loginProviderIds = providerIds;
        for (Integer status : statuses) {
            failures.add(status);
        }
    }

    /** The query parameters (token, suiid) of each push registration so far. */
    public synchronized List<Map<String, String>> pushRegistrations()
    {
        return new ArrayList<>(pushRegistrations);
    }

    /** Each request under /uploads/ so far, failed ones included. */
    public synchronized List<ApiServer.Request> uploads()
    {
        return new ArrayList<>(uploads);
    }

    @Override
    public synchronized ApiServer.Response handle(ApiServer.Request request, ApiServer server)
    {
        if (request.path.equals("/push/register")) {
            Map<String, String> query = AuthRoutes.params(request.query);
            if (query.get("token") == null || query.get("token").isEmpty()) {
                return new ApiServer.Response(400, "no token");
            }
            pushRegistrations.add(query);
            return new ApiServer.Response(200, "ok");
        }
        if (request.path.startsWith("/uploads/")) {
            uploads.add(request);
            Integer status = failures.poll();
            if (status == null) {
                return new ApiServer.Response(200, "{\"success\":true}");
            }
            ApiServer.Response response = new ApiServer.Response(status, "");
            return (status == 401 || status == 403) && loginProviderIds != null
                    ? response.header("sap_login_provider_ids", loginProviderIds) : response;
        }
        return null;
    }
}
