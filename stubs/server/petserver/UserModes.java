// Stand-in for the app's backend: user accounts, sign-up codes and the login modes of the replacement server
// (tests and the start command).
package petserver;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Users are JSON objects holding the reply keys (USER_KEYS) plus phone, email, facebook_id, device_token and mark.
 * Called only under the server's lock.
 */
public class UserModes {
    static final String[] USER_KEYS = {"user_id", "user_token", "nickname", "profile_image", "location", "address",
            "receiver_name", "receiver_phone", "is_regist", "is_facebook", "is_email", "is_phone"};

    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextId = 1001;

    UserModes(PetServer server) {
        server.mode("set_new_user", this::setNewUser);
        server.mode("set_phone_regist", r -> r.get("phone").isEmpty()
                ? PetServer.error("Please enter your phone number", "請輸入手機號碼")
                : issueCode("phone", r.get("phone")));
        server.mode("set_mail_regist", r -> r.get("email").indexOf('@') < 0
                ? PetServer.error("Invalid e-mail address", "電子郵件地址無效")
                : issueCode("email", r.get("email")));
        server.mode("set_verify_user", this::verifyUser);
        server.mode("check_user", this::checkUser);
        server.mode("set_device_token", r -> {
            JSONObject u = users.get(r.get("user_id"));
            if (u != null) u.put("device_token", r.get("device_token"));
            return PetServer.ok("");
        });
    }

    JSONObject get(String id) {
        return users.get(id);
    }

    /** All users, oldest first. */
    Collection<JSONObject> all() {
        return users.values();
    }

    String codeFor(String phoneOrEmail) {
        return codes.get(phoneOrEmail);
    }

    /** The user with that id if the token matches, else null. */
    public JSONObject find(String id, String token) {
        JSONObject u = users.get(id);
        return u != null && u.optString("user_token").equals(token) ? u : null;
    }

    /** The user object as replies carry it. */
    public static JSONObject content(JSONObject user) throws JSONException {
        return new JSONObject(user, USER_KEYS);
    }

    private JSONObject newUser() throws JSONException {
        JSONObject u = new JSONObject();
        for (String key : USER_KEYS) u.put(key, key.startsWith("is_") ? "0" : "");
        for (String key : new String[] {"phone", "email", "facebook_id", "device_token"}) u.put(key, "");
        String id = String.valueOf(nextId++);
        byte[] token = new byte[16];
        random.nextBytes(token);
        StringBuilder hex = new StringBuilder();
        for (byte b : token) hex.append(String.format("%02x", b));
        u.put("user_id", id).put("user_token", hex.toString()).put("mark", "0");
        users.put(id, u);
        return u;
    }

    private JSONObject findBy(String key, String value) {
        for (JSONObject u : users.values()) {
            if (u.optString(key).equals(value)) return u;
        }
        return null;
    }

    private JSONObject setNewUser(Request r) throws JSONException {
        String id = r.get("user_id");
        JSONObject u;
        if (id.isEmpty() || id.equals("0")) {
            u = newUser();
        } else if ((u = find(id, r.get("user_token"))) == null) {
            return PetServer.invalidUser();
        }
        u.put("nickname", r.get("nickname")).put("location", r.get("location")).put("device_token", r.get("device_token"));
        if (r.file("profile_image") != null) u.put("profile_image", r.file("profile_image"));
        return PetServer.ok(content(u));
    }

    private JSONObject issueCode(String field, String phoneOrEmail) {
        String code = String.format("%04d", random.nextInt(10000));
        codes.put(phoneOrEmail, code);
        System.out.println("[server] code for " + phoneOrEmail + ": " + code);
        return PetServer.ok(PetServer.json(field, phoneOrEmail));
    }

    private JSONObject verifyUser(Request r) throws JSONException {
        String identity = r.get("identity");
        String openid = r.get("openid");
        String code = r.get("code");
        JSONObject u;
        if (identity.equals("facebook")) {
            // The Facebook sign-in stand-in hands out tokens "fb-token-<facebook user id>".
            if (code.isEmpty() || !openid.equals("fb-token-" + code)) {
                return PetServer.error("Facebook sign-in failed", "Facebook 登入失敗");
            }
            u = findBy("facebook_id", code);
            if (u == null) u = newUser().put("facebook_id", code);
            u.put("is_facebook", "1").put("is_regist", "1");
        } else if (identity.equals("phone") || identity.equals("email")) {
            if (code.isEmpty() || !code.equals(codes.get(openid))) {
                return PetServer.error("Wrong verification code", "驗證碼錯誤");
            }
            codes.remove(openid);
            u = users.get(r.get("user_id")); // a "new user" account verifying later
            if (u == null) u = findBy(identity, openid);
            if (u == null) u = newUser();
            u.put(identity, openid).put("is_" + identity, "1").put("is_regist", "1");
        } else {
            return PetServer.error("Unknown sign-in identity: " + identity, "未知的登入方式: " + identity);
        }
        u.put("device_token", r.get("device_token"));
        return PetServer.ok(content(u));
    }

    private JSONObject checkUser(Request r) throws JSONException {
        JSONObject u = find(r.get("user_id"), r.get("user_token"));
        if (u == null) return PetServer.invalidUser();
        return PetServer.ok(new JSONObject(u, new String[] {"mark", "is_regist", "is_facebook", "is_email", "is_phone"}));
    }
}
