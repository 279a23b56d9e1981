package com.dravotec.petnfans;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import petserver.PetServer;

/** Shared by the tests: the stand-in server, waiting for replies, and moving between screens as the system would. */
public class TestSupport {
    private static final Map<Activity, Object[]> starters = new HashMap<>();

    /** The server, started once for the whole run. */
    public static PetServer server() {
        return PetServer.start();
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
        waitFor(() -> shadowOf(from).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        T next = Robolectric.buildActivity(type, started.intent).setup().get();
        starters.put(next, new Object[] {from, started.requestCode});
        return next;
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
