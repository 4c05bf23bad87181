package solbeto.com.mode;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the screens of the recommended-book chain, so that opening the next recommended book
 * closes the previous reader and end screen.
 */
public class ActiviyClearController {
    /**
     * Static: screens stay here until finishAll, since no single one is ever removed.
     */
    private static final List<Activity> activities = new ArrayList<>();

    public static void addActivity(Activity activity) {
        activities.add(activity);
    }

    public static void finishAll() {
        for (Activity activity : activities) {
            activity.finish();
        }
        // Emptied after finishing, so the next chain starts with no entries.
        activities.clear();
    }
}
