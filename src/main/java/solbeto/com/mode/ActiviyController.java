package solbeto.com.mode;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the open BaseActivity screens, oldest first, so that a flow can close them together. The
 * home screen never registers, so closing them all returns to it.
 */
public class ActiviyController {
    /**
     * Static and ordered by registration, newest last.
     */
    private static final List<Activity> activities = new ArrayList<>();

    public static void addActivity(Activity activity) {
        activities.add(activity);
    }

    public static void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    public static void finishAll() {
        for (Activity activity : activities) {
            activity.finish();
        }
        // Emptied only after every screen was told to finish.
        activities.clear();
    }

    /**
     * Closes the num newest open screens, for example the end screen and the reader, back to the
     * book's cover. Screens that are closing already don't count.
     */
    public static void finish_num(int num) {
        // Stops early when fewer open screens remain than num; num of 0 or less closes nothing.
        while (num > 0 && !activities.isEmpty()) {
            // Taken out even when it is closing already, so such entries are dropped without
            // counting.
            Activity activity = activities.remove(activities.size() - 1);
            if (!activity.isFinishing()) {
                activity.finish();
                num--;
            }
        }
    }
}
