// Stand-in for the app's backend: one operation of the replacement server (tests and the start command).
package petserver;

import org.json.JSONObject;

/** One API operation (the request parameter "mode"): returns the reply envelope, built with PetServer.ok / error / invalidUser. */
public interface Mode {
    JSONObject handle(Request request) throws Exception;
}
