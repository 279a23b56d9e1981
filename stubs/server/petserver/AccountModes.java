// Stand-in for the app's backend: invitation codes, the user's share-location behaviour and settings (replacement
// server for tests and the start command).
package petserver;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * Each user gets a 10-character invitation code the first time it is asked for (kept on the user as
 * invitiation_code) and may enter one other user's code once (enter_invitiation). The share-location choice is kept
 * on the user as gps_permission. The share texts come from data.json "invitation" ({code} is replaced). Called only
 * under the server's lock.
 */
public class AccountModes {
    private static final String LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private final PetServer server;
    private final Map<String, String> codeOwners = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    AccountModes(PetServer server) {
        this.server = server;
        server.mode("get_invitiation_code", this::invitationCode);
        server.mode("set_invitiation_code", this::enterInvitationCode);
        server.mode("get_user_by_invitiation", this::userByInvitation);
        server.mode("check_apps_setting", r -> {
            JSONObject user = server.users.find(r.get("user_id"), r.get("user_token"));
            if (user == null) return PetServer.invalidUser();
            return PetServer.ok(PetServer.json("isUserShareLocation", user.optString("gps_permission", "0")));
        });
        server.mode("set_user_behavior", r -> {
            JSONObject user = server.users.find(r.get("user_id"), r.get("user_token"));
            if (user == null) return PetServer.invalidUser();
            user.put("gps_permission", r.get("gps_permission"));
            return PetServer.ok("");
        });
    }

    /** The user's code, made on first use. */
    private String codeOf(JSONObject user) throws JSONException {
        String code = user.optString("invitiation_code");
        if (code.isEmpty()) {
            do {
                StringBuilder b = new StringBuilder();
                for (int i = 0; i < 10; i++) b.append(LETTERS.charAt(random.nextInt(LETTERS.length())));
                code = b.toString();
            } while (codeOwners.containsKey(code));
            user.put("invitiation_code", code);
            codeOwners.put(code, user.getString("user_id"));
        }
        return code;
    }

    private JSONObject invitationCode(Request r) throws JSONException {
        JSONObject user = server.users.find(r.get("user_id"), r.get("user_token"));
        if (user == null) return PetServer.invalidUser();
        String code = codeOf(user);
        JSONObject share = server.data().getJSONObject("invitation");
        return PetServer.ok(PetServer.json("invitiation_code", code,
                "enter_invitiation", user.optString("enter_invitiation"),
                "zh_sharelink", share.getString("zh_sharelink").replace("{code}", code),
                "en_sharelink", share.getString("en_sharelink").replace("{code}", code)));
    }

    private JSONObject enterInvitationCode(Request r) throws JSONException {
        JSONObject user = server.users.find(r.get("user_id"), r.get("user_token"));
        if (user == null) return PetServer.invalidUser();
        String code = r.get("invitiation_code").trim().toUpperCase();
        String inviter = codeOwners.get(code);
        if (!user.optString("enter_invitiation").isEmpty()) {
            return PetServer.error("You have already entered an invitation code", "你已輸入過邀請碼");
        }
        if (inviter == null || inviter.equals(user.getString("user_id"))) {
            return PetServer.error("This invitation code is not valid", "此邀請碼無效");
        }
        user.put("enter_invitiation", code);
        return PetServer.ok("");
    }

    private JSONObject userByInvitation(Request r) throws JSONException {
        String inviter = codeOwners.get(r.get("invitiation_code").trim().toUpperCase());
        JSONObject user = inviter == null ? null : server.users.get(inviter);
        if (user == null) return PetServer.error("No user has this code", "沒有用戶使用此邀請碼");
        return PetServer.ok(PetServer.json("user_id", user.getString("user_id"), "nickname", user.getString("nickname"),
                "profile_image", user.getString("profile_image")));
    }
}
