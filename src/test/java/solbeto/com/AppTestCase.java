/*
 * Base for the app's Robolectric tests. Each test starts from a reset test server and cleared
 * static state. It launches screens through ActivityController and follows the intents each screen
 * records. The main looper runs on simulated time while worker threads run in real time. Helpers
 * find views, media players, dialogs and toasts, and openCover and openReader walk the cover,
 * cache and reader screens in the app's order. Every launched screen is closed after the test,
 * newest first.
 */
package solbeto.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import solbeto.com.book.FirstBookActivity;
import solbeto.com.book.Huiben2Activity;
import solbeto.com.book.LoadCachActivity;
import solbeto.com.utils.BookPage2View;
import solbeto.com.utils.StringUtil;
import standin.StandInServer;

/**
 * Runs the app under Robolectric against the stand-in server, starting screens the way the
 * screen before them starts them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    /**
     * One shared server instance, reset before each test so no routes or refusals carry over.
     */
    protected StandInServer server;
    /**
     * Every screen launch opened, in launch order; launch and closeScreens walk it to destroy
     * screens.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    /** Every MediaPlayer the app made, in order. */
    protected final List<MediaPlayer> players = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void startServer() {
        server = StandInServer.shared();
        server.reset();
        // The device plays every sound it is given, for one second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Records each player as it is created, so tests can find the one set up for a given
        // source.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Static state a fresh process starts with.
        FirstBookActivity.next_chose = 1;
        StringUtil.isfirst = true;
        try {
            // FileProvider keeps a static cache of path roots per authority. Clearing it makes
            // this test's application resolve them again.
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    @After
    public void closeScreens() {
        // Newest first, as the back stack unwinds.
        Collections.reverse(controllers);
        for (ActivityController<?> controller : controllers) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already destroyed
            }
        }
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        // The system destroys the screens that finished before it shows the next one.
        for (ActivityController<?> open : controllers) {
            // Skipping screens already destroyed avoids destroying them a second time.
            if (open.get().isFinishing() && !open.get().isDestroyed()) {
                open.pause().stop().destroy();
            }
        }
        // setup takes the screen through create, start and resume until it is visible.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    /** Opens the screen that `from` started last, with the intent it started it with. */
    protected <T extends Activity> T follow(Activity from, Class<T> type) {
        // getNextStartedActivity takes the intent off Robolectric's record, so each start can be
        // followed once.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started from " + from.getClass().getSimpleName(), next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return launch(type, next);
    }

    /** Runs the main thread, with time passing, until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // Up to 3000 rounds of 25 ms simulated time plus a 5 ms real sleep, about 75 s on the
        // looper clock. The sleep lets worker threads, such as HTTP requests, finish and post
        // back.
        for (int i = 0; i < 3000; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    protected static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** The display drawing frames for about the given time, as it does while a view animates. */
    protected static void frames(Activity activity, int millis) {
        View root = activity.getWindow().getDecorView();
        // The decor view must already have a size, since a zero-sized bitmap can't be created.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // One draw per 16 ms step: 600 ms gives 38 draws, at 0, 16, ... 592.
        for (int time = 0; time < millis; time += 16) {
            idle(16);
            root.draw(canvas);
        }
    }

    /** The player the app gave this source last. */
    protected MediaPlayer player(String source) {
        MediaPlayer player = findPlayer(source);
        assertNotNull("nothing plays " + source, player);
        return player;
    }

    /** The player the app gave this source last, or null. */
    protected MediaPlayer findPlayer(String source) {
        synchronized (players) {
            // Searched from the newest, so a player that replaced an earlier one for the same
            // source wins. The lock is needed because iterating a synchronized list isn't itself
            // synchronized.
            for (int i = players.size() - 1; i >= 0; i--) {
                DataSource set = shadowOf(players.get(i)).getDataSource();
                if (set != null && set.equals(DataSource.toDataSource(source))) {
                    return players.get(i);
                }
            }
        }
        return null;
    }

    /** A finger dragged across a view, from one point to another in the view's coordinates. */
    protected static void drag(Activity activity, View view, float fromX, float fromY, float toX, float toY) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Down at the start, one move at the midpoint, up at the end. The points are shifted by
        // the view's window location because the activity dispatches in window coordinates.
        float[][] points = {{fromX, fromY}, {(fromX + toX) / 2, (fromY + toY) / 2}, {toX, toY}};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, actions[i], at[0] + points[i][0], at[1] + points[i][1], 0));
        }
        // Lets any animation the drag started play on.
        frames(activity, 600);
    }

    /** Taps the view in the tree that shows this text. */
    protected static void clickText(View root, String text) {
        View view = find(root, text);
        assertNotNull("nothing shows " + text, view);
        view.performClick();
    }

    /**
     * Searches depth-first in child order and returns the first TextView, buttons included, whose
     * text matches exactly.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static String message(Dialog dialog) {
        // Only for AlertDialogs; any other dialog type fails the cast.
        return shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected FirstBookActivity openCover() {
        return openCover("501");
    }

    /** The cover of a plan as the reading choice opens it; its pages are cached first. */
    protected FirstBookActivity openCover(String plan) {
        loggedIn(RuntimeEnvironment.getApplication());
        FirstBookActivity cover = launch(FirstBookActivity.class, new Intent().putExtra("id", plan));
        // The cover starts the cache screen for a result, so the wait checks the for-result
        // record.
        waitFor("the cache screen", () -> shadowOf(cover).peekNextStartedActivityForResult() != null);
        LoadCachActivity cache = follow(cover, LoadCachActivity.class);
        waitFor("the pages cached", cache::isFinishing);
        // The cache screen must finish with code 1, and that same result is handed back to the
        // cover by hand.
        assertEquals(1, shadowOf(cache).getResultCode());
        shadowOf(cover).receiveResult(new Intent(cover, LoadCachActivity.class), 1, null);
        // mData is static on FirstBookActivity, and a bitmap on its first page marks the cover
        // ready.
        waitFor("the first page drawn", () -> FirstBookActivity.mData.get(0).getImgbit() != null);
        return cover;
    }

    protected BookPage2View openReader(FirstBookActivity cover) {
        // Needs a cover from openCover, whose start_book button starts the reader.
        click(cover, R.id.start_book);
        Huiben2Activity reader = follow(cover, Huiben2Activity.class);
        BookPage2View page = reader.findViewById(R.id.view_book_page);
        waitFor("the reader", () -> page.start);
        return page;
    }

    protected static void forward(BookPage2View page) {
        // Drags from 2 px inside the bottom-right corner to a fifth of the width near the bottom.
        // On a 1000x1600 page that is from (998, 1598) to (200, 1590).
        int w = page.getWidth(), h = page.getHeight();
        drag((android.app.Activity) page.getContext(), page, w - 2, h - 2, w / 5f, h - 10);
    }

    /** Asks the server directly: a form POST, or a GET without a form. */
    protected static byte[] ask(String url, String form) {
        // Without a form the connection stays a GET; setting doOutput makes HttpURLConnection send
        // a POST. An error status throws from getInputStream and surfaces as a RuntimeException.
        try {
            java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            if (form != null) {
                conn.setDoOutput(true);
                conn.getOutputStream().write(form.getBytes("UTF-8"));
            }
            return conn.getInputStream().readAllBytes();
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** What a login leaves in the preferences. */
    protected static void loggedIn(Context context) {
        // commit writes synchronously, so a screen launched right after reads these values.
        context.getSharedPreferences("info", Context.MODE_PRIVATE).edit()
                .putString("uid", "1").putString("username", "xiaoming")
                .putString("mobile", "13800000001").putString("if_login", "logind").commit();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

}
