// Stand-in for the app's backend: posts, their likes and comments, and the feeds (replacement server for tests and the start command).
package petserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Posts are JSON objects with activity_id, user_id, pet_id, activity_description (URL-encoded, as sent), display_type
 * (null if not sent), duration, photo (array of {ratio, thumb_url, full_url, original_url}, null if none), time
 * (seconds, strictly increasing, so paging by time is exact), likes (ids of the users who like it, in liking order) and
 * hidden (ids of the users who hid it with set_del_apps_feed; the feeds leave it out for them alone).
 * Comments have activity_comment_id, activity_id, user_id, content (URL-encoded), time and likes.
 * Called only under the server's lock.
 */
public class FeedModes {
    static final int PAGE = 10;
    static final String SHARE_LINK = "https://www.api.example/share_apps_feed/";

    private final PetServer server;
    private final Map<String, JSONObject> posts = new LinkedHashMap<>();
    private final Map<String, JSONObject> comments = new LinkedHashMap<>();
    private int nextPost = 1;
    private int nextComment = 1;
    private long lastTime;

    FeedModes(PetServer server) {
        this.server = server;
        server.mode("set_apps_feed", this::create);
        server.mode("get_apps_feed", r -> {
            // The feed tab: every post; a pet profile: that pet's (pet_id); a user profile: that user's (target_user_id).
            String pet = r.get("pet_id"), owner = r.get("target_user_id");
            JSONObject reply = feed(r, p -> !pet.isEmpty() ? p.optString("pet_id").equals(pet)
                    : owner.isEmpty() || p.optString("user_id").equals(owner));
            if (pet.isEmpty() && owner.isEmpty() && r.get("last_updated").isEmpty() && reply.optString("rscode").equals("0")) {
                reply.put("banner", server.data().optJSONArray("banners")).put("campaign", server.data().optJSONObject("campaign"));
            }
            return reply;
        });
        server.mode("get_fans_feed", r -> feed(r, p -> {
            JSONObject pet = server.pets.get(p.optString("pet_id"));
            return pet != null && pet.optJSONObject("fans").has(r.get("user_id"));
        }));
        server.mode("get_friend_feed", r -> feed(r, p -> server.friends.friends(r.get("user_id"), p.optString("user_id"))));
        server.mode("get_single_apps_feed", this::single);
        server.mode("set_apps_feed_like", r -> {
            JSONObject user = server.users.get(r.get("user_id"));
            JSONObject post = posts.get(r.get("activity_id"));
            if (user == null) return PetServer.invalidUser();
            if (post == null) return deleted();
            boolean like = toggle(post.getJSONArray("likes"), r.get("user_id"));
            if (like) server.notifications.add(post.getString("user_id"), "3", user, post.getString("activity_id"), "likes your post");
            return PetServer.ok(PetServer.json("activity_id", post.getString("activity_id"), "is_like", like ? "1" : "0",
                    "likes", String.valueOf(post.getJSONArray("likes").length())));
        });
        server.mode("set_del_apps_feed", r -> {
            JSONObject post = posts.get(r.get("activity_id"));
            if (server.users.get(r.get("user_id")) == null) return PetServer.invalidUser();
            if (post == null) return deleted();
            if (!post.getString("user_id").equals(r.get("user_id"))) {
                if (!has(post.getJSONArray("hidden"), r.get("user_id"))) post.getJSONArray("hidden").put(r.get("user_id"));
                return PetServer.ok("");
            }
            posts.remove(r.get("activity_id"));
            comments.values().removeIf(c -> c.optString("activity_id").equals(r.get("activity_id")));
            return PetServer.ok("");
        });
        server.mode("get_activity_like_list", r -> {
            JSONObject post = posts.get(r.get("activity_id"));
            if (server.users.get(r.get("user_id")) == null) return PetServer.invalidUser();
            return post == null ? deleted() : users(post.getJSONArray("likes"), r);
        });
        server.mode("set_comment", this::comment);
        server.mode("set_del_comment", r -> {
            JSONObject c = comments.get(r.get("activity_comment_id"));
            if (server.users.get(r.get("user_id")) == null) return PetServer.invalidUser();
            if (c == null) return PetServer.error("No such comment", "沒有這留言");
            if (!c.getString("user_id").equals(r.get("user_id"))) {
                return PetServer.error("Only the author may delete this comment", "只有留言人可以刪除這留言");
            }
            comments.remove(r.get("activity_comment_id"));
            return PetServer.ok("");
        });
        server.mode("set_comment_like", r -> {
            JSONObject user = server.users.get(r.get("user_id"));
            JSONObject c = comments.get(r.get("activity_comment_id"));
            if (user == null) return PetServer.invalidUser();
            if (c == null) return PetServer.error("No such comment", "沒有這留言");
            boolean like = toggle(c.getJSONArray("likes"), r.get("user_id"));
            if (like) server.notifications.add(c.getString("user_id"), "5", user, c.getString("activity_id"), "likes your comment");
            return PetServer.ok(row(c, r.get("user_id")));
        });
        server.mode("get_comment_like_list", r -> {
            JSONObject c = comments.get(r.get("activity_comment_id"));
            if (server.users.get(r.get("user_id")) == null) return PetServer.invalidUser();
            return c == null ? PetServer.error("No such comment", "沒有這留言") : users(c.getJSONArray("likes"), r);
        });
    }

    JSONObject get(String activityId) {
        return posts.get(activityId);
    }

    /** All posts, oldest first. */
    Collection<JSONObject> all() {
        return posts.values();
    }

    private static JSONObject deleted() {
        return PetServer.error("This post has been deleted", "這帖子已被刪除");
    }

    private JSONObject create(Request r) throws JSONException {
        JSONObject user = server.users.find(r.get("user_id"), r.get("user_token"));
        if (user == null) return PetServer.invalidUser();
        JSONObject pet = server.pets.get(r.get("pet_id"));
        if (pet == null || !pet.getString("user_id").equals(user.getString("user_id"))) {
            return PetServer.error("No such pet", "沒有這寵物");
        }
        List<String> urls = r.files("photo");
        if (urls.isEmpty() && PetServer.decode(r.get("activity_description")).trim().isEmpty()) {
            return PetServer.error("The post is empty", "帖子沒有內容");
        }
        JSONArray ratios;
        try {
            ratios = new JSONArray(r.get("ratio"));
        } catch (JSONException e) {
            ratios = new JSONArray();
        }
        JSONArray photos = new JSONArray();
        for (int i = 0; i < urls.size(); i++) {
            String ratio = ratios.optString(i, "1");
            if (!ratio.matches("\\d+(\\.\\d+)?([eE]-?\\d+)?") || Double.parseDouble(ratio) <= 0) ratio = "1";
            photos.put(PetServer.json("ratio", ratio, "thumb_url", urls.get(i), "full_url", urls.get(i), "original_url", urls.get(i)));
        }
        lastTime = Math.max(System.currentTimeMillis() / 1000, lastTime + 1);
        String id = String.valueOf(nextPost++);
        JSONObject post = PetServer.json("activity_id", id, "user_id", user.getString("user_id"), "pet_id", pet.getString("pet_id"),
                "activity_description", r.get("activity_description"),
                "display_type", r.get("display_type").isEmpty() ? JSONObject.NULL : r.get("display_type"),
                "duration", r.get("duration"), "photo", photos.length() == 0 ? JSONObject.NULL : photos,
                "time", lastTime, "likes", new JSONArray(), "hidden", new JSONArray());
        posts.put(id, post);
        return PetServer.ok(item(post, user.getString("user_id")));
    }

    /**
     * The posts shown and not hidden from the viewer, newest first, 10 a page; paging with last_updated + ordering=past
     * (strictly older posts).
     */
    private JSONObject feed(Request r, Predicate<JSONObject> shown) throws JSONException {
        String viewer = r.get("user_id");
        if (server.users.get(viewer) == null) return PetServer.invalidUser();
        boolean more = r.get("ordering").equals("past") && !r.get("last_updated").isEmpty();
        long before = more ? PetServer.seconds(r.get("last_updated")) : Long.MAX_VALUE;
        List<JSONObject> all = new ArrayList<>(posts.values());
        JSONArray rows = new JSONArray();
        for (int i = all.size() - 1; i >= 0 && rows.length() < PAGE; i--) {
            JSONObject post = all.get(i);
            if (post.getLong("time") < before && shown.test(post) && !has(post.getJSONArray("hidden"), viewer)) rows.put(item(post, viewer));
        }
        return PetServer.list(rows);
    }

    /** A post as feeds carry it, seen by the viewer. */
    private JSONObject item(JSONObject post, String viewer) throws JSONException {
        String id = post.getString("activity_id");
        JSONObject pet = server.pets.get(post.getString("pet_id"));
        JSONObject petRow = pet == null ? PetServer.json("name", "", "image", "", "fans_count", "0", "is_fans", "0") : server.pets.row(pet, viewer);
        int commentCount = 0;
        for (JSONObject c : comments.values()) {
            if (c.getString("activity_id").equals(id)) commentCount++;
        }
        String link;
        try {
            link = URLEncoder.encode(SHARE_LINK + id, "UTF-8"); // the app URL-decodes it
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        JSONObject data = PetServer.json("activity_id", id, "user_id", post.getString("user_id"), "pet_id", post.getString("pet_id"),
                "name", petRow.getString("name"), "image", petRow.getString("image"),
                "activity_last_updated", PetServer.time(post.getLong("time")),
                "activity_description", post.getString("activity_description"),
                "likes", String.valueOf(post.getJSONArray("likes").length()), "comment_count", String.valueOf(commentCount),
                "android_sharelink", link, "display_type", post.get("display_type"), "duration", post.getString("duration"));
        return PetServer.json("is_like", has(post.getJSONArray("likes"), viewer) ? "1" : "0",
                "is_fans", petRow.getString("is_fans"), "fans_count", petRow.getString("fans_count"),
                "is_join_campaign", JSONObject.NULL, "photo", post.get("photo"), "activity_data", data);
    }

    /** content[0]: the feed item plus likes (int), the like line in English and Chinese (HTML) and the comments (null if none). */
    private JSONObject single(Request r) throws JSONException {
        String viewer = r.get("user_id");
        if (server.users.get(viewer) == null) return PetServer.invalidUser();
        JSONObject post = posts.get(r.get("activity_id"));
        if (post == null) return deleted();
        JSONArray rows = new JSONArray();
        for (JSONObject c : comments.values()) {
            if (c.getString("activity_id").equals(post.getString("activity_id"))) rows.put(row(c, viewer));
        }
        JSONArray likes = post.getJSONArray("likes");
        JSONObject item = item(post, viewer).put("likes", likes.length())
                .put("like_list_button_en", likeLine(likes, viewer, true)).put("like_list_button_zh", likeLine(likes, viewer, false))
                .put("comment", rows.length() == 0 ? JSONObject.NULL : rows);
        return PetServer.ok(new JSONArray().put(item));
    }

    /**
     * Who likes the post, latest first, as the comment dialog shows it: "<b>Ann</b> and 2 others like this"; the viewer
     * comes first as "<b>You</b>, " (the app adds or strips that prefix when the viewer taps like); "" if nobody.
     */
    private String likeLine(JSONArray likes, String viewer, boolean en) throws JSONException {
        List<String> others = new ArrayList<>();
        boolean you = false;
        for (int i = likes.length() - 1; i >= 0; i--) {
            if (likes.getString(i).equals(viewer)) you = true;
            else others.add(PetServer.bold(server.users.get(likes.getString(i)).getString("nickname")));
        }
        int n = others.size();
        String who = n == 0 ? "" : n == 1 ? others.get(0) : n == 2 ? others.get(0) + (en ? " and " : "、") + others.get(1)
                : others.get(0) + (en ? " and " + (n - 1) + " others" : "及其他" + (n - 1) + "人");
        if (en) {
            return you ? (n == 0 ? "<b>You</b> like this" : "<b>You</b>, " + who + " like this") : n == 0 ? "" : who + (n == 1 ? " likes this" : " like this");
        }
        return you ? (n == 0 ? "<b>你</b>讚好了這帖子" : "<b>你</b>、" + who + "讚好了這帖子") : n == 0 ? "" : who + "讚好了這帖子";
    }

    private JSONObject comment(Request r) throws JSONException {
        JSONObject user = server.users.get(r.get("user_id"));
        JSONObject post = posts.get(r.get("activity_id"));
        if (user == null) return PetServer.invalidUser();
        if (post == null) return deleted();
        if (PetServer.decode(r.get("content")).trim().isEmpty()) return PetServer.error("Please enter a comment", "請輸入留言");
        String id = String.valueOf(nextComment++);
        JSONObject c = PetServer.json("activity_comment_id", id, "activity_id", post.getString("activity_id"),
                "user_id", user.getString("user_id"), "content", r.get("content"),
                "time", System.currentTimeMillis() / 1000, "likes", new JSONArray());
        comments.put(id, c);
        server.notifications.add(post.getString("user_id"), "4", user, post.getString("activity_id"), "commented on your post");
        return PetServer.ok(row(c, user.getString("user_id")));
    }

    /** A comment as the comment list carries it, seen by the viewer. */
    private JSONObject row(JSONObject c, String viewer) throws JSONException {
        JSONObject author = server.users.get(c.getString("user_id"));
        return PetServer.json("activity_comment_id", c.getString("activity_comment_id"), "user_id", c.getString("user_id"),
                "nickname", author.getString("nickname"), "content", c.getString("content"),
                "user_thumbnail", author.getString("profile_image"), "last_updated", PetServer.time(c.getLong("time")),
                "likes", c.getJSONArray("likes").length(), "is_likes", has(c.getJSONArray("likes"), viewer) ? "1" : "0");
    }

    /** The users of an id list (likers) as user rows seen by user_id. */
    private JSONObject users(JSONArray ids, Request r) throws JSONException {
        JSONArray rows = new JSONArray();
        for (int i = 0; i < ids.length(); i++) rows.put(server.friends.row(server.users.get(ids.getString(i)), r.get("user_id"), r.get("mode")));
        return PetServer.list(rows);
    }

    private static boolean has(JSONArray ids, String id) {
        for (int i = 0; i < ids.length(); i++) {
            if (ids.optString(i).equals(id)) return true;
        }
        return false;
    }

    /** Takes the id out of the list if it is there, else adds it; true if it is in the list now. */
    private static boolean toggle(JSONArray ids, String id) {
        for (int i = 0; i < ids.length(); i++) {
            if (ids.optString(i).equals(id)) {
                ids.remove(i);
                return false;
            }
        }
        ids.put(id);
        return true;
    }
}
