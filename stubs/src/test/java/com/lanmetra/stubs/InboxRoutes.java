package com.lanmetra.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Part of the API server stand-in: the inbox. The messages start as those of
 * stubs/content/inbox/messages.json and stay in memory while the server runs. The inbox feed
 * /inbox is asked with the body {"items":{"page":N}} (no body means page 1) and answers the rows of
 * pages 1 to N, PAGE_SIZE a page, with the "settingsUrl" of the settings screen; with no messages
 * it answers no rows, which the app shows as its empty page. /inbox/messages/{id} is one message.
 */
public class InboxRoutes implements ApiServer.Route
{
    public static final int PAGE_SIZE = 5;

    /** The messages, newest first: id, title, subtitle (channel), description, date. */
    public final List<JsonObject> messages = new ArrayList<>();

    public static InboxRoutes register(ApiServer server) throws IOException
    {
        InboxRoutes routes = new InboxRoutes();
        for (JsonElement message : new JsonParser().parse(server.file("/inbox/messages.json")).getAsJsonArray()) {
            routes.messages.add(message.getAsJsonObject());
        }
        server.route("/inbox", routes);
        return routes;
    }

    @Override
    public synchronized ApiServer.Response handle(ApiServer.Request request, ApiServer server)
    {
        String base = server.base();
        if (request.path.startsWith("/inbox/messages/")) {
            String id = request.path.substring("/inbox/messages/".length());
            for (JsonObject message : messages) {
                if (id.equals(message.get("id").getAsString())) {
                    JsonObject json = message.deepCopy();
                    json.addProperty("handler", "inboxDetail");
                    return new ApiServer.Response(200, json.toString());
                }
            }
            return new ApiServer.Response(404, "not found");
        }
        if (!"/inbox".equals(request.path)) {
            return null;
        }

        int page = 1;
        if (!request.body.trim().isEmpty()) {
            JsonObject items = new JsonParser().parse(request.body).getAsJsonObject().getAsJsonObject("items");
            if (items != null && items.has("page")) {
                page = Math.max(1, items.get("page").getAsInt());
            }
        }

        JsonArray rows = new JsonArray();
        for (JsonObject message : messages.subList(0, Math.min(messages.size(), page * PAGE_SIZE))) {
            JsonObject open = new JsonObject();
            open.addProperty("handler", "inboxDetail");
            open.addProperty("url", base + "/inbox/messages/" + message.get("id").getAsString());
            JsonArray actions = new JsonArray();
            actions.add(open);

            JsonObject row = new JsonObject();
            row.add("title", message.get("title"));
            row.add("subtitle", message.get("subtitle"));
            row.add("date", message.get("date"));
            row.add("sapid", message.get("id"));
            row.add("actions", actions);
            rows.add(row);
        }
        JsonObject feed = new JsonObject();
        JsonObject header = new JsonObject();
        header.addProperty("title", "Inbox");
        feed.add("header", header);
        feed.add("items", rows);
        feed.addProperty("settingsUrl", base + "/settings");
        return new ApiServer.Response(200, feed.toString());
    }
}
