/*
 * Robolectric tests of reading a book from its first page to the end screen. Each reader starts a
 * cache activity for a result. The tests follow that activity, wait for it to finish and hand its
 * result back with receiveResult, then pageOf waits on the page view's start flag. Pages turn
 * through forward and drag, and progress is read from the new_page_num text or the view's nowP
 * index. Failure cases make server.refuse or blank break one request or image and check that the
 * screens still close or carry on.
 */
package solbeto.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import solbeto.com.book.ChoseReadActivity;
import solbeto.com.book.EndBookActivity;
import solbeto.com.book.FirstBookActivity;
import solbeto.com.book.HuibenActivity;
import solbeto.com.book.HuibenTuijanActivity;
import solbeto.com.book.LoadCachActivity;
import solbeto.com.book.LoadCachTuijianActivity;
import solbeto.com.utils.BookPage2View;
import solbeto.com.utils.CachefileYc;

/** Books read straight through, and the end screen. */
public class ReaderTest extends AppTestCase {

    /**
     * Every caller turns pages or reads nowP only after this wait on the view's public start
     * field.
     */
    private BookPage2View pageOf(android.app.Activity reader) {
        BookPage2View page = reader.findViewById(R.id.view_book_page);
        waitFor("the reader", () -> page.start);
        return page;
    }

    /** Full reading of plan 501, as the reading choice opens it; its pages are cached first. */
    private HuibenActivity openFullReading() {
        // The reader starts LoadCachActivity for a result and shows its pages only after receiving
        // that result.
        HuibenActivity reader = launch(HuibenActivity.class, new Intent().putExtra("id", "501"));
        waitFor("the cache screen", () -> shadowOf(reader).peekNextStartedActivityForResult() != null);
        LoadCachActivity cache = follow(reader, LoadCachActivity.class);
        waitFor("the pages cached", cache::isFinishing);
        // Robolectric does not route the result back by itself, so it is delivered by hand with
        // result code 1, the code the cache screen finishes with in
        // cachingPassesOverAPageWithoutAnImage.
        shadowOf(reader).receiveResult(new Intent(reader, LoadCachActivity.class), 1, null);
        return reader;
    }

    @Test
    public void fullReadingOfAPlanBookTurnsItsPagesAndEndsWithItsRecommendations() {
        HuibenActivity reader = openFullReading();
        BookPage2View page = pageOf(reader);
        // mData is a static list on HuibenActivity and here holds the four pages of plan 501.
        assertEquals(4, HuibenActivity.mData.size());
        click(reader, R.id.play_btn);
        player("http://media.example/mp3/101_1.mp3");
        // After turn i the shown number is i + 1, so the loop ends on page 4.
        for (int i = 1; i < 4; i++) {
            forward(page);
            assertEquals(String.valueOf(i + 1), text(reader, R.id.new_page_num));
        }
        // A drag from ten pixels in at the bottom left to 80% of the width turns back one page,
        // from 4 to 3.
        drag(reader, page, 10, page.getHeight() - 2, page.getWidth() * 0.8f, page.getHeight() - 2);
        assertEquals("3", text(reader, R.id.new_page_num));
        forward(page);
        forward(page);
        // Two turns from page 3 pass the last page, and the end screen receives "wanzheng" as its
        // "from" extra.
        EndBookActivity end = follow(reader, EndBookActivity.class);
        assertEquals("wanzheng", end.getIntent().getStringExtra("from"));
        RecyclerView recommended = end.findViewById(R.id.rcyView);
        assertEquals(3, recommended.getAdapter().getItemCount());
    }

    @Test
    public void recommendedBookIsRecordedInHistoryCachedAndTurned() {
        // A logged-in user is needed so the reading is written to history; the history list asked
        // for uid 1 must then hold id 102 and its title.
        loggedIn(RuntimeEnvironment.getApplication());
        HuibenTuijanActivity reader = launch(HuibenTuijanActivity.class, new Intent().putExtra("id", "102")
                .putExtra("fengmian", "http://img.example/cover/102.jpg").putExtra("book_title", "月亮船"));
        waitFor("the cache screen", () -> shadowOf(reader).peekNextStartedActivityForResult() != null);
        LoadCachTuijianActivity cache = follow(reader, LoadCachTuijianActivity.class);
        waitFor("the pages cached", cache::isFinishing);
        // Cached page files are named by the MD5 of the page id plus "tuijian" and appended to the
        // cache directory path with no separator; page 3 of book 102 hashes "102_3tuijian".
        assertTrue(new java.io.File(reader.getExternalCacheDir() + CachefileYc.GetMD5Code("102_3tuijian") + ".jpg").exists());
        shadowOf(reader).receiveResult(new Intent(reader, LoadCachTuijianActivity.class), 1, null);
        BookPage2View page = pageOf(reader);
        // Book 102 has three pages: two turns reach number 3 and the third turn starts
        // EndBookActivity.
        forward(page);
        forward(page);
        assertEquals("3", text(reader, R.id.new_page_num));
        forward(page);
        assertEquals(EndBookActivity.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
        String history = new String(ask("http://app-server.example/api/history/list", "uid=1&page=1&limit=10"), java.nio.charset.StandardCharsets.UTF_8);
        assertTrue(history, history.contains("\"id\":\"102\"") && history.contains("月亮船"));
    }

    @Test
    public void cachingPassesOverAPageWithoutAnImage() {
        // server.blank takes one page's image away, yet both cache screens must still finish with
        // result code 1.
        server.blank("101_3");
        LoadCachActivity cache = launch(LoadCachActivity.class, new Intent().putExtra("id", "501"));
        waitFor("the pages cached", cache::isFinishing);
        assertEquals(1, shadowOf(cache).getResultCode());
        server.blank("102_2");
        HuibenTuijanActivity reader = launch(HuibenTuijanActivity.class, new Intent().putExtra("id", "102"));
        waitFor("the cache screen", () -> shadowOf(reader).peekNextStartedActivityForResult() != null);
        LoadCachTuijianActivity tuijian = follow(reader, LoadCachTuijianActivity.class);
        waitFor("the recommended pages cached", tuijian::isFinishing);
        assertEquals(1, shadowOf(tuijian).getResultCode());
    }

    @Test
    public void pageImageThatCannotBeHadIsCachedPastAndTurnsEmpty() {
        // The second page's image is refused, yet caching completes and two turns still reach
        // number 3.
        server.refuse("/page/101_2.jpg");
        HuibenActivity reader = openFullReading();
        BookPage2View page = pageOf(reader);
        forward(page);
        forward(page);
        assertEquals("3", text(reader, R.id.new_page_num));
    }

    @Test
    public void failedBookRequestsEndTheWaitOfTheReaderAndOfTheCacheScreen() {
        // First run: the detail request fails, the loading dialog closes, a message dialog
        // replaces it and out_btn leaves.
        server.refuse("/api/huiben/getdetail");
        HuibenActivity failed = launch(HuibenActivity.class, new Intent().putExtra("id", "501"));
        android.app.Dialog loading = dialog();
        waitFor("the loading closed", () -> !loading.isShowing());
        assertEquals("书本获取失败", message(dialog()));
        click(failed, R.id.out_btn);
        // reset drops the first refusal, so the second run breaks only the no-uid variant of the
        // request.
        server.reset();
        server.refuse("/api/huiben/getdetail_nouid");
        HuibenActivity reader = launch(HuibenActivity.class, new Intent().putExtra("id", "501"));
        waitFor("the cache screen", () -> shadowOf(reader).peekNextStartedActivityForResult() != null);
        LoadCachActivity cache = follow(reader, LoadCachActivity.class);
        waitFor("the cache screen closed", cache::isFinishing);
        // The result code is whatever the cache screen set, not a fixed 1, so the page view must
        // appear after a partly failed load as well.
        shadowOf(reader).receiveResult(new Intent(reader, LoadCachActivity.class), shadowOf(cache).getResultCode(), null);
        pageOf(reader);
    }

    @Test
    public void recommendedBookOfOnePageOpensAndEnds() {
        // A one-page book, which the stand-in's data lacks, for this test only (reset drops it).
        server.book("114", 1);
        HuibenTuijanActivity reader = launch(HuibenTuijanActivity.class, new Intent().putExtra("id", "114"));
        waitFor("the cache screen", () -> shadowOf(reader).peekNextStartedActivityForResult() != null);
        waitFor("the page cached", follow(reader, LoadCachTuijianActivity.class)::isFinishing);
        shadowOf(reader).receiveResult(new Intent(reader, LoadCachTuijianActivity.class), 1, null);
        forward(pageOf(reader));
        assertEquals(EndBookActivity.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void recommendedBookThatCannotBeHadCloses() {
        server.refuse("/api/huiben/get_book_detail");
        ActivityController<HuibenTuijanActivity> reader = Robolectric.buildActivity(HuibenTuijanActivity.class,
                new Intent().putExtra("id", "102")).setup();
        waitFor("the request", () -> server.hits("/api/huiben/get_book_detail") == 1);
        // The test passes if tearing the screen down after its failed request throws nothing.
        reader.pause().stop().destroy();
    }

    @Test
    public void pagesTurnFromTheRightCornersAndEdgeAndBackFromTheLeftHalfOnlyPastAQuarterWidth() {
        HuibenActivity reader = openFullReading();
        BookPage2View page = pageOf(reader);
        // Each drag below is checked against nowP, the zero-based index of the current page.
        int w = page.getWidth(), h = page.getHeight();
        // A drag from the bottom left would turn back, but there is no page before index 0.
        drag(reader, page, 5, h - 2, w - 5, h - 2);
        assertEquals("no page before the first", 0, page.nowP);
        // A start at 60% of the width and half the height is neither a right corner nor the right
        // edge.
        drag(reader, page, w * 0.6f, h / 2f, 5, h / 2f);
        assertEquals("the middle turns nothing", 0, page.nowP);
        // The bottom-right drag moves only a fifth of the width, short of a quarter; with w = 1000
        // it moves 200 px, under 250, so the page folds back.
        drag(reader, page, w - 2, h - 2, w - 2 - w / 5f, h - 10);
        assertEquals("short of a quarter width folds back", 0, page.nowP);
        drag(reader, page, w - 2, 2, w / 5f, 10);
        assertEquals("top right corner", 1, page.nowP);
        drag(reader, page, w - 2, h / 2f, w / 5f, h / 2f);
        assertEquals("right edge", 2, page.nowP);
        // The start at a third of the width lies in the left half, but the page is lifted at a
        // fifth of the width, inside the left quarter, so nowP stays 2.
        drag(reader, page, w / 3f, h / 2f, w / 5f, h / 2f);
        assertEquals("lifted within the left quarter", 2, page.nowP);
        drag(reader, page, 5, 5, w - 5, 5);
        assertEquals("left half", 1, page.nowP);
        assertEquals("2", text(reader, R.id.new_page_num));
    }

    @Test
    public void aTapInTheMiddleTurnsNothingAndAPageWhoseImageFailsTurnsEmpty() throws Exception {
        HuibenActivity reader = openFullReading();
        BookPage2View page = pageOf(reader);
        // A DOWN and UP pair at 55% of the width and mid-height is a tap in the middle, so the
        // following forward turn lands on index 1.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            page.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, page.getWidth() * 0.55f, page.getHeight() / 2f, 0));
        }
        forward(page);
        assertEquals("one page on", 1, page.nowP);
        var third = HuibenActivity.mData.get(2);
        // The third page's cached file is deleted and its image path refused, so turning onto it
        // cannot get the image; the numbers must still read 3 and then 4.
        assertTrue(new java.io.File(reader.getExternalCacheDir() + CachefileYc.GetMD5Code(third.getId()) + ".jpg").delete());
        server.refuse(new java.net.URL(third.getImg()).getPath());
        forward(page);
        assertEquals("3", text(reader, R.id.new_page_num));
        forward(page);
        assertEquals("4", text(reader, R.id.new_page_num));
    }

    @Test
    public void endScreenOfTheThirdPassSpeaksTheSuggestionAndLeads() {
        FirstBookActivity cover = openCover();
        // The cover's "three" button chooses the third pass, whose end screen shows
        // show_end_caihong and the suggestion text.
        click(cover, R.id.three);
        BookPage2View page = openReader(cover);
        for (int i = 0; i < 5; i++) {
            forward(page);
        }
        EndBookActivity end = follow((android.app.Activity) page.getContext(), EndBookActivity.class);
        assertEquals(View.VISIBLE, end.findViewById(R.id.show_end_caihong).getVisibility());
        String suggest = "建议家长和孩子一起读三遍，每一遍都停下来聊一聊。";
        assertEquals(suggest, text(end, R.id.suggest));
        click(end, R.id.play_suggest);
        // The spoken suggestion's player is keyed on the MD5 of the suggestion text plus .wav.
        waitFor("the spoken suggestion", () -> findPlayer("http://media.example/yuyin/" + CachefileYc.GetMD5Code(suggest) + ".wav") != null);

        RecyclerView recommended = end.findViewById(R.id.rcyView);
        idle(10);
        recommended.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tuijian_fengmian).performClick();
        Intent next = shadowOf(end).getNextStartedActivity();
        assertEquals(ChoseReadActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("102", next.getStringExtra("id"));
        assertEquals("wanzheng", next.getStringExtra("huiben_type"));

        // line_go_retuen sets the cover's static next_chose to 3 and finishes both the end screen
        // and the reader, while line_go_home also finishes the cover.
        click(end, R.id.line_go_retuen);
        assertEquals(3, FirstBookActivity.next_chose);
        assertTrue(end.isFinishing() && ((android.app.Activity) page.getContext()).isFinishing());
        click(end, R.id.line_go_home);
        assertTrue(cover.isFinishing());
    }

    @Test
    public void endScreenGoesBackAPassAndClosesOnASwipeFromTheLeft() {
        FirstBookActivity cover = openCover();
        BookPage2View page = openReader(cover);
        for (int i = 0; i < 5; i++) {
            forward(page);
        }
        EndBookActivity end = follow((android.app.Activity) page.getContext(), EndBookActivity.class);
        // On the default pass show_end_caihong is hidden, and line_go_retuen sets next_chose to 2
        // and leaves the cover open.
        assertEquals(View.GONE, end.findViewById(R.id.show_end_caihong).getVisibility());
        click(end, R.id.line_go_retuen);
        assertEquals(2, FirstBookActivity.next_chose);
        assertTrue(!cover.isFinishing());
        EndBookActivity again = launch(EndBookActivity.class, new Intent().putExtra("from", "fangan"));
        int w = again.getWindow().getDecorView().getWidth();
        // A swipe at the same height from x = 10 to half the window width closes an end screen
        // opened from "fangan".
        again.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 100, 0));
        again.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, w / 2f, 100, 0));
        assertTrue(again.isFinishing());
    }
}
