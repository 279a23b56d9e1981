// Stand-in for the app's backend: user profiles, a pet's photos and the share texts of pet profiles (replacement server for tests and the start command).
package petserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Reads over the pets, users, friends and posts the other modules keep. Called only under the server's lock. */
public class ProfileModes {
    static final String SHARE_LINK = "https://www.api.example/sharelink/";

    private final PetServer server;

    ProfileModes(PetServer server) {
        this.server = server;
        server.mode("get_user_detail", this::userDetail);
        server.mode("get_user_pet_photo", this::petPhotos);
    }

    /** A pet row (get_pet_detail, PetModes) with the texts its profile shares, URL-encoded as the app decodes them. */
    static JSONObject withShareWords(JSONObject row) throws JSONException {
        String name = PetServer.decode(row.getString("name"));
        String link = SHARE_LINK + row.getString("pet_id");
        return row.put("share_word_en", encode("Come and see " + name + " on Pet n Fans! " + link))
                .put("share_word_zh", encode("快來看看" + name + "！ " + link));
    }

    /** content: the user as the profile shows it, with how the viewer stands to them (is_friend as FriendModes.state). */
    private JSONObject userDetail(Request r) throws JSONException {
        String viewer = r.get("user_id");
        if (server.users.get(viewer) == null) return PetServer.invalidUser();
        JSONObject user = server.users.get(r.get("target_user_id"));
        if (user == null) return PetServer.error("No such user", "沒有這用戶");
        return PetServer.ok(PetServer.json("user_id", user.getString("user_id"), "nickname", user.getString("nickname"),
                "profile_image", user.getString("profile_image"), "location", user.getString("location"),
                "is_friend", server.friends.state(viewer, user.getString("user_id"))));
    }

    /** content.photo: the photos of the pet's posts, newest post first; "no record" if there are none. */
    private JSONObject petPhotos(Request r) throws JSONException {
        if (server.users.get(r.get("user_id")) == null) return PetServer.invalidUser();
        if (server.pets.get(r.get("pet_id")) == null) return PetServer.error("No such pet", "沒有這寵物");
        List<JSONObject> posts = new ArrayList<>(server.feeds.all());
        Collections.reverse(posts);
        JSONArray photos = new JSONArray();
        for (JSONObject post : posts) {
            JSONArray p = post.optJSONArray("photo");
            if (p == null || !post.getString("pet_id").equals(r.get("pet_id"))) continue;
            for (int i = 0; i < p.length(); i++) photos.put(p.getJSONObject(i));
        }
        if (photos.length() == 0) return PetServer.error("No records found", "找不到紀錄");
        return PetServer.ok(PetServer.json("photo", photos));
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
