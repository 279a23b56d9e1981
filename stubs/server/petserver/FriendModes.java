// Stand-in for the app's backend: friends, friend requests, suggestions and people-list rows (replacement server for tests and the start command).
package petserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Between two users there is nothing, a request (from one to the other) or a friendship. Called only under the
 * server's lock.
 */
public class FriendModes {
    static final int SUGGESTIONS = 20;

    private final PetServer server;
    private final Set<String> requests = new LinkedHashSet<>(); // "from>to"
    private final Set<String> friendships = new LinkedHashSet<>(); // "a|b", a sorting first

    FriendModes(PetServer server) {
        this.server = server;
        server.mode("set_add_friend", this::add);
        server.mode("set_accept_friend", this::accept);
        server.mode("set_cancel_friend_request", this::cancel);
        server.mode("get_friend_list", r -> {
            // The friend tab asks for its own list; profiles send the profile's user as target_user_id.
            String of = r.get("target_user_id").isEmpty() ? r.get("user_id") : r.get("target_user_id");
            return rows(r, u -> friends(of, u));
        });
        server.mode("get_friend_request_list", r -> rows(r, u -> requests.contains(u + ">" + r.get("user_id"))));
        server.mode("get_friend_waiting_answer_list", r -> rows(r, u -> requests.contains(r.get("user_id") + ">" + u)));
        server.mode("get_suggest_friend", this::suggest);
    }

    boolean friends(String a, String b) {
        return friendships.contains(a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a);
    }

    /** How a sees b: "0" nothing, "1" friends, "2" a asked b, "3" b asked a. */
    String state(String a, String b) {
        return friends(a, b) ? "1" : requests.contains(a + ">" + b) ? "2" : requests.contains(b + ">" + a) ? "3" : "0";
    }

    /** A user as people lists carry it, seen by the viewer; mode names the list (it picks the row's buttons). */
    JSONObject row(JSONObject user, String viewerId, String mode) throws JSONException {
        String id = user.getString("user_id");
        JSONArray device = new JSONArray();
        for (JSONObject pet : server.pets.of(id)) device.put(PetServer.json("pet_id", pet.getString("pet_id"), "image", pet.getString("image")));
        return PetServer.json("user_id", id, "nickname", user.getString("nickname"),
                "image", user.getString("profile_image"), "profile_image", user.getString("profile_image"),
                "location", user.getString("location"), "same_friend", String.valueOf(common(viewerId, id)),
                "device", device, "mode", mode);
    }

    private int common(String a, String b) {
        if (a.equals(b)) return 0;
        int n = 0;
        for (JSONObject u : server.users.all()) {
            String id = u.optString("user_id");
            if (friends(a, id) && friends(b, id)) n++;
        }
        return n;
    }

    private interface Pick {
        boolean test(String userId);
    }

    /** The rows of the users picked, as the list named by the request's mode; unknown viewer → rscode 2. */
    private JSONObject rows(Request r, Pick pick) throws JSONException {
        if (server.users.get(r.get("user_id")) == null) return PetServer.invalidUser();
        JSONArray rows = new JSONArray();
        for (JSONObject u : server.users.all()) {
            if (pick.test(u.getString("user_id"))) rows.put(row(u, r.get("user_id"), r.get("mode")));
        }
        return PetServer.list(rows);
    }

    /**
     * The two users of a friend mode: user_id acts on target_user_id. The friend list sends user_token, the
     * profile screen does not: a token sent must be the acting user's (for a cancel, either user's: the list's
     * reject sends the requester as user_id).
     */
    private JSONObject[] pair(Request r, boolean eitherToken) {
        JSONObject user = server.users.get(r.get("user_id"));
        JSONObject target = server.users.get(r.get("target_user_id"));
        String token = r.get("user_token");
        if (user == null || !token.isEmpty() && server.users.find(r.get("user_id"), token) == null
                && !(eitherToken && server.users.find(r.get("target_user_id"), token) != null)) {
            return null;
        }
        return new JSONObject[] {user, target};
    }

    private JSONObject add(Request r) throws JSONException {
        JSONObject[] p = pair(r, false);
        if (p == null) return PetServer.invalidUser();
        if (p[1] == null || p[1] == p[0]) return PetServer.error("No such user", "沒有這用戶");
        String a = p[0].getString("user_id"), b = p[1].getString("user_id");
        if (requests.contains(b + ">" + a)) {
            befriend(b, a, p[0]);
        } else if (state(a, b).equals("0")) {
            requests.add(a + ">" + b);
            server.notifications.add(b, "1", p[0], "", "sent you a friend request");
        }
        return PetServer.ok(PetServer.json("user_id", b, "is_friend", state(a, b)));
    }

    private JSONObject accept(Request r) throws JSONException {
        JSONObject[] p = pair(r, false);
        if (p == null) return PetServer.invalidUser();
        if (p[1] == null || !requests.contains(p[1].getString("user_id") + ">" + p[0].getString("user_id"))) {
            return PetServer.error("No such friend request", "沒有這交友邀請");
        }
        befriend(p[1].getString("user_id"), p[0].getString("user_id"), p[0]);
        return PetServer.ok(PetServer.json("user_id", p[1].getString("user_id"), "is_friend", "1"));
    }

    /** The request from asker to the accepting user becomes a friendship; the asker is told. */
    private void befriend(String asker, String accepting, JSONObject acceptingUser) throws JSONException {
        requests.remove(asker + ">" + accepting);
        friendships.add(asker.compareTo(accepting) < 0 ? asker + "|" + accepting : accepting + "|" + asker);
        server.notifications.add(asker, "2", acceptingUser, "", "accepted your friend request");
    }

    /** Withdraws a request (either way), rejects one, or ends a friendship. */
    private JSONObject cancel(Request r) throws JSONException {
        JSONObject[] p = pair(r, true);
        if (p == null) return PetServer.invalidUser();
        String a = p[0].getString("user_id"), b = r.get("target_user_id");
        boolean removed = requests.remove(a + ">" + b) | requests.remove(b + ">" + a)
                | friendships.remove(a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a);
        if (!removed) return PetServer.error("No friend request or friend to cancel", "沒有可取消的邀請或朋友");
        return PetServer.ok(PetServer.json("user_id", b, "is_friend", "0"));
    }

    /** Users with no tie to the user: first those in the user's contacts, then by common friends; 20 at most. */
    private JSONObject suggest(Request r) throws JSONException {
        JSONObject me = server.users.get(r.get("user_id"));
        if (me == null) return PetServer.invalidUser();
        String myId = me.getString("user_id");
        List<JSONObject> picked = new ArrayList<>();
        List<Integer> scores = new ArrayList<>();
        for (JSONObject u : server.users.all()) {
            String id = u.getString("user_id");
            if (id.equals(myId) || !state(myId, id).equals("0")) continue;
            int score = (inContacts(me, u.getString("phone")) ? 1000 : 0) + common(myId, id);
            int at = 0;
            while (at < scores.size() && scores.get(at) >= score) at++; // stable: equal scores keep sign-up order
            picked.add(at, u);
            scores.add(at, score);
        }
        JSONArray rows = new JSONArray();
        for (JSONObject u : picked.subList(0, Math.min(SUGGESTIONS, picked.size()))) rows.put(row(u, myId, r.get("mode")));
        return PetServer.list(rows);
    }

    /** Whether the phone number is among the user's uploaded contacts (digits compared, trunk/country prefix ignored). */
    private static boolean inContacts(JSONObject user, String phone) {
        JSONArray contacts = user.optJSONArray("contact");
        String p = phone.replaceAll("\\D", "");
        if (contacts == null || p.length() < 6) return false;
        for (int i = 0; i < contacts.length(); i++) {
            String c = contacts.optString(i).replaceAll("\\D", "");
            if (c.length() >= 6 && (c.endsWith(p) || p.endsWith(c))) return true;
        }
        return false;
    }
}
