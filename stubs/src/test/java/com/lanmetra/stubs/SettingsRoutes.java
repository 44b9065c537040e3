package com.lanmetra.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Part of the API server stand-in: the settings screen. GET /settings answers the settings feed of
 * stubs/content/settings/feed.json, each setting carrying the value last uploaded for its sapid.
 * POST or PUT /settings takes the app's upload {"settings":[{"appkey","sapid","feature","value"}]}
 * and keeps those values while the server runs.
 */
public class SettingsRoutes implements ApiServer.Route
{
    /** Uploaded values by sapid. */
    public final Map<String, JsonElement> values = new LinkedHashMap<>();

    public static SettingsRoutes register(ApiServer server)
    {
        SettingsRoutes routes = new SettingsRoutes();
        server.route("/settings", routes);
        return routes;
    }

    @Override
    public synchronized ApiServer.Response handle(ApiServer.Request request, ApiServer server) throws IOException
    {
        if (!"/settings".equals(request.path)) {
            return null;
        }
        if ("POST".equals(request.method) || "PUT".equals(request.method)) {
            for (JsonElement setting : new JsonParser().parse(request.body).getAsJsonObject().getAsJsonArray("settings")) {
                JsonObject json = setting.getAsJsonObject();
                if (json.has("sapid") && !json.get("sapid").isJsonNull()) {
                    values.put(json.get("sapid").getAsString(), json.get("value"));
                }
            }
            return new ApiServer.Response(200, "{\"success\":true}");
        }

        JsonObject feed = new JsonParser().parse(server.file("/settings/feed.json")).getAsJsonObject();
        for (JsonElement row : feed.getAsJsonArray("items")) {
            JsonObject rowJson = row.getAsJsonObject();
            if (rowJson.has("setting")) {
                applyValue(rowJson.getAsJsonObject("setting"));
            }
            if (rowJson.has("settings")) {
                for (JsonElement setting : rowJson.getAsJsonArray("settings")) {
                    applyValue(setting.getAsJsonObject());
                }
            }
        }
        return new ApiServer.Response(200, feed.toString());
    }

    private void applyValue(JsonObject setting)
    {
        JsonElement sapId = setting.get("sapid");
        if (sapId != null && values.containsKey(sapId.getAsString())) {
            setting.add("value", values.get(sapId.getAsString()));
        }
    }
}
