package com.dravotec.petnfans;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import com.dravotec.loginlibrary.utils.HttpHelper;
import com.dravotec.loginlibrary.utils.UserApi;
import com.dravotec.loginlibrary.utils.UserPreferences;
import com.dravotec.petnfans.activity.ActivityCallbacks;
import com.dravotec.petnfans.activity.AppServerClient;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import petserver.PetServer;

/** Shared by the tests: the stand-in server, waiting for replies, and moving between screens as the system would. */
public class TestSupport {
    private static final Map<Activity, Object[]> starters = new HashMap<>();

    /** The server, started once for the whole run. */
    public static PetServer server() {
        return PetServer.start();
    }

    /** Signs up a new user through the login module's API and keeps it on the device, as the login screens do. */
    public static String signUp(String nickname) throws Exception {
        server();
        final Context app = RuntimeEnvironment.getApplication();
        UserPreferences.saveUserInfo(app, PetServer.json("user_id", "0", "nickname", "", "profile_image", ""));
        new UserApi(app).registerUser(nickname, "3", new HttpHelper.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                UserPreferences.saveUserInfo(app, response.optJSONObject("content"));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
            }
        });
        waitFor(() -> !UserPreferences.getUserId(app).equals("0"));
        return UserPreferences.getUserId(app);
    }

    /** Posts one request through the app's client and returns the reply (or the error message as {"error":...}). */
    public static JSONObject post(String mode, String... keysAndValues) throws Exception {
        server();
        Context app = RuntimeEnvironment.getApplication();
        RequestParams params = new RequestParams();
        params.put("app_id", "2");
        params.put("mode", mode);
        params.put("user_id", UserPreferences.getUserId(app));
        params.put("user_token", UserPreferences.getUserToken(app));
        for (int i = 0; i < keysAndValues.length; i += 2) params.put(keysAndValues[i], keysAndValues[i + 1]);
        return send(params);
    }

    /** Posts the request through the app's client and returns the reply (or the error message as {"error":...}). */
    public static JSONObject send(RequestParams params) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        final JSONObject[] reply = new JSONObject[1];
        new AppServerClient(app, new ActivityCallbacks.ApiResultListener() {
            @Override
            public void onResult(JSONObject response) {
                reply[0] = response;
            }

            @Override
            public void onError(int code, String message) {
                reply[0] = PetServer.json("error", message);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
                reply[0] = PetServer.json("error", String.valueOf(error));
            }
        }).post(params);
        waitFor(() -> reply[0] != null);
        return reply[0];
    }

    /** Fails if the activity started any screen (a permission request is no screen). */
    public static void assertNoScreenStarted(Activity activity) {
        for (ShadowActivity.IntentForResult i; (i = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            assertEquals(null, i.intent.getComponent());
        }
    }

    /** Runs the main looper until the condition holds (network replies arrive on it), or fails after 15 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 750; i++) {
            shadowOf(getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** Creates and shows the activity that `from` started last, as the system would. */
    public static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        waitFor(() -> shadowOf(from).peekNextStartedActivityForResult() != null
                && (shadowOf(from).peekNextStartedActivityForResult().intent.getComponent() != null
                || shadowOf(from).getNextStartedActivityForResult() == null));
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        while (started != null && started.intent.getComponent() == null) { // e.g. a permission request
            started = shadowOf(from).getNextStartedActivityForResult();
        }
        assertNotNull(started);
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        T next = Robolectric.buildActivity(type, started.intent).setup().get();
        starters.put(next, new Object[] {from, started.requestCode});
        return next;
    }

    /** The activity as the system makes it anew from its saved state, e.g. while a gallery app is in front. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T recreate(T activity) {
        Bundle state = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(activity, state);
        T again = (T) Robolectric.buildActivity(activity.getClass(), activity.getIntent()).setup(state).get();
        starters.put(again, starters.remove(activity));
        return again;
    }

    /** Hands the result of a finished activity back to the one that started it. */
    public static void back(Activity finished) {
        assertTrue(finished.isFinishing());
        Object[] starter = starters.remove(finished);
        ShadowActivity result = shadowOf(finished);
        shadowOf((Activity) starter[0]).callOnActivityResult((Integer) starter[1], result.getResultCode(),
                result.getResultIntent());
    }

    public static void click(Activity activity, int id) {
        assertTrue(activity.findViewById(id).performClick());
        shadowOf(getMainLooper()).idle();
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
