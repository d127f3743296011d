import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.server.auditor.ssh.client.navigation.DrawerStart;

/**
 * The program's start: the launcher activity that the manifest names, then each activity that the
 * one showing starts, printing which activity shows and its visible texts. The host first does what
 * a device does and Robolectric does not (see {@link DrawerStart#host()}).
 */
@RunWith(RobolectricTestRunner.class)
public class ProgramStart {

    @Test
    public void start() {
        DrawerStart.host();
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
        assertFalse("the manifest names no launcher activity", launchers.isEmpty());
        // When several activities qualify, the first match is used.
        Intent intent = new Intent(main).setClassName(app, launchers.get(0).activityInfo.name);
        List<Activity> shown = new ArrayList<>();
        // The start screens wait for timers of a few seconds (the feature flags' and remote config's
        // timeouts) before they hand on, so the clock is moved on a second at a time.
        for (int step = 0; intent != null && step < 10; step++) {
            Activity showing = launch(intent);
            shown.add(showing);
            intent = null;
            // Gives each activity up to ten simulated seconds. It stops early once it starts
            // another activity or finishes.
            for (int second = 0; second < 10 && intent == null && !showing.isFinishing(); second++) {
                // idleFor advances the looper clock and runs the tasks that fall due.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                intent = shadowOf(app).getNextStartedActivity();
            }
            // An activity that finished early may still have started its successor.
            if (intent == null) {
                intent = shadowOf(app).getNextStartedActivity();
            }
        }
        // An activity that closes itself (the PIN screen with no lock stored) uncovers the one below it.
        shown.removeIf(Activity::isFinishing);
        assertFalse("every activity finished", shown.isEmpty());
        // The last activity that has not finished is the one on top.
        System.out.println("Shows: " + shown.get(shown.size() - 1).getClass().getName());
    }

    private static Activity launch(Intent intent) {
        String name = intent.getComponent().getClassName();
        Class<? extends Activity> type = null;
        try {
            type = Class.forName(name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            // fail throws, so type is never null below.
            fail(name + " is not in the build yet (see left-out.txt)");
        }
        // setup() takes the activity through create, start and resume to visible. The idle then
        // runs the tasks those posted before the texts are read.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        System.out.println("Showing: " + name + " " + texts);
        return activity;
    }

    private static void collectTexts(View view, List<String> texts) {
        // isShown also checks the ancestors, so a hidden subtree is skipped whole.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
