package com.lanmetra.stubs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The play-tracking endpoints under the setup's callback URL (/cb/play/track, /cb/play/event,
 * /cb/play/position): each upload is accepted and kept, in order, as "PATH BODY".
 */
public class PlayTrackingRoutes implements ApiServer.Route
{
    private final List<String> uploads = Collections.synchronizedList(new ArrayList<String>());

    /** Adds the routes to the server and returns them, so a test can read the uploads. */
    public static PlayTrackingRoutes register(ApiServer server)
    {
        PlayTrackingRoutes routes = new PlayTrackingRoutes();
        server.route("/cb/play/", routes);
        return routes;
    }

    @Override
    public ApiServer.Response handle(ApiServer.Request request, ApiServer server)
    {
        if (!"POST".equals(request.method) && !"PUT".equals(request.method)) {
            return new ApiServer.Response(405, "method not allowed");
        }
        uploads.add(request.path + " " + request.body);
        return new ApiServer.Response(200, "{}");
    }

    /** The uploads received so far, oldest first. */
    public List<String> uploads()
    {
        synchronized (uploads) {
            return new ArrayList<>(uploads);
        }
    }
}
