// Stand-in for the app's backend: the users' notifications (replacement server for tests and the start command).
package petserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Notifications are JSON objects with id, to (the user told), from (the actor), type, activity_id, title, time
 * (seconds, strictly increasing, so paging by time is exact), readed and counted (already reported in
 * no_notifications). Types, as the app's notification list opens them:
 * 1 friend request received, 2 friend request accepted (both open the friend tab);
 * 3 post liked, 4 post commented, 5 comment liked (open the post, activity_id);
 * 6 new fan of your pet (opens nothing). Called only under the server's lock.
 */
public class NotificationModes {
    static final int PAGE = 10;

    private final PetServer server;
    private final Map<String, JSONObject> notes = new LinkedHashMap<>();
    private int nextId = 1;
    private long lastTime;

    NotificationModes(PetServer server) {
        this.server = server;
        server.mode("get_apps_notification", this::list);
        server.mode("set_apps_notification_readed", r -> {
            JSONObject n = notes.get(r.get("id"));
            if (n == null || !n.getString("to").equals(r.get("user_id"))) {
                return PetServer.error("No such notification", "沒有這通知");
            }
            n.put("readed", "1");
            return PetServer.ok("");
        });
    }

    /**
     * Tells user "to" that the actor did something ("likes your post"); never tells users about themselves.
     * The title is HTML (the actor's nickname in bold), URL-encoded as the app decodes it.
     */
    void add(String to, String type, JSONObject actor, String activityId, String what) throws JSONException {
        String from = actor.getString("user_id");
        if (to.equals(from) || server.users.get(to) == null) return;
        String nickname = actor.optString("nickname").isEmpty() ? "Someone" : actor.getString("nickname");
        String title;
        try {
            title = URLEncoder.encode(PetServer.bold(nickname) + " " + what, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        lastTime = Math.max(System.currentTimeMillis() / 1000, lastTime + 1);
        String id = String.valueOf(nextId++);
        notes.put(id, PetServer.json("id", id, "to", to, "from", from, "type", type, "activity_id", activityId,
                "title", title, "time", lastTime, "readed", "0", "counted", false));
    }

    /** Newest first, 10 a page; paging with last_updated + ordering=past. */
    private JSONObject list(Request r) throws JSONException {
        String userId = r.get("user_id");
        if (server.users.get(userId) == null) return PetServer.invalidUser();
        boolean more = r.get("ordering").equals("past") && !r.get("last_updated").isEmpty();
        long before = more ? PetServer.seconds(r.get("last_updated")) : Long.MAX_VALUE;
        List<JSONObject> all = new ArrayList<>(notes.values());
        JSONArray rows = new JSONArray();
        int fresh = 0;
        for (int i = all.size() - 1; i >= 0; i--) {
            JSONObject n = all.get(i);
            if (!n.getString("to").equals(userId)) continue;
            // The app adds no_notifications (first page only) to a stored count: report each unread one once.
            if (!more && !n.getBoolean("counted")) {
                n.put("counted", true);
                if (n.getString("readed").equals("0")) fresh++;
            }
            if (n.getLong("time") < before && rows.length() < PAGE) {
                JSONObject from = server.users.get(n.getString("from"));
                rows.put(PetServer.json("id", n.getString("id"), "type", n.getString("type"),
                        "activity_id", n.getString("activity_id"), "readed", n.getString("readed"),
                        "user_thumbnail", from == null ? "" : from.getString("profile_image"),
                        "title", n.getString("title"), "last_updated", PetServer.time(n.getLong("time"))));
            }
        }
        JSONObject reply = PetServer.list(rows);
        return rows.length() == 0 ? reply : reply.put("no_notifications", fresh);
    }
}
