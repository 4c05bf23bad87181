/*
 * Tests the plan-reading flow end to end. It covers the cover's three reading passes and the saved
 * choice, and automatic play from the cover into the reader. It walks through question and after
 * pages to the end screen, and checks passes that begin with question pages. It also covers the
 * automatic turn when a page's sound ends and the loading dialog closing when the book can't be
 * loaded.
 */
package solbeto.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import solbeto.com.book.EndBookActivity;
import solbeto.com.book.FirstBookActivity;
import solbeto.com.book.HouzhiActivity;
import solbeto.com.book.Huiben2Activity;
import solbeto.com.model.HuibenDetil2Model.DataBean.OdataBean.HuibenBean;
import solbeto.com.utils.BookPage2View;
import solbeto.com.utils.MyViewPager;

public class PlanBookTest extends AppTestCase {

    /**
     * Flattens FirstBookActivity.mData into one string. A before page becomes "before" and its
     * pid; any other page becomes its id, with " after" for an after page. Each entry is followed
     * by ", ", hence the trailing separator in every expected value.
     */
    private static String pass() {
        StringBuilder sb = new StringBuilder();
        for (HuibenBean page : FirstBookActivity.mData) {
            if (page.getType().equals("before")) {
                sb.append("before ").append(page.getConfigdata().getPid());
            } else {
                sb.append(page.getId()).append(page.getType().equals("after") ? " after" : "");
            }
            sb.append(", ");
        }
        return sb.toString();
    }

    @Test
    public void coverBuildsEachReadingPass() {
        FirstBookActivity cover = openCover();
        assertEquals("小熊过河", text(cover, R.id.book_title));
        assertEquals("101_1, before 101_2, 101_2, 101_3 after, 101_4, ", pass());
        click(cover, R.id.two);
        assertEquals("101_1, 101_2 after, before 101_3, 101_3, 101_4, ", pass());
        click(cover, R.id.three);
        assertEquals("101_1, before 101_2, 101_2, 101_3, 101_4 after, ", pass());
        // Going back to pass one rebuilds it exactly and stores 1 as the next choice.
        click(cover, R.id.one);
        assertEquals("101_1, before 101_2, 101_2, 101_3 after, 101_4, ", pass());
        assertEquals(1, FirstBookActivity.next_chose);
    }

    @Test
    public void coverAudioEndOpensTheReaderWithAutoPageAndSound() {
        FirstBookActivity cover = openCover();
        click(cover, R.id.pull_btn);
        assertEquals("on", cover.findViewById(R.id.pull_btn).getTag());
        click(cover, R.id.play_btn);
        assertEquals("auto", cover.findViewById(R.id.play_btn).getTag());
        // The shadow player starts only once prepared is signalled. Each sound lasts 1000 ms, so
        // 1100 ms later it has completed and the cover has started the reader.
        shadowOf(player("http://media.example/mp3/101_1.mp3")).invokePreparedListener();
        idle(1100);
        Intent reader = shadowOf(cover).getNextStartedActivity();
        assertEquals(Huiben2Activity.class.getName(), reader.getComponent().getClassName());
        assertTrue(reader.getBooleanExtra("autopage", false));
        assertTrue(reader.getBooleanExtra("automusic", false));
    }

    @Test
    public void readerTurnsThroughQuestionPagesToTheEndScreen() {
        BookPage2View page = openReader(openCover());
        Huiben2Activity reader = (Huiben2Activity) page.getContext();
        // nowP counts pages from 0, while the label counts from 1.
        assertEquals("1", text(reader, R.id.new_page_num));
        forward(page);
        assertEquals(1, page.nowP);
        assertEquals("2", text(reader, R.id.new_page_num));
        // Page index 1 is the before page of 101_2, whose two questions give two dots and two
        // pager items.
        LinearLayout dots = reader.findViewById(R.id.poing_line);
        MyViewPager questions = reader.findViewById(R.id.vp_container);
        assertEquals(2, dots.getChildCount());
        assertEquals(2, questions.getAdapter().getCount());
        assertEquals(View.GONE, reader.findViewById(R.id.pull_btn).getVisibility());
        forward(page);
        forward(page);
        assertEquals(3, page.nowP);
        View after = reader.findViewById(R.id.after_btn);
        assertEquals(View.VISIBLE, after.getVisibility());
        after.performClick();
        HouzhiActivity houzhi = follow(reader, HouzhiActivity.class);
        assertEquals(1, ((LinearLayout) houzhi.findViewById(R.id.poing_line)).getChildCount());
        assertEquals(1, ((MyViewPager) houzhi.findViewById(R.id.vp_container)).getAdapter().getCount());
        // A drag from the left edge to the right turns back one page, from 3 to 2.
        drag(reader, page, 10, page.getHeight() - 2, page.getWidth() * 0.8f, page.getHeight() - 2);
        assertEquals(2, page.nowP);
        forward(page);
        forward(page);
        assertEquals(4, page.nowP);
        assertEquals("5", text(reader, R.id.new_page_num));
        // Turning past the last page, index 4, opens the end screen.
        forward(page);
        EndBookActivity end = follow(reader, EndBookActivity.class);
        assertEquals("fangan", end.getIntent().getStringExtra("from"));
    }

    @Test
    public void coverClosesItsLoadingDialogWhenTheBookCannotBeHad() {
        // The detail request fails, and the cover's loading dialog must still close.
        server.refuse("/api/huiben/getdetail");
        loggedIn(RuntimeEnvironment.getApplication());
        launch(FirstBookActivity.class, new Intent().putExtra("id", "501"));
        Dialog loading = dialog();
        waitFor("the loading dialog closed", () -> !loading.isShowing());
    }

    @Test
    public void highlightedPassIsTheOneRead() {
        // What 再读一遍 on the end screen leaves for the next open.
        FirstBookActivity.next_chose = 2;
        openCover();
        assertEquals("101_1, 101_2 after, before 101_3, 101_3, 101_4, ", pass());
    }

    @Test
    public void secondPassReaderShowsItsFirstPageAndTurns() {
        FirstBookActivity cover = openCover();
        click(cover, R.id.two);
        BookPage2View page = openReader(cover);
        forward(page);
        assertEquals(1, page.nowP);
        // In pass two, index 1 is the after page of 101_2, so the after button shows.
        assertEquals(View.VISIBLE, ((Huiben2Activity) page.getContext()).findViewById(R.id.after_btn).getVisibility());
    }

    @Test
    public void readersOfPassesBeginningWithQuestionPagesShowThemAndTurn() {
        FirstBookActivity cover = openCover("502");
        click(cover, R.id.two);
        assertEquals("105_1 after, 105_2, 105_3, ", pass());
        BookPage2View page = openReader(cover);
        Huiben2Activity reader = (Huiben2Activity) page.getContext();
        // Plan 502's pass two starts on an after page, so the after button shows on the first
        // page.
        assertEquals(View.VISIBLE, reader.findViewById(R.id.after_btn).getVisibility());
        forward(page);
        assertEquals(1, page.nowP);
        // The finished reader is destroyed by the next launch before the new reader opens.
        reader.finish();

        click(cover, R.id.three);
        assertEquals("before 105_1, 105_1, 105_2, 105_3, ", pass());
        page = openReader(cover);
        reader = (Huiben2Activity) page.getContext();
        // Pass three starts with the before page of 105_1, which holds one question.
        assertEquals(1, ((LinearLayout) reader.findViewById(R.id.poing_line)).getChildCount());
        assertEquals(1, ((MyViewPager) reader.findViewById(R.id.vp_container)).getAdapter().getCount());
        forward(page);
        assertEquals(1, page.nowP);
    }

    @Test
    @Config(shadows = DeviceInput.class)
    public void readerTurnsWhenThePagesSoundEndsAndMutes() {
        FirstBookActivity cover = openCover();
        click(cover, R.id.pull_btn);
        BookPage2View page = openReader(cover);
        Huiben2Activity reader = (Huiben2Activity) page.getContext();
        click(reader, R.id.play_btn);
        assertEquals("auto", reader.findViewById(R.id.play_btn).getTag());
        // Signalling prepared starts the page's sound, and one second of looper time reaches its
        // end. The turn then comes through injected input, which DeviceInput delivers, so frames
        // keep drawing until the page index becomes 1.
        shadowOf(page.get_mp3player()).invokePreparedListener();
        assertTrue(page.get_mp3player().isPlaying());
        idle(1000);
        waitFor("the turn", () -> {
            frames(reader, 50);
            return page.nowP == 1;
        });
        // A second tap on play switches the tag to "no".
        click(reader, R.id.play_btn);
        assertEquals("no", reader.findViewById(R.id.play_btn).getTag());
    }
}
