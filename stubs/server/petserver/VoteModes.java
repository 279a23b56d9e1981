// Stand-in for the app's backend: vote campaigns, their entries and rankings (replacement server for tests and the
// start command).
package petserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Campaigns are the operator's, read from the data file ("campaigns"): a running one takes entries here (pets that
 * joined, their votes being their fans), a finished one carries its final standings ("entries"). A campaign's
 * pet_type ("dog", "cat", "" for any) says which pets may join. Called only under the server's lock.
 */
public class VoteModes {
    static final String[] DETAIL_KEYS = {"campaign_id", "top_title", "banner_image", "join_button_color",
            "rules_button_color", "bg_color", "theme_color", "can_vote", "can_join", "show_old"};

    private final PetServer server;
    private final Map<String, Set<String>> entries = new HashMap<>(); // campaign_id -> pet ids, in joining order

    VoteModes(PetServer server) {
        this.server = server;
        server.mode("get_campaign_details", this::details);
        server.mode("get_campaign_rules", r -> {
            JSONObject c = campaign(r.get("campaign_id"));
            if (c == null) return noCampaign();
            return PetServer.ok(new JSONObject(c, new String[] {"campaign_rules", "theme_color", "bg_color"}));
        });
        server.mode("get_campaign_list", this::finished);
        server.mode("get_campaign_join", this::ownPets);
        server.mode("set_join_campaign", this::join);
    }

    private JSONObject campaign(String id) throws JSONException {
        JSONArray all = server.data().optJSONArray("campaigns");
        for (int i = 0; all != null && i < all.length(); i++) {
            if (all.getJSONObject(i).getString("campaign_id").equals(id)) return all.getJSONObject(i);
        }
        return null;
    }

    private static JSONObject noCampaign() {
        return PetServer.error("No such campaign", "沒有這活動");
    }

    private Set<String> entries(String campaignId) {
        return entries.computeIfAbsent(campaignId, k -> new LinkedHashSet<>());
    }

    private static int votes(JSONObject row) {
        return Integer.parseInt(row.optString("fans_count", "0"));
    }

    /**
     * The entries ranked by votes, most first (ties in joining order, sharing their rank): the recorded standings and
     * the pets that joined here, as grid rows seen by the viewer with campaign_id and order.
     */
    private List<JSONObject> ranking(JSONObject campaign, String viewerId) throws JSONException {
        String id = campaign.getString("campaign_id");
        List<JSONObject> rows = new ArrayList<>();
        JSONArray recorded = campaign.optJSONArray("entries");
        for (int i = 0; recorded != null && i < recorded.length(); i++) {
            rows.add(new JSONObject(recorded.getJSONObject(i).toString()).put("is_fans", "0"));
        }
        for (String petId : entries(id)) {
            JSONObject pet = server.pets.get(petId);
            if (pet != null) rows.add(server.pets.row(pet, viewerId));
        }
        rows.sort((a, b) -> votes(b) - votes(a));
        for (int i = 0; i < rows.size(); i++) {
            boolean tie = i > 0 && votes(rows.get(i)) == votes(rows.get(i - 1));
            rows.get(i).put("campaign_id", id).put("order", tie ? rows.get(i - 1).getString("order") : String.valueOf(i + 1));
        }
        return rows;
    }

    /** The campaign page: its look and flags, the viewer's own entries (with a share text) and all entries, ranked. */
    private JSONObject details(Request r) throws JSONException {
        String viewer = r.get("user_id");
        if (server.users.get(viewer) == null) return PetServer.invalidUser();
        JSONObject c = campaign(r.get("campaign_id"));
        if (c == null) return noCampaign();
        JSONArray petList = new JSONArray();
        JSONArray userPet = new JSONArray();
        for (JSONObject row : ranking(c, viewer)) {
            petList.put(row);
            if (row.optString("user_id").equals(viewer)) {
                String name = PetServer.decode(row.getString("name"));
                userPet.put(new JSONObject(row.toString())
                        .put("share_word_zh", encode(String.format(c.getString("share_word_zh"), name)))
                        .put("share_word_en", encode(String.format(c.getString("share_word_en"), name))));
            }
        }
        return PetServer.ok(PetServer.json("campaign_detail", new JSONObject(c, DETAIL_KEYS),
                "user_pet", userPet.length() == 0 ? JSONObject.NULL : userPet, "pet_list", petList));
    }

    /** Past campaigns: those no longer open for votes. */
    private JSONObject finished(Request r) throws JSONException {
        JSONArray all = server.data().optJSONArray("campaigns");
        JSONArray rows = new JSONArray();
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject c = all.getJSONObject(i);
            if (!c.optString("can_vote").equals("1")) rows.put(new JSONObject(c, new String[] {"campaign_id", "text", "en_text"}));
        }
        return PetServer.list(rows);
    }

    /** "dog", "cat" or "" from a pet's custom_data_json Type (a word, or its index as the edit screen also reads it). */
    private static String type(JSONObject pet) {
        String t;
        try {
            t = new JSONObject(pet.optString("custom_data_json")).optString("Type").trim();
        } catch (JSONException e) {
            t = "";
        }
        return t.equals("dog") || t.equals("0") ? "dog" : t.equals("cat") || t.equals("1") ? "cat" : "";
    }

    /** "1" joined, "0" may join, "2" a type the campaign does not take, "3" no type. */
    private String status(JSONObject campaign, JSONObject pet) throws JSONException {
        if (entries(campaign.getString("campaign_id")).contains(pet.getString("pet_id"))) return "1";
        String type = type(pet);
        if (type.isEmpty()) return "3";
        String allowed = campaign.optString("pet_type");
        return allowed.isEmpty() || allowed.equals(type) ? "0" : "2";
    }

    /** The user's pets for a campaign, joined and not joined, each with its campaign_status. */
    private JSONObject ownPets(Request r) throws JSONException {
        String userId = r.get("user_id");
        if (server.users.get(userId) == null) return PetServer.invalidUser();
        JSONObject c = campaign(r.get("campaign_id"));
        if (c == null) return noCampaign();
        JSONArray joined = new JSONArray();
        JSONArray others = new JSONArray();
        for (JSONObject pet : server.pets.of(userId)) {
            String status = status(c, pet);
            (status.equals("1") ? joined : others).put(PetServer.json("pet_id", pet.getString("pet_id"),
                    "name", pet.getString("name"), "image", pet.getString("image"), "campaign_status", status));
        }
        return PetServer.ok(PetServer.json("bg_color", c.getString("bg_color"), "theme_color", c.getString("theme_color"),
                "can_join", c.getString("can_join"), "joined_pet", joined.length() == 0 ? JSONObject.NULL : joined,
                "pet", others.length() == 0 ? JSONObject.NULL : others));
    }

    /** Enters the user's pet in an open campaign, or withdraws it if it is in already. */
    private JSONObject join(Request r) throws JSONException {
        JSONObject user = server.users.find(r.get("user_id"), r.get("user_token"));
        if (user == null) return PetServer.invalidUser();
        JSONObject c = campaign(r.get("campaign_id"));
        if (c == null) return noCampaign();
        JSONObject pet = server.pets.get(r.get("pet_id"));
        if (pet == null || !pet.getString("user_id").equals(user.getString("user_id"))) {
            return PetServer.error("No such pet", "沒有這寵物");
        }
        if (c.getString("can_join").equals("0")) return PetServer.error("This campaign is closed", "活動已結束");
        Set<String> joined = entries(c.getString("campaign_id"));
        if (joined.remove(pet.getString("pet_id"))) return PetServer.ok("");
        if (!status(c, pet).equals("0")) {
            return PetServer.error("This pet cannot join this campaign", "這寵物不能參加這活動");
        }
        joined.add(pet.getString("pet_id"));
        return PetServer.ok("");
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }
}
