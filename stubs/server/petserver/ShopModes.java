// Stand-in for the app's backend: pet shops and their promotions (the operator's catalogue under "shops" in
// data.json), shop reviews, review votes and shop photos (replacement server for tests and the start command).
package petserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Shops and promotions are read live from the data file's "shops" object ("petshops", "promotions"; a promotion
 * lists its shops in "petshop_id"). A shop's ranking is the mean of its reviews' rankings. Each user has at most one
 * review per shop (comment_id, user_id, comment, ranking, last_updated, votes: user id -> "1" useful / "0" useless).
 * Called only under the server's lock.
 */
public class ShopModes {
    private static final String[] ITEM_KEYS = {"petshop_id", "name", "en_name", "small_icon", "district",
            "petshop_type", "latitude", "longitude"};

    private final PetServer server;
    private final Map<String, Map<String, JSONObject>> reviews = new HashMap<>();
    private final Map<String, List<JSONObject>> photos = new HashMap<>();
    private int nextCommentId = 1;
    private int nextPhotoId = 1;

    ShopModes(PetServer server) {
        this.server = server;
        server.mode("get_petshop_search", this::search);
        server.mode("get_promotion_shop_list", r -> {
            JSONObject promotion = find("promotions", "promotion_id", r.get("promotion_id"));
            if (promotion == null) return PetServer.error("No such promotion", "沒有這優惠");
            JSONArray list = items(promotion.getJSONArray("petshop_id"));
            return list.length() == 0 ? noRecord() : PetServer.ok(list);
        });
        server.mode("get_petshop_detail", this::detail);
        server.mode("get_petshop_comment", r -> {
            JSONArray list = reviewRows(r.get("petshop_id"));
            return list.length() == 0 ? noRecord() : PetServer.ok(list);
        });
        server.mode("set_petshop_comment", this::setReview);
        server.mode("set_del_petshop_comment", this::deleteReview);
        server.mode("set_petshop_comment_comment", this::vote);
        server.mode("get_petshop_photo", r -> {
            JSONArray list = new JSONArray(photos(r.get("petshop_id")));
            return list.length() == 0 ? noRecord() : PetServer.ok(list);
        });
        server.mode("set_petshop_photo", this::addPhoto);
        server.mode("get_petshop_promotion_detail", this::promotionDetail);
    }

    /** The shop as list rows carry it, null if there is no such shop. */
    JSONObject item(String petshopId) throws JSONException {
        JSONObject shop = find("petshops", "petshop_id", petshopId);
        if (shop == null) return null;
        return new JSONObject(shop, ITEM_KEYS).put("ranking", ranking(petshopId))
                .put("comment_count", String.valueOf(reviews(petshopId).size()));
    }

    private static JSONObject noRecord() {
        return PetServer.error("No record", "沒有紀錄");
    }

    private JSONObject find(String list, String key, String value) throws JSONException {
        JSONArray all = server.data().getJSONObject("shops").getJSONArray(list);
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString(key).equals(value)) return all.getJSONObject(i);
        }
        return null;
    }

    private static boolean contains(JSONArray array, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getString(i).equals(value)) return true;
        }
        return false;
    }

    private JSONArray items(JSONArray petshopIds) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < petshopIds.length(); i++) {
            JSONObject item = item(petshopIds.getString(i));
            if (item != null) list.put(item);
        }
        return list;
    }

    private Map<String, JSONObject> reviews(String petshopId) {
        return reviews.computeIfAbsent(petshopId, id -> new LinkedHashMap<>());
    }

    private List<JSONObject> photos(String petshopId) {
        return photos.computeIfAbsent(petshopId, id -> new ArrayList<>());
    }

    private double meanRanking(String petshopId) throws JSONException {
        double sum = 0;
        for (JSONObject review : reviews(petshopId).values()) sum += review.getDouble("ranking");
        return reviews(petshopId).isEmpty() ? 0 : sum / reviews(petshopId).size();
    }

    private String ranking(String petshopId) throws JSONException {
        return reviews(petshopId).isEmpty() ? "0" : String.format(Locale.US, "%.1f", meanRanking(petshopId));
    }

    /** Filters by shop_type, zone (area), district (region), shop_name and ranking (rank index "0" = 5 stars ... "4" = 1 star or above). */
    private JSONObject search(Request r) throws JSONException {
        JSONArray all = server.data().getJSONObject("shops").getJSONArray("petshops");
        String name = r.get("shop_name").toLowerCase(Locale.ROOT);
        JSONArray list = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject shop = all.getJSONObject(i);
            String id = shop.getString("petshop_id");
            if (!r.get("shop_type").isEmpty() && !contains(shop.getJSONArray("petshop_type"), r.get("shop_type"))) continue;
            if (!r.get("zone").isEmpty() && !shop.getString("zone").equals(r.get("zone"))) continue;
            if (!r.get("district").isEmpty() && !shop.getString("district").equals(r.get("district"))) continue;
            if (!name.isEmpty() && !shop.getString("name").toLowerCase(Locale.ROOT).contains(name)
                    && !shop.optString("en_name").toLowerCase(Locale.ROOT).contains(name)) continue;
            if (!r.get("ranking").isEmpty() && (reviews(id).isEmpty()
                    || meanRanking(id) < 5 - Integer.parseInt(r.get("ranking")))) continue;
            list.put(item(id));
        }
        return list.length() == 0 ? noRecord() : PetServer.ok(list);
    }

    private JSONObject detail(Request r) throws JSONException {
        String id = r.get("petshop_id");
        JSONObject shop = find("petshops", "petshop_id", id);
        if (shop == null) return PetServer.error("No such shop", "沒有這商店");
        JSONObject petshop = new JSONObject(shop.toString()).put("ranking", ranking(id))
                .put("comment_count", String.valueOf(reviews(id).size()))
                .put("photo_count", String.valueOf(photos(id).size()));
        JSONArray promotions = new JSONArray();
        JSONArray all = server.data().getJSONObject("shops").getJSONArray("promotions");
        for (int i = 0; i < all.length(); i++) {
            if (contains(all.getJSONObject(i).getJSONArray("petshop_id"), id)) promotions.put(all.getJSONObject(i));
        }
        JSONObject own = reviews(id).get(r.get("user_id"));
        JSONArray comments = reviewRows(id);
        return PetServer.ok(PetServer.json("petshop", petshop,
                "petshop_comment", comments.length() == 0 ? JSONObject.NULL : comments,
                "petshop_photo", photos(id).isEmpty() ? JSONObject.NULL : new JSONArray(photos(id)),
                "promotion", promotions.length() == 0 ? JSONObject.NULL : promotions,
                "my_petshop_comment", own == null ? JSONObject.NULL : reviewRow(own)));
    }

    /** The shop's reviews, newest first. */
    private JSONArray reviewRows(String petshopId) throws JSONException {
        List<JSONObject> list = new ArrayList<>(reviews(petshopId).values());
        JSONArray rows = new JSONArray();
        for (int i = list.size() - 1; i >= 0; i--) rows.put(reviewRow(list.get(i)));
        return rows;
    }

    private JSONObject reviewRow(JSONObject review) throws JSONException {
        JSONObject user = server.users.get(review.getString("user_id"));
        int good = 0;
        JSONObject votes = review.getJSONObject("votes");
        for (Iterator<String> voters = votes.keys(); voters.hasNext(); ) {
            if (votes.getString(voters.next()).equals("1")) good++;
        }
        return PetServer.json("comment_id", review.getString("comment_id"), "user_id", review.getString("user_id"),
                "nickname", user == null ? "" : user.getString("nickname"),
                "profile_image", user == null ? "" : user.getString("profile_image"),
                "comment", review.getString("comment"), "ranking", review.getString("ranking"),
                "last_updated", review.getString("last_updated"),
                "good", String.valueOf(good), "bad", String.valueOf(votes.length() - good));
    }

    /** Creates the user's review of the shop or replaces its comment and ranking (one review per user per shop). */
    private JSONObject setReview(Request r) throws JSONException {
        JSONObject user = server.users.find(r.get("user_id"), r.get("user_token"));
        if (user == null) return PetServer.invalidUser();
        String id = r.get("petshop_id");
        if (find("petshops", "petshop_id", id) == null) return PetServer.error("No such shop", "沒有這商店");
        double ranking;
        try {
            ranking = Double.parseDouble(r.get("ranking"));
        } catch (NumberFormatException e) {
            ranking = 0;
        }
        if (ranking < 1 || ranking > 5) return PetServer.error("Please rate the shop", "請為商店評分");
        String userId = user.getString("user_id");
        JSONObject review = reviews(id).remove(userId);
        if (review == null) {
            review = PetServer.json("comment_id", String.valueOf(nextCommentId++), "user_id", userId,
                    "votes", new JSONObject());
        }
        review.put("comment", r.get("comment")).put("ranking", r.get("ranking")).put("last_updated", now());
        reviews(id).put(userId, review);
        return PetServer.ok(reviewRow(review));
    }

    private JSONObject deleteReview(Request r) throws JSONException {
        JSONObject user = server.users.find(r.get("user_id"), r.get("user_token"));
        if (user == null) return PetServer.invalidUser();
        if (reviews(r.get("petshop_id")).remove(user.getString("user_id")) == null) {
            return PetServer.error("You have not reviewed this shop", "你未有評論這商店");
        }
        return PetServer.ok("");
    }

    /** Records the user's vote on a review, "1" useful or "0" useless; a later vote replaces the earlier one. */
    private JSONObject vote(Request r) throws JSONException {
        JSONObject user = server.users.find(r.get("user_id"), r.get("user_token"));
        if (user == null) return PetServer.invalidUser();
        for (Map<String, JSONObject> shopReviews : reviews.values()) {
            for (JSONObject review : shopReviews.values()) {
                if (review.getString("comment_id").equals(r.get("comment_id"))) {
                    review.getJSONObject("votes").put(user.getString("user_id"), r.get("good").equals("1") ? "1" : "0");
                    return PetServer.ok(reviewRow(review));
                }
            }
        }
        return PetServer.error("No such review", "沒有這評論");
    }

    private JSONObject addPhoto(Request r) throws JSONException {
        if (server.users.get(r.get("user_id")) == null) return PetServer.invalidUser();
        if (find("petshops", "petshop_id", r.get("petshop_id")) == null) return PetServer.error("No such shop", "沒有這商店");
        String url = r.file("origin_url");
        if (url == null) return PetServer.error("No photo", "沒有相片");
        JSONObject photo = PetServer.json("photo_id", String.valueOf(nextPhotoId++), "user_id", r.get("user_id"),
                "original_url", url, "thumb_url", url, "full_url", url);
        photos(r.get("petshop_id")).add(photo);
        return PetServer.ok(photo);
    }

    private JSONObject promotionDetail(Request r) throws JSONException {
        JSONObject promotion = find("promotions", "promotion_id", r.get("promotion_id"));
        if (promotion == null) return PetServer.error("No such promotion", "沒有這優惠");
        JSONArray shops = items(promotion.getJSONArray("petshop_id"));
        return PetServer.ok(PetServer.json("promotion", new JSONArray().put(promotion),
                "petshop", shops.length() == 0 ? JSONObject.NULL : shops));
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date());
    }
}
