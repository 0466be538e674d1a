// The host that runs the app under Robolectric for the README's start command:
//   mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dtaps="DDXE0001 (ECD),setup"
// It pairs the simulated accessories, starts MainActivity, prints the screen, then for each entry
// of "taps" taps the view showing that text (or feeds a GPS fix for "gps=<m/s>") and prints again.
package simulator;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bralavex.accessories.MainActivity;
import com.bralavex.accessories.R;
import com.bralavex.accessories.fragments.BaseFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        SimulatedAccessory.pairAll();
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println(settle(activity));
        for (String tap : System.getProperty("taps", "").split(",")) {
            tap = tap.trim();
            if (tap.isEmpty()) {
                continue;
            }
            if (tap.startsWith("gps=")) {
                System.out.println("> gps " + tap.substring(4) + " m/s");
                gps(Float.parseFloat(tap.substring(4)));
            } else {
                System.out.println("> tap " + tap);
                tap(activity, tap);
            }
            System.out.println(settle(activity));
        }
    }

    /** Runs the main looper while real threads work: at least 2 s, until the screen is quiet. */
    public static String settle(Activity activity) throws InterruptedException {
        long start = System.currentTimeMillis();
        long quietSince = start;
        String screen = screen(activity);
        while (System.currentTimeMillis() - start < 8000) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            String now = screen(activity);
            if (!now.equals(screen)) {
                screen = now;
                quietSince = System.currentTimeMillis();
            }
            if (System.currentTimeMillis() - start >= 2000
                    && System.currentTimeMillis() - quietSince >= 1000) {
                break;
            }
        }
        return screen;
    }

    /** The top screen's title and visible texts, then the open dialog's texts, if any. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        Fragment top = ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        if (top instanceof BaseFragment) {
            out.append("== ").append(((BaseFragment) top).getScreenTitle()).append(" ==\n");
        }
        for (View view : texts(activity.getWindow().getDecorView())) {
            out.append("  ").append(label(view)).append('\n');
        }
        Dialog dialog = dialog();
        if (dialog != null) {
            out.append("  -- dialog --\n");
            for (View view : texts(dialog.getWindow().getDecorView())) {
                out.append("  ").append(label(view)).append('\n');
            }
        }
        return out.toString();
    }

    private static Dialog dialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    /**
     * Visible views showing a text, and image buttons with a description, in order; of the
     * fragment container only its last child.
     */
    public static List<View> texts(View root) {
        List<View> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<View> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView ? ((TextView) view).getText().length() > 0
                : view instanceof ImageButton && view.getContentDescription() != null) {
            texts.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            int first = view.getId() == R.id.fragment_container ? group.getChildCount() - 1 : 0;
            for (int i = Math.max(first, 0); i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Taps the view showing the text: the dialog first, then the screen; exact match first. */
    public static boolean tap(Activity activity, String text) {
        List<View> candidates = new ArrayList<>();
        Dialog dialog = dialog();
        if (dialog != null) {
            candidates.addAll(texts(dialog.getWindow().getDecorView()));
        }
        candidates.addAll(texts(activity.getWindow().getDecorView()));
        View found = null;
        for (int pass = 0; pass < 2 && found == null; pass++) {
            for (View view : candidates) {
                String shown = shown(view);
                if (pass == 0 ? shown.equals(text) : shown.contains(text)) {
                    if (click(view)) {
                        return true;
                    }
                    found = found == null ? view : found;
                }
            }
        }
        System.out.println(found == null ? "! not found: " + text : "! nothing to click: " + text);
        return false;
    }

    /** The text a view shows, or an image button's description. */
    public static String shown(View view) {
        return view instanceof TextView ? ((TextView) view).getText().toString() : view.getContentDescription().toString();
    }

    private static String label(View view) {
        return view instanceof TextView ? shown(view) : "[" + shown(view) + "]";
    }

    /** Clicks the first ancestor (or the view) with click listeners, or the list row it is in. */
    private static boolean click(View view) {
        while (view != null) {
            if (view.hasOnClickListeners()) {
                return view.performClick();
            }
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                return list.performItemClick(view, position, list.getItemIdAtPosition(position));
            }
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return false;
    }

    public static void gps(float metresPerSecond) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(45.0);
        location.setLongitude(-93.0);
        location.setAccuracy(5);
        location.setSpeed(metresPerSecond);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(location);
    }
}
