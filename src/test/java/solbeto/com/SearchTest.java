/*
 * Robolectric tests of the search screen and the reading-choice screen. Searches go through the
 * search helper, which types into search_text and presses go_search. The tests then wait on the
 * result list's item count or the nodata view, and server hit counts show whether a request was
 * sent. The choice tests check which buttons show for "fangan" and "putong" books, and which
 * activity and extras are started after frames advances the screen.
 */
package solbeto.com;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import solbeto.com.book.ChoseReadActivity;
import solbeto.com.book.FirstBookActivity;
import solbeto.com.book.HuibenActivity;
import solbeto.com.book.HuibenTuijanActivity;
import solbeto.com.search.SearchListActivity;

/** Finding a book and choosing how to read it. */
public class SearchTest extends AppTestCase {

    private static void search(SearchListActivity screen, String name) {
        ((EditText) screen.findViewById(R.id.search_text)).setText(name);
        click(screen, R.id.go_search);
    }

    @Test
    public void searchRefusesAnEmptyQueryAndListsMatchesThatOpenTheirReadingChoice() {
        SearchListActivity screen = launch(SearchListActivity.class, new Intent());
        RecyclerView list = screen.findViewById(R.id.rcyView);
        // An empty query shows a toast and sends no getdata request, not even after 500 ms of
        // idling.
        search(screen, "");
        assertEquals("请输入搜索内容", toast());
        idle(500);
        assertEquals(0, server.hits("/api/huiben/getdata"));
        // Each search replaces the list: five matches, then none with nodata shown, then one.
        search(screen, "的");
        waitFor("the matches", () -> list.getAdapter().getItemCount() == 5);
        search(screen, "没有这本书");
        waitFor("no matches", () -> screen.findViewById(R.id.nodata).getVisibility() == View.VISIBLE);
        search(screen, "月亮");
        waitFor("the book", () -> list.getAdapter().getItemCount() == 1);
        idle(10);
        // A result opens the reading choice for book 102 with "putong" as its type.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.huiben_image).performClick();
        Intent choice = shadowOf(screen).getNextStartedActivity();
        assertEquals(ChoseReadActivity.class.getName(), choice.getComponent().getClassName());
        assertEquals("102", choice.getStringExtra("id"));
        assertEquals("putong", choice.getStringExtra("huiben_type"));
    }

    @Test
    public void failedSearchClosesTheLoadingAndSaysSo() {
        SearchListActivity screen = launch(SearchListActivity.class, new Intent());
        // A refused getdata request must close the loading dialog and end with the failure toast.
        server.refuse("/api/huiben/getdata");
        search(screen, "的");
        waitFor("the loading closed", () -> !dialog().isShowing());
        assertEquals("搜索失败", toast());
    }

    @Test
    public void planBookOffersFollowReadingOnlyAfterLogin() {
        Intent plan = new Intent().putExtra("huiben_type", "fangan").putExtra("id", "501");
        ChoseReadActivity choice = launch(ChoseReadActivity.class, plan);
        assertEquals(View.VISIBLE, choice.findViewById(R.id.chose_type1).getVisibility());
        // Logged out, chose_type1 only brings up a login message dialog, while chose_type3 still
        // opens HuibenActivity for 501.
        click(choice, R.id.chose_type1);
        assertEquals("请登录", message(dialog()));
        click(choice, R.id.chose_type3);
        frames(choice, 300);
        Intent full = shadowOf(choice).getNextStartedActivity();
        assertEquals(HuibenActivity.class.getName(), full.getComponent().getClassName());
        assertEquals("501", full.getStringExtra("id"));

        loggedIn(choice);
        // A new choice screen is launched after login, and its chose_type1 now opens
        // FirstBookActivity.
        ChoseReadActivity again = launch(ChoseReadActivity.class, plan);
        click(again, R.id.chose_type1);
        frames(again, 300);
        Intent follow = shadowOf(again).getNextStartedActivity();
        assertEquals(FirstBookActivity.class.getName(), follow.getComponent().getClassName());
        assertEquals("501", follow.getStringExtra("id"));
    }

    @Test
    public void plainBookIsReadStraightThroughWithItsCoverAndTitle() {
        ChoseReadActivity choice = launch(ChoseReadActivity.class, new Intent().putExtra("huiben_type", "putong")
                .putExtra("id", "102").putExtra("fengmian", "http://img.example/cover/102.jpg").putExtra("book_title", "月亮船"));
        // A "putong" book hides chose_type1; chose_type3 opens HuibenTuijanActivity and passes the
        // id, title and cover URL through.
        assertEquals(View.GONE, choice.findViewById(R.id.chose_type1).getVisibility());
        click(choice, R.id.chose_type3);
        frames(choice, 300);
        Intent read = shadowOf(choice).getNextStartedActivity();
        assertEquals(HuibenTuijanActivity.class.getName(), read.getComponent().getClassName());
        assertEquals("102", read.getStringExtra("id"));
        assertEquals("月亮船", read.getStringExtra("book_title"));
        assertEquals("http://img.example/cover/102.jpg", read.getStringExtra("fengmian"));
    }
}
