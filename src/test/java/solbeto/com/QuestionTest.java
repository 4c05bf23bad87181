/*
 * Robolectric tests that open a reading pass, take the question fragment the reader holds at pager
 * position 1, and drive its controls. The recording test reads the fragment's private
 * MediaRecorder by reflection. It writes known bytes where the shadow recorder says the output
 * goes, then checks what the server kept for the upload. The other tests follow the music, image
 * and video buttons into their list activities and check rows, taps and the screens those taps
 * start.
 */
package solbeto.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaRecorder;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import solbeto.com.book.Huiben2Activity;
import solbeto.com.book.ImageListActivity;
import solbeto.com.book.MusicListActivity;
import solbeto.com.book.VideoListActivity;
import solbeto.com.book.ViewpageFragment;
import solbeto.com.utils.BookPage2View;
import solbeto.com.utils.CachefileYc;
import solbeto.com.utils.PhotoViewActivity;

/** The question pages shown before a page, and the lists they open. */
public class QuestionTest extends AppTestCase {
    /**
     * Must match the second title shown on the question page, because the spoken-question player
     * is looked up by the MD5 of this exact text plus .wav.
     */
    private static final String Q2 = "小熊为什么要过河？听一听，看一看，再说一说。";
    private Huiben2Activity reader;

    /** Pass 1's first question page: q2 of the before-entry of page 101_2. */
    private ViewpageFragment openQuestion() {
        BookPage2View page = openReader(openCover());
        reader = (Huiben2Activity) page.getContext();
        // One forward turn from the first page is what brings the question fragments into the
        // fragment manager, so the search below depends on it.
        forward(page);
        for (Fragment fragment : reader.getSupportFragmentManager().getFragments()) {
            // Each fragment's pager index is read from its "postion" argument, and the one at
            // index 1 is taken as the question page.
            if (fragment.getArguments().getInt("postion") == 1) {
                return (ViewpageFragment) fragment;
            }
        }
        throw new AssertionError("no question page");
    }

    /**
     * Idles briefly after the lookup so the adapter has bound its first rows before callers reach
     * them through item().
     */
    private static RecyclerView list(android.app.Activity activity) {
        RecyclerView list = activity.findViewById(R.id.rcyView);
        idle(10);
        return list;
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, so this throws
     * NullPointerException for an off-screen position.
     */
    private static View item(RecyclerView list, int position, int id) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @Test
    public void questionSpeaksAndRecordsUploadsPlaysAndResetsAnAnswer() throws Exception {
        ViewpageFragment question = openQuestion();
        View view = question.getView();
        assertEquals("说一说", ((android.widget.TextView) view.findViewById(R.id.question_title1)).getText().toString());
        assertEquals(Q2, ((android.widget.TextView) view.findViewById(R.id.question_title2)).getText().toString());
        View listen = view.findViewById(R.id.play_voice);
        assertTrue("the listen button shows whole", listen.getRight() <= ((View) listen.getParent()).getWidth());
        listen.performClick();
        waitFor("the spoken question", () -> findPlayer("http://app-server.example/yuyin/" + CachefileYc.GetMD5Code(Q2) + ".wav") != null);

        // Granted before the press below, and that press is what leaves a recorder in
        // mMediaRecorder for the reflection to read.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        View hold = view.findViewById(R.id.speak_recorder);
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // The field is private, so reflection reads it; the shadow of that recorder then reports
        // the output path the fragment chose.
        Field recorder = ViewpageFragment.class.getDeclaredField("mMediaRecorder");
        recorder.setAccessible(true);
        File answer = new File(shadowOf((MediaRecorder) recorder.get(question)).getOutputPath());
        byte[] voice = "the recorded answer".getBytes("UTF-8");
        assertTrue("the recorder's folder is made", answer.getParentFile().isDirectory());
        // The shadow recorder writes no audio, so the test puts known bytes at the output path
        // itself; the upload is later compared byte for byte with them.
        Files.write(answer.toPath(), voice);
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        // Releasing the press ends the recording, and the condition is exactly one kept recording
        // under key "1".
        waitFor("the answer kept", () -> server.recordings("1").size() == 1);
        JsonObject kept = server.recordings("1").get(0);
        assertEquals("501", kept.get("bookid").getAsString());
        assertEquals("q2", kept.get("pid").getAsString());
        assertEquals("before", kept.get("type").getAsString());
        String url = kept.get("url").getAsString();
        assertTrue(url.startsWith("http://media-cdn.example/"));
        // The stored key is the kept URL with its media host prefix cut off, so the bytes read
        // back must equal the ones written above.
        assertArrayEquals(voice, server.stored(url.substring("http://media-cdn.example".length())));
        assertEquals(View.VISIBLE, view.findViewById(R.id.rest_mp3).getVisibility());

        // A press once an answer exists plays that answer instead of recording: the button's tag
        // becomes "on" and a player opens on the recorded file.
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals("on", hold.getTag());
        player(answer.getPath());

        // Reset asks first, and only the dialog's positive button clears the answer, which hides
        // rest_mp3 again.
        view.findViewById(R.id.rest_mp3).performClick();
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertEquals(View.GONE, view.findViewById(R.id.rest_mp3).getVisibility());
    }

    @Test
    public void audioListPlaysOneClipAtATimeAndShowsItsPicture() {
        View view = openQuestion().getView();
        assertEquals(View.VISIBLE, view.findViewById(R.id.go_music).getVisibility());
        view.findViewById(R.id.go_music).performClick();
        MusicListActivity music = follow(reader, MusicListActivity.class);
        RecyclerView list = list(music);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("河水的声音", ((android.widget.TextView) item(list, 0, R.id.mp3_name)).getText().toString());
        // A tapped clip's button gets tag "auto" and starts its player; tapping the second clip
        // sets the first back to "no", so only one clip is marked at a time.
        item(list, 0, R.id.huiben_mp3).performClick();
        assertEquals("auto", item(list, 0, R.id.huiben_mp3).getTag());
        player("http://media.example/audio/river.mp3");
        item(list, 1, R.id.huiben_mp3).performClick();
        assertEquals("no", item(list, 0, R.id.huiben_mp3).getTag());
        assertEquals("auto", item(list, 1, R.id.huiben_mp3).getTag());
        player("http://media.example/audio/bear_song.mp3");

        // The first tap on a cover only tags that row's name "one"; the second tap opens
        // PhotoViewActivity with the clip's single image URL.
        item(list, 0, R.id.mp3_fengmian).performClick();
        assertEquals("one", item(list, 0, R.id.mp3_name).getTag());
        item(list, 0, R.id.mp3_fengmian).performClick();
        Intent photo = shadowOf(music).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), photo.getComponent().getClassName());
        assertEquals(List.of("http://img.example/audio/river.jpg"), photo.getStringArrayListExtra("IMAGE_URL_LIST_KEY"));
    }

    @Test
    public void imageListGroupsImagesAndTheViewerSwipesFromTheTappedOne() {
        View view = openQuestion().getView();
        view.findViewById(R.id.go_picture).performClick();
        ImageListActivity images = follow(reader, ImageListActivity.class);
        idle(10);
        LinearLayout groups = images.findViewById(R.id.parent_line);
        // Each group adds two children, a title TextView and a container whose first child is that
        // group's list, so two groups give four children and the second list is child 3.
        assertEquals(4, groups.getChildCount());
        assertEquals("第一组", ((android.widget.TextView) groups.getChildAt(0)).getText().toString());
        assertEquals("第二组", ((android.widget.TextView) groups.getChildAt(2)).getText().toString());
        RecyclerView second = (RecyclerView) ((android.view.ViewGroup) groups.getChildAt(3)).getChildAt(0);
        assertEquals(1, second.getAdapter().getItemCount());
        item(second, 0, R.id.huiben_image).performClick();

        PhotoViewActivity viewer = follow(images, PhotoViewActivity.class);
        assertEquals("对岸", text(viewer, R.id.photo_title));
        ViewPager pager = viewer.findViewById(R.id.vp_photo);
        // The viewer pages across all groups: the first group holds indexes 0 and 1, so the second
        // group's only image opens at index 2.
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(0);
        assertEquals("小河", text(viewer, R.id.photo_title));
        click(viewer, R.id.out_btn);
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void videoListPlaysAVideoFullscreen() {
        View view = openQuestion().getView();
        view.findViewById(R.id.go_video).performClick();
        VideoListActivity videos = follow(reader, VideoListActivity.class);
        RecyclerView list = list(videos);
        assertEquals("小熊过河", ((android.widget.TextView) item(list, 0, R.id.video_name)).getText().toString());
        item(list, 0, R.id.huiben_image).performClick();
        idle(10);
        // CURRENT_JZVD is the player's static current instance, so its data source shows which
        // video the tap started.
        assertTrue(cn.jzvd.Jzvd.CURRENT_JZVD != null);
        assertEquals("http://media.example/video/bear_cross.mp4", cn.jzvd.Jzvd.CURRENT_JZVD.jzDataSource.getCurrentUrl().toString());
        videos.onBackPressed();
        assertTrue(!videos.isFinishing());
    }
}
