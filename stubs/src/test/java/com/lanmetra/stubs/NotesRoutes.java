package com.lanmetra.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Part of the API server stand-in: the user's notes, kept in memory while the server runs.
 * GET /notes is the notes list feed (a row per stored note, and the "createItem" row that opens a
 * new note); GET /notes/new is a note in create mode; GET /notes/{id} a stored note; POST /notes
 * creates, PATCH /notes/{id} changes and DELETE /notes/{id} deletes a note. POST and PATCH answer
 * {"item":{note}}. GET /notes/{id}/editor (and /notes/new/editor) is the editor page with its
 * markdownEditor script.
 */
public class NotesRoutes implements ApiServer.Route
{
    /** Stored notes by sapid: title, markdown, createdDate, updatedDate. */
    public final Map<String, JsonObject> notes = new LinkedHashMap<>();
    private int nextId = 1;

    public static NotesRoutes register(ApiServer server)
    {
        NotesRoutes routes = new NotesRoutes();
        server.route("/notes", routes);
        return routes;
    }

    /** Stores a note as if it had been created, and returns its sapid. */
    public synchronized String add(String title, String markdown)
    {
        String id = "note-" + nextId++;
        JsonObject note = new JsonObject();
        note.addProperty("title", title);
        note.addProperty("markdown", markdown);
        note.addProperty("createdDate", now());
        note.addProperty("updatedDate", note.get("createdDate").getAsString());
        notes.put(id, note);
        return id;
    }

    @Override
    public synchronized ApiServer.Response handle(ApiServer.Request request, ApiServer server)
    {
        String base = server.base();
        String[] parts = request.path.replaceFirst("^/notes/?", "").split("/");
        String id = parts[0];
        boolean editor = parts.length > 1 && "editor".equals(parts[1]);

        if (id.isEmpty()) {
            if ("POST".equals(request.method)) {
                JsonObject body = new JsonParser().parse(request.body).getAsJsonObject();
                String newId = add(text(body, "title"), text(body, "markdown"));
                return item(base, newId);
            }
            return new ApiServer.Response(200, listFeed(base).toString());
        }
        if ("new".equals(id)) {
            return editor ? page(null) : new ApiServer.Response(200, newNote(base).toString());
        }
        JsonObject note = notes.get(id);
        if (note == null) {
            return new ApiServer.Response(404, "not found");
        }
        if (editor) {
            return page(note);
        }
        if ("DELETE".equals(request.method)) {
            notes.remove(id);
            return new ApiServer.Response(204, (String) null);
        }
        // HttpURLConnection has no PATCH: the app sends it as a POST with X-HTTP-Method-Override.
        if ("PATCH".equals(request.method) || "PATCH".equalsIgnoreCase(request.headers.get("x-http-method-override"))) {
            JsonObject body = new JsonParser().parse(request.body).getAsJsonObject();
            for (String key : new String[] {"title", "markdown"}) {
                if (body.has(key) && !body.get(key).isJsonNull()) {
                    note.addProperty(key, body.get(key).getAsString());
                }
            }
            note.addProperty("updatedDate", now());
            return item(base, id);
        }
        return new ApiServer.Response(200, noteJson(base, id).toString());
    }

    private ApiServer.Response item(String base, String id)
    {
        JsonObject answer = new JsonObject();
        answer.add("item", noteJson(base, id));
        return new ApiServer.Response(200, answer.toString());
    }

    private JsonObject noteJson(String base, String id)
    {
        JsonObject json = notes.get(id).deepCopy();
        json.addProperty("handler", "note");
        json.addProperty("url", base + "/notes/" + id);
        json.addProperty("sapid", id);
        json.addProperty("updateUrl", base + "/notes/" + id);
        json.addProperty("contentUrl", base + "/notes/" + id + "/editor");
        return json;
    }

    private JsonObject newNote(String base)
    {
        JsonObject json = new JsonObject();
        json.addProperty("handler", "note");
        json.addProperty("url", base + "/notes/new");
        json.addProperty("contentUrl", base + "/notes/new/editor");
        JsonObject create = new JsonObject();
        create.addProperty("handler", "note");
        create.addProperty("command", "create");
        create.addProperty("url", base + "/notes");
        JsonArray actions = new JsonArray();
        actions.add(create);
        json.add("actions", actions);
        return json;
    }

    private JsonObject listFeed(String base)
    {
        JsonArray rows = new JsonArray();
        for (String id : notes.keySet()) {
            JsonObject note = notes.get(id);
            rows.add(row(text(note, "title"), text(note, "markdown"), note.get("updatedDate"), id, noteJson(base, id)));
        }
        JsonObject feed = new JsonObject();
        feed.add("header", new JsonParser().parse("{\"title\":\"Notes\"}"));
        feed.add("items", rows);
        JsonObject open = new JsonObject();
        open.addProperty("handler", "note");
        open.addProperty("url", base + "/notes/new");
        open.addProperty("contentUrl", base + "/notes/new/editor");
        feed.add("createItem", row("New note", null, null, null, open));
        return feed;
    }

    private static JsonObject row(String title, String subtitle, JsonElement date, String id, JsonObject handler)
    {
        JsonObject row = new JsonObject();
        row.addProperty("title", title);
        row.addProperty("subtitle", subtitle);
        if (date != null) {
            row.add("date", date);
        }
        row.addProperty("sapid", id);
        JsonArray actions = new JsonArray();
        actions.add(handler);
        row.add("actions", actions);
        return row;
    }

    private static ApiServer.Response page(JsonObject note)
    {
        String title = note != null ? escape(text(note, "title")) : "";
        String markdown = note != null ? escape(text(note, "markdown")) : "";
        return new ApiServer.Response(200, EDITOR.replace("{{title}}", title).replace("{{markdown}}", markdown))
                .header("Content-Type", "text/html; charset=utf-8");
    }

    private static String text(JsonObject json, String key)
    {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : "";
    }

    private static String escape(String text)
    {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String now()
    {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /**
     * The editor: a title field and a markdown text area. Changes, focus and formatting are
     * reported as note://callback/ URLs carrying URL-safe Base64 JSON.
     */
    private static final String EDITOR = String.join("\n",
            "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"><title></title></head><body>",
            "<input id=\"title\" value=\"{{title}}\" placeholder=\"Title\" style=\"width:100%\">",
            "<textarea id=\"markdown\" style=\"width:100%;height:80vh\">{{markdown}}</textarea>",
            "<script>",
            "var markdownEditor = (function () {",
            "  var title = document.getElementById('title'), text = document.getElementById('markdown'), active = false;",
            "  function send(feature, value) {",
            "    var json = JSON.stringify({items: [{setting: {feature: feature, value: value}}], richFormattingEnabled: true, inputActive: active});",
            "    document.location = 'note://callback/' + btoa(unescape(encodeURIComponent(json))).replace(/\\+/g, '-').replace(/\\//g, '_');",
            "  }",
            "  function wrap(mark, feature) {",
            "    var s = text.selectionStart, e = text.selectionEnd, v = text.value;",
            "    text.value = v.slice(0, s) + mark + v.slice(s, e) + mark + v.slice(e);",
            "    send(feature, true);",
            "  }",
            "  function prefix(mark, feature) {",
            "    var s = text.value.lastIndexOf('\\n', text.selectionStart - 1) + 1;",
            "    text.value = text.value.slice(0, s) + mark + text.value.slice(s);",
            "    send(feature, true);",
            "  }",
            "  [title, text].forEach(function (field) {",
            "    field.addEventListener('focus', function () { active = true; send('none', false); });",
            "    field.addEventListener('blur', function () { active = false; send('none', false); });",
            "    field.addEventListener('input', function () { send('none', false); });",
            "  });",
            "  return {",
            "    toggleBold: function () { wrap('**', 'strong'); },",
            "    toggleItalic: function () { wrap('_', 'em'); },",
            "    toggleNumberedList: function () { prefix('1. ', 'ol'); },",
            "    toggleBulletedList: function () { prefix('- ', 'ul'); },",
            "    getTitle: function () { return title.value; },",
            "    getMarkdown: function () { return text.value; }",
            "  };",
            "})();",
            "</script></body></html>");
}
