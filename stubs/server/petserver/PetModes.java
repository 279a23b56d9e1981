// Stand-in for the app's backend: pets, their fans, star search and ranking, and the users' contacts (replacement
// server for tests and the start command).
package petserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Pets are JSON objects with pet_id, user_id, name, description, image, custom_data_json and fans (an object whose
 * keys are the ids of the users who are the pet's fans). Called only under the server's lock.
 */
public class PetModes {
    static final int TOP = 50;

    private final PetServer server;
    private final Map<String, JSONObject> pets = new LinkedHashMap<>();
    private int nextId = 501;

    PetModes(PetServer server) {
        this.server = server;
        server.mode("set_new_pet", this::setNewPet);
        server.mode("get_user_pet_list", this::userPetList);
        server.mode("set_add_fans", this::addFans);
        server.mode("get_pet_detail", this::petDetail);
        server.mode("set_del_pet", this::deletePet);
        server.mode("get_pet_searching", this::search);
        server.mode("get_top_fans", this::topFans);
        server.mode("get_fans_list", this::fansList);
        server.mode("get_fans_list_2", this::starsOf);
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

    /** The user's pets, oldest first. */
    List<JSONObject> of(String userId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject pet : pets.values()) {
            if (pet.optString("user_id").equals(userId)) list.add(pet);
        }
        return list;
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

    /** The pet as a one-row list, with its full-size image. */
    private JSONObject petDetail(Request r) throws JSONException {
        JSONObject pet = pets.get(r.get("pet_id"));
        if (pet == null) return PetServer.error("No such pet", "沒有這寵物");
        return PetServer.ok(new JSONArray().put(ProfileModes.withShareWords(row(pet, r.get("user_id")).put("full_image", pet.getString("image")))));
    }

    /** Deletes one of the user's own pets. */
    private JSONObject deletePet(Request r) throws JSONException {
        JSONObject user = server.users.find(r.get("user_id"), r.get("user_token"));
        if (user == null) return PetServer.invalidUser();
        JSONObject pet = pets.get(r.get("pet_id"));
        if (pet == null || !pet.getString("user_id").equals(user.getString("user_id"))) {
            return PetServer.error("No such pet", "沒有這寵物");
        }
        pets.remove(r.get("pet_id"));
        return PetServer.ok("");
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
        if (fan && !fans.has(id)) {
            server.notifications.add(pet.getString("user_id"), "6", user, "", "became a fan of " + PetServer.bold(pet.getString("name")));
        }
        if (fan) fans.put(id, true);
        else fans.remove(id);
        return PetServer.ok(row(pet, id));
    }

    /**
     * Star search. Optional filters: gender "0" boy / "1" girl, pet_type "0" dog / "1" cat, breed (a breed index),
     * petname (URL-encoded, a case-insensitive part of the name), against the pet's custom_data_json (Sex, Type, Breed).
     */
    private JSONObject search(Request r) throws JSONException {
        String viewer = r.get("user_id");
        if (server.users.get(viewer) == null) return PetServer.invalidUser();
        String name = PetServer.decode(r.get("petname")).toLowerCase(Locale.ROOT);
        JSONArray rows = new JSONArray();
        for (JSONObject pet : pets.values()) {
            JSONObject custom;
            try {
                custom = new JSONObject(pet.getString("custom_data_json"));
            } catch (JSONException e) {
                custom = new JSONObject();
            }
            if (is(r.get("gender"), custom.optString("Sex"), "boy", "girl") && is(r.get("pet_type"), custom.optString("Type"), "dog", "cat")
                    && (r.get("breed").isEmpty() || PetServer.decode(custom.optString("Breed")).equals(PetServer.decode(r.get("breed"))))
                    && PetServer.decode(pet.getString("name")).toLowerCase(Locale.ROOT).contains(name)) {
                rows.put(row(pet, viewer));
            }
        }
        return PetServer.list(rows);
    }

    /** Whether a pet's value (a word, or its index as the edit screen also reads it) matches a filter "0"/"1" ("" = any). */
    private static boolean is(String filter, String value, String word0, String word1) {
        String v = value.trim();
        return filter.isEmpty() || filter.equals("0") && (v.equals(word0) || v.equals("0")) || filter.equals("1") && (v.equals(word1) || v.equals("1"));
    }

    /** The pets with the most fans, 50 at most (ties: the older pet first). */
    private JSONObject topFans(Request r) throws JSONException {
        if (server.users.get(r.get("user_id")) == null) return PetServer.invalidUser();
        List<JSONObject> list = new ArrayList<>(pets.values());
        list.sort((a, b) -> b.optJSONObject("fans").length() - a.optJSONObject("fans").length());
        JSONArray rows = new JSONArray();
        for (JSONObject pet : list.subList(0, Math.min(TOP, list.size()))) rows.put(row(pet, r.get("user_id")));
        return PetServer.list(rows);
    }

    /** The fans of pet_id, as user rows. */
    private JSONObject fansList(Request r) throws JSONException {
        if (server.users.get(r.get("user_id")) == null) return PetServer.invalidUser();
        JSONObject pet = pets.get(r.get("pet_id"));
        if (pet == null) return PetServer.error("No such pet", "沒有這寵物");
        JSONArray rows = new JSONArray();
        for (Iterator<String> it = pet.getJSONObject("fans").keys(); it.hasNext(); ) {
            JSONObject fan = server.users.get(it.next());
            if (fan != null) rows.put(server.friends.row(fan, r.get("user_id"), "get_fans_list"));
        }
        return PetServer.list(rows);
    }

    /** The pets target_user_id is a fan of (the grid list sends only user_id = the target), seen by user_id. */
    private JSONObject starsOf(Request r) throws JSONException {
        String target = r.get("target_user_id").isEmpty() ? r.get("user_id") : r.get("target_user_id");
        if (server.users.get(r.get("user_id")) == null) return PetServer.invalidUser();
        JSONArray rows = new JSONArray();
        for (JSONObject pet : pets.values()) {
            if (pet.getJSONObject("fans").has(target)) rows.put(row(pet, r.get("user_id")));
        }
        return PetServer.list(rows);
    }
}
