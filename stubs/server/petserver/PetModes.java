// Stand-in for the app's backend: pets, their fans and the users' contacts (replacement server for tests and the
// start command).
package petserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Pets are JSON objects with pet_id, user_id, name, description, image, custom_data_json and fans (an object whose
 * keys are the ids of the users who are the pet's fans). Called only under the server's lock.
 */
public class PetModes {
    private final PetServer server;
    private final Map<String, JSONObject> pets = new LinkedHashMap<>();
    private int nextId = 501;

    PetModes(PetServer server) {
        this.server = server;
        server.mode("set_new_pet", this::setNewPet);
        server.mode("get_user_pet_list", this::userPetList);
        server.mode("set_add_fans", this::addFans);
        server.mode("set_contact", r -> {
            JSONObject u = server.users.get(r.get("user_id"));
            if (u == null) return PetServer.invalidUser();
            u.put("contact", new JSONArray(r.get("contact")));
            return PetServer.ok("");
        });
    }

    JSONObject get(String petId) {
        return pets.get(petId);
    }

    /** A pet as list rows carry it, seen by the given user. */
    JSONObject row(JSONObject pet, String viewerId) throws JSONException {
        JSONObject owner = server.users.get(pet.getString("user_id"));
        JSONObject fans = pet.getJSONObject("fans");
        return PetServer.json("pet_id", pet.getString("pet_id"), "user_id", pet.getString("user_id"),
                "name", pet.getString("name"), "nickname", owner == null ? "" : owner.getString("nickname"),
                "image", pet.getString("image"), "description", pet.getString("description"),
                "custom_data_json", pet.getString("custom_data_json"),
                "fans_count", String.valueOf(fans.length()), "is_fans", fans.has(viewerId) ? "1" : "0");
    }

    private JSONObject setNewPet(Request r) throws JSONException {
        JSONObject user = server.users.find(r.get("user_id"), r.get("user_token"));
        if (user == null) return PetServer.invalidUser();
        JSONObject pet;
        if (r.get("pet_id").isEmpty()) {
            pet = PetServer.json("pet_id", String.valueOf(nextId++), "user_id", user.getString("user_id"),
                    "image", "", "fans", new JSONObject());
            pets.put(pet.getString("pet_id"), pet);
        } else {
            pet = pets.get(r.get("pet_id"));
            if (pet == null || !pet.getString("user_id").equals(user.getString("user_id"))) {
                return PetServer.error("No such pet", "沒有這寵物");
            }
        }
        pet.put("name", r.get("name")).put("description", r.get("description"))
                .put("custom_data_json", r.get("custom_data_json"));
        if (r.file("image") != null) pet.put("image", r.file("image"));
        return PetServer.ok(row(pet, user.getString("user_id")));
    }

    private JSONObject userPetList(Request r) throws JSONException {
        String owner = r.get("target_user_id").isEmpty() ? r.get("user_id") : r.get("target_user_id");
        JSONArray list = new JSONArray();
        for (JSONObject pet : pets.values()) {
            if (pet.getString("user_id").equals(owner)) list.put(row(pet, r.get("user_id")));
        }
        return PetServer.ok(list);
    }

    /** Makes the user a fan of the pet (is_fans "1"), not a fan ("0"), or toggles it (no is_fans). */
    private JSONObject addFans(Request r) throws JSONException {
        JSONObject user = server.users.find(r.get("user_id"), r.get("user_token"));
        if (user == null) return PetServer.invalidUser();
        JSONObject pet = pets.get(r.get("pet_id"));
        if (pet == null) return PetServer.error("No such pet", "沒有這寵物");
        JSONObject fans = pet.getJSONObject("fans");
        String id = user.getString("user_id");
        boolean fan = r.get("is_fans").isEmpty() ? !fans.has(id) : r.get("is_fans").equals("1");
        if (fan) fans.put(id, true);
        else fans.remove(id);
        return PetServer.ok(row(pet, id));
    }
}
