// Stand-in for the app's backend: P-coins, their earning rules, the lucky draw and the users' gifts (replacement
// server for tests and the start command).
package petserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A user's balance is the user's "mark" (a string). Coins are earned by the operator's rules (data key "coins",
 * "rules": a mode, an amount and a day limit, and request parameters that must match) whenever such a mode succeeds,
 * and spent on the lucky draw. Every change is a transaction {date, mode_icon, description_zh, description_en, amount}.
 * A user gift is {user_gift_id, user_id, gift_id, status (0 new, 1 redeemed, 3 expired), redeem_code, end_time,
 * redraws (left), address, nickname, user_phone}. Called only under the server's lock.
 */
public class CoinModes {
    private final PetServer server;
    private final Map<String, List<JSONObject>> transactions = new LinkedHashMap<>();
    private final Map<String, JSONObject> userGifts = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextId = 9001;

    CoinModes(PetServer server) {
        this.server = server;
        server.mode("get_gift_type_list", r -> PetServer.ok(coins().getJSONArray("gift_types")));
        server.mode("get_gift_rules", r -> PetServer.ok(coins().getJSONArray("rules")));
        server.mode("get_user_balance", this::balance);
        server.mode("set_user_gift", this::draw);
        server.mode("set_change_user_gift", this::redraw);
        server.mode("get_user_gift", this::userGiftList);
        server.mode("get_gift_detail", this::giftDetail);
        server.mode("set_redeem_user_gift", this::redeem);
        server.mode("get_user_gift_address", this::address);
        server.mode("set_del_user_gift", r -> {
            JSONObject userGift = own(r);
            if (userGift == null) return PetServer.error("No such gift", "沒有這禮物");
            userGifts.remove(userGift.getString("user_gift_id"));
            return PetServer.ok("");
        });
        server.mode("get_gift_petshop", this::giftShops);
    }

    private JSONObject coins() throws JSONException {
        return server.data().getJSONObject("coins");
    }

    /** The reply of any mode, with the coins it earns by the operator's rules added (its "mark"). */
    JSONObject award(String mode, Request r, JSONObject reply) throws JSONException {
        if (!reply.optString("rscode").equals("0") || !server.data().has("coins")) return reply;
        JSONObject user = server.users.find(r.get("user_id"), r.get("user_token"));
        JSONArray rules = coins().getJSONArray("rules");
        for (int i = 0; user != null && i < rules.length(); i++) {
            JSONObject rule = rules.getJSONObject(i);
            if (!rule.getString("mode").equals(mode) || !matches(rule.optJSONObject("when"), r)) continue;
            int today = 0;
            for (JSONObject t : history(user)) {
                if (t.getString("date").equals(today()) && mode.equals(t.optString("mode"))) today++;
            }
            if (today >= rule.getInt("day_limit")) return reply;
            int amount = rule.getInt("amount");
            change(user, amount, rule, mode);
            return reply.put("mark", PetServer.json(
                    "message_zh", "獲得 " + amount + " P幣：" + rule.getString("description_zh"),
                    "message_en", "You got " + amount + " P-Coins: " + rule.getString("description_en"),
                    "new_total", user.getString("mark")));
        }
        return reply;
    }

    private static boolean matches(JSONObject when, Request r) throws JSONException {
        if (when == null) return true;
        for (Iterator<String> keys = when.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!r.get(key).equals(when.getString(key))) return false;
        }
        return true;
    }

    private List<JSONObject> history(JSONObject user) throws JSONException {
        return transactions.computeIfAbsent(user.getString("user_id"), k -> new ArrayList<>());
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    /** Adds the amount (negative: spends) to the user's balance and records it with the text of `what`. */
    private void change(JSONObject user, int amount, JSONObject what, String mode) throws JSONException {
        user.put("mark", String.valueOf(Integer.parseInt(user.optString("mark", "0")) + amount));
        history(user).add(0, PetServer.json("date", today(), "mode", mode, "mode_icon", what.getString("mode_icon"),
                "description_zh", what.getString("description_zh"), "description_en", what.getString("description_en"),
                "amount", String.valueOf(amount)));
    }

    private JSONObject balance(Request r) throws JSONException {
        JSONObject user = server.users.find(r.get("user_id"), r.get("user_token"));
        if (user == null) return PetServer.invalidUser();
        JSONObject byDate = new JSONObject();
        int todayChange = 0;
        for (JSONObject t : history(user)) {
            if (!byDate.has(t.getString("date"))) byDate.put(t.getString("date"), new JSONArray());
            byDate.getJSONArray(t.getString("date")).put(t);
            if (t.getString("date").equals(today()) && t.getInt("amount") > 0) todayChange += t.getInt("amount");
        }
        String cost = coins().getJSONObject("draw").getString("cost");
        return PetServer.ok(PetServer.json("balance", user.optString("mark", "0"), "today_change", todayChange,
                "rand_gift_mark", cost.isEmpty() ? JSONObject.NULL : cost,
                "transactions", byDate.length() == 0 ? JSONObject.NULL : byDate,
                "notices", coins().getJSONArray("notices")));
    }

    /** The catalogue gifts for a pet_type ("1" dog, "2" cat, else both). */
    private List<JSONObject> candidates(String petType) throws JSONException {
        JSONArray gifts = coins().getJSONArray("gifts");
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < gifts.length(); i++) {
            String type = gifts.getJSONObject(i).getString("pet_type");
            if (petType.equals("1") ? type.equals("dog") : petType.equals("2") ? type.equals("cat") : true) {
                list.add(gifts.getJSONObject(i));
            }
        }
        return list;
    }

    private JSONObject gift(String giftId) throws JSONException {
        JSONArray gifts = coins().getJSONArray("gifts");
        for (int i = 0; i < gifts.length(); i++) {
            if (gifts.getJSONObject(i).getString("gift_id").equals(giftId)) return gifts.getJSONObject(i);
        }
        return null;
    }

    /** Gives the user gift a new random gift of the pet type, a new redeem code and a new end time. */
    private void pick(JSONObject userGift, List<JSONObject> candidates) throws JSONException {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 8; i++) code.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32)));
        long days = coins().getLong("valid_days");
        userGift.put("gift_id", candidates.get(random.nextInt(candidates.size())).getString("gift_id"))
                .put("redeem_code", code.toString())
                .put("end_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                        .format(new Date(System.currentTimeMillis() + days * 86400000L)));
    }

    /** The reply to a draw: the prize (the catalogue gift with its user_gift_id) and the coins' "mark". */
    private JSONObject prize(JSONObject user, JSONObject userGift, JSONObject draw, String message) throws JSONException {
        JSONObject content = new JSONObject(gift(userGift.getString("gift_id")).toString());
        content.put("user_gift_id", userGift.getString("user_gift_id"));
        return PetServer.ok(content).put("mark", PetServer.json("change_mark", draw.getString("redraw_cost"),
                "message_zh", "已使用 " + message + " P幣抽獎", "message_en", message + " P-Coins spent on the lucky draw",
                "new_total", user.getString("mark")));
    }

    /** Not enough coins: a message the app shows as it is (rscode 3). */
    private static JSONObject tooFewCoins(String cost, JSONObject user) {
        return PetServer.json("rscode", "3",
                "content", "P幣不足：抽獎需要 " + cost + " P幣，你有 " + user.optString("mark", "0") + " P幣",
                "en_content", "Not enough P-Coins: the draw needs " + cost + ", you have " + user.optString("mark", "0"));
    }

    private JSONObject draw(Request r) throws JSONException {
        JSONObject user = server.users.find(r.get("user_id"), r.get("user_token"));
        if (user == null) return PetServer.invalidUser();
        JSONObject draw = coins().getJSONObject("draw");
        String cost = draw.getString("cost");
        List<JSONObject> candidates = candidates(r.get("pet_type"));
        if (cost.isEmpty() || candidates.isEmpty()) {
            return PetServer.error("The lucky draw is not open", "抽獎暫未開放");
        }
        if (Integer.parseInt(user.optString("mark", "0")) < Integer.parseInt(cost)) return tooFewCoins(cost, user);
        change(user, -Integer.parseInt(cost), draw, "set_user_gift");
        String id = String.valueOf(nextId++);
        JSONObject userGift = PetServer.json("user_gift_id", id, "user_id", user.getString("user_id"), "status", 0,
                "redraws", draw.getInt("redraws"));
        pick(userGift, candidates);
        userGifts.put(id, userGift);
        return prize(user, userGift, draw, cost);
    }

    /** Draws again for the user gift: the gift held is given up for a new one. */
    private JSONObject redraw(Request r) throws JSONException {
        JSONObject user = server.users.find(r.get("user_id"), r.get("user_token"));
        if (user == null) return PetServer.invalidUser();
        JSONObject userGift = own(r);
        if (userGift == null || status(userGift) != 0) return PetServer.error("No such gift", "沒有這禮物");
        JSONObject draw = coins().getJSONObject("draw");
        String cost = draw.getString("redraw_cost");
        if (userGift.getInt("redraws") <= 0) {
            return PetServer.ok("").put("result", "1").put("error", "You cannot draw again for this gift");
        }
        if (Integer.parseInt(user.optString("mark", "0")) < Integer.parseInt(cost)) {
            return PetServer.ok("").put("result", "1").put("error",
                    "Not enough P-Coins: drawing again needs " + cost + ", you have " + user.optString("mark", "0"));
        }
        change(user, -Integer.parseInt(cost), PetServer.json("mode_icon", draw.getString("mode_icon"),
                "description_zh", draw.getString("redraw_description_zh"),
                "description_en", draw.getString("redraw_description_en")), "set_change_user_gift");
        userGift.put("redraws", userGift.getInt("redraws") - 1);
        pick(userGift, candidates(r.get("pet_type")));
        return prize(user, userGift, draw, cost);
    }

    /** The user gift named by the request if it is the requesting user's, else null. */
    private JSONObject own(Request r) throws JSONException {
        JSONObject user = server.users.find(r.get("user_id"), r.get("user_token"));
        JSONObject userGift = userGifts.get(r.get("user_gift_id"));
        if (user == null || userGift == null || !userGift.getString("user_id").equals(user.getString("user_id"))) {
            return null;
        }
        return userGift;
    }

    /** 0 new, 1 redeemed, 3 expired (a new gift past its end time). */
    private static int status(JSONObject userGift) throws JSONException {
        if (userGift.getInt("status") == 0
                && userGift.getString("end_time").compareTo(
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())) < 0) {
            return 3;
        }
        return userGift.getInt("status");
    }

    private JSONObject userGiftList(Request r) throws JSONException {
        JSONObject user = server.users.find(r.get("user_id"), r.get("user_token"));
        if (user == null) return PetServer.invalidUser();
        JSONArray list = new JSONArray();
        for (JSONObject userGift : userGifts.values()) {
            if (!userGift.getString("user_id").equals(user.getString("user_id"))) continue;
            JSONObject gift = gift(userGift.getString("gift_id"));
            list.put(PetServer.json("user_gift_id", userGift.getString("user_gift_id"),
                    "gift_id", gift.getString("gift_id"), "image", gift.getString("image"),
                    "status", status(userGift), "gift_type_id", gift.getInt("gift_type_id")));
        }
        if (list.length() == 0) return PetServer.error("No gifts yet", "還沒有禮物");
        // newest first
        JSONArray newest = new JSONArray();
        for (int i = list.length() - 1; i >= 0; i--) newest.put(list.get(i));
        return PetServer.ok(PetServer.json("gift", newest));
    }

    private JSONObject giftDetail(Request r) throws JSONException {
        JSONObject userGift = own(r);
        if (userGift == null) return PetServer.error("No such gift", "沒有這禮物");
        JSONObject gift = gift(userGift.getString("gift_id"));
        return PetServer.ok(PetServer.json("user_gift_id", userGift.getString("user_gift_id"),
                "gift_id", gift.getString("gift_id"), "gift_image", gift.getString("image"),
                "ranking", gift.getInt("ranking"), "redeem_code", userGift.getString("redeem_code"),
                "end_time", userGift.getString("end_time"), "name", gift.getString("name"),
                "en_name", gift.getString("en_name"), "short_description", gift.getString("short_description"),
                "en_short_description", gift.getString("en_short_description"), "mode", gift.getString("mode"),
                "phone", gift.optString("phone"), "link", gift.optString("link")))
                .put("request_id", r.get("request_id"));
    }

    /** Redeems a new gift; a gift sent by mail (mode 5) needs the address and the receiver's name. */
    private JSONObject redeem(Request r) throws JSONException {
        JSONObject userGift = own(r);
        if (userGift == null) return PetServer.error("No such gift", "沒有這禮物");
        if (status(userGift) == 1) return PetServer.error("This gift has been redeemed", "這禮物已兌換");
        if (status(userGift) == 3) return PetServer.error("This gift has expired", "這禮物已過期");
        if (gift(userGift.getString("gift_id")).getString("mode").equals("5")) {
            if (blank(r.get("address")) || blank(r.get("nickname"))) {
                return PetServer.error("Please give the delivery address and the receiver's name", "請填寫收件地址及收件人");
            }
            userGift.put("address", r.get("address")).put("nickname", r.get("nickname"))
                    .put("user_phone", r.get("user_phone"));
        }
        userGift.put("status", 1);
        return PetServer.ok("");
    }

    /** Whether URL-encoded text (as the app sends it) is empty or only spaces. */
    private static boolean blank(String encoded) {
        try {
            return URLDecoder.decode(encoded, "UTF-8").trim().isEmpty();
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return encoded.trim().isEmpty();
        }
    }

    private JSONObject address(Request r) throws JSONException {
        JSONObject userGift = own(r);
        if (userGift == null || !userGift.has("address")) return PetServer.error("No such record", "沒有這紀錄");
        return PetServer.ok(PetServer.json("address", userGift.getString("address"),
                "nickname", userGift.getString("nickname"), "user_phone", userGift.getString("user_phone")));
    }

    /** The shops where a gift can be used (the gift's petshop_ids), as the shop lists show them. */
    private JSONObject giftShops(Request r) throws JSONException {
        JSONObject gift = gift(r.get("gift_id"));
        JSONArray shops = new JSONArray();
        JSONArray ids = gift == null ? null : gift.optJSONArray("petshop_ids");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject shop = server.shops.item(ids.getString(i));
            if (shop != null) shops.put(shop);
        }
        if (shops.length() == 0) return PetServer.error("No shops found", "找不到商店");
        return PetServer.ok(shops);
    }
}
