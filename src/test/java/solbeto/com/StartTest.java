/*
 * Robolectric tests of MainActivity, the home screen. home launches it and waits until its list
 * has books, and updateOffer waits until the current dialog is a CustomDialog. The tests cover the
 * first page of books and paging, the round trip through the category chooser, the links to search
 * and the user screens, and the update download when accepted, silenced, over https only, and
 * failing on a file with no length. Logging out runs through its confirmation dialog.
 */
package solbeto.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

import solbeto.com.book.ChoseReadActivity;
import solbeto.com.search.ChoseTypeActivity;
import solbeto.com.search.SearchListActivity;
import solbeto.com.search.TypepageFragment;
import solbeto.com.user.LoginActivity;
import solbeto.com.user.MineActivity;
import solbeto.com.utils.CustomDialog;
import solbeto.com.utils.LoginUser;

/** The home screen: its books, the update offer and the ways to the other screens. */
public class StartTest extends AppTestCase {

    private MainActivity home() {
        MainActivity main = launch(MainActivity.class, new Intent());
        // Later clicks and counts assume a filled list, so every test waits here before using it.
        waitFor("the books", () -> list(main).getAdapter().getItemCount() > 0);
        return main;
    }

    private static RecyclerView list(MainActivity main) {
        return main.findViewById(R.id.rcyView);
    }

    private static Dialog updateOffer() {
        waitFor("the update offer", () -> dialog() instanceof CustomDialog);
        return dialog();
    }

    private static String started(android.app.Activity from) {
        // getNextStartedActivity also takes the intent off the queue, so each call reads the next
        // start.
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void homeListsBooksOffersTheUpdateAndLeadsToEveryScreen() {
        MainActivity main = home();
        // The first page holds ten books, and cancelling closes the update offer.
        assertEquals(10, list(main).getAdapter().getItemCount());
        Dialog offer = updateOffer();
        clickText(offer.getWindow().getDecorView(), "取消");
        assertFalse(offer.isShowing());

        idle(10);
        list(main).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.huiben_image).performClick();
        Intent book = shadowOf(main).getNextStartedActivity();
        assertEquals(ChoseReadActivity.class.getName(), book.getComponent().getClassName());
        assertEquals("501", book.getStringExtra("id"));
        assertEquals("fangan", book.getStringExtra("huiben_type"));
        click(main, R.id.go_search);
        assertEquals(SearchListActivity.class.getName(), started(main));
        click(main, R.id.go_mine);
        // go_mine opens LoginActivity until a user is logged in, then MineActivity.
        assertEquals(LoginActivity.class.getName(), started(main));
        loggedIn(main);
        click(main, R.id.go_mine);
        assertEquals(MineActivity.class.getName(), started(main));
    }

    @Test
    public void chosenCategoryOrSubcategoryComesBackAndItsBooksAreListed() {
        MainActivity main = home();
        // Each row holds the text to tap, the cid it must return and the number of books listed:
        // the top category returns "7." with nine books, the subcategory "7.12" with four.
        for (String[] choice : new String[][]{{"绘本故事", "7.", "9"}, {"动物", "7.12", "4"}}) {
            click(main, R.id.go_type);
            ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
            // The chooser is launched by hand with the intent the home screen asked for, and its
            // result goes back through receiveResult.
            ChoseTypeActivity chooser = launch(ChoseTypeActivity.class, asked.intent);
            ViewPager pages = chooser.findViewById(R.id.vp_container);
            waitFor("the categories", () -> pages.getAdapter() != null);
            idle(10);
            // fragmentList is static on ChoseTypeActivity, and its first page holds both texts
            // tapped here.
            TypepageFragment first = (TypepageFragment) ChoseTypeActivity.fragmentList.get(0);
            clickText(first.getView(), choice[0]);
            assertTrue(chooser.isFinishing());
            Intent result = shadowOf(chooser).getResultIntent();
            assertEquals(choice[1], result.getStringExtra("cid"));
            shadowOf(main).receiveResult(asked.intent, shadowOf(chooser).getResultCode(), result);
            waitFor("the category's books", () -> list(main).getAdapter().getItemCount() == Integer.parseInt(choice[2]));
            assertEquals(choice[0], text(main, R.id.type_name));
        }
    }

    @Test
    public void homeLoadsTheNextPageOnScrollAndStopsAfterAShortOne() {
        MainActivity main = home();
        // Scrolling to the tenth row loads a second page of three, making 13; three is short of
        // ten, so scrolling to its end sends no third request and getdata is hit twice.
        list(main).scrollToPosition(9);
        waitFor("the second page", () -> list(main).getAdapter().getItemCount() == 13);
        list(main).scrollToPosition(12);
        idle(1000);
        assertEquals(2, server.hits("/api/huiben/getdata"));
    }

    @Test
    public void acceptedUpdateDownloadsInFivePartsAndOffersTheInstall() throws Exception {
        MainActivity main = home();
        clickText(updateOffer().getWindow().getDecorView(), "确定");
        waitFor("the install offer", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("solbeto.com.fileprovider", install.getData().getAuthority());
        // The apk is fetched in five parts plus one more request, which the minus one leaves out.
        assertEquals(5, server.hits("/download/huiben-1.1.apk") - 1);
        File[] downloaded = new File(Environment.getExternalStorageDirectory(), "DownFile").listFiles();
        // The joined file in DownFile must equal the served apk byte for byte.
        assertArrayEquals(ask("http://media.example/download/huiben-1.1.apk", null), Files.readAllBytes(downloaded[0].toPath()));
    }

    @Test
    public void updateOfferCanBeSilencedForTenDays() {
        MainActivity main = home();
        Dialog offer = updateOffer();
        // Ticking the box before accepting stores upload_time, so a home screen opened right after
        // shows no new offer: the current dialog is the old one or not a CustomDialog.
        findCheckBox(offer).setChecked(true);
        clickText(offer.getWindow().getDecorView(), "确定");
        assertFalse(LoginUser.getKey("upload_time", main).isEmpty());
        waitFor("the download", () -> shadowOf(main).peekNextStartedActivity() != null);
        MainActivity again = launch(MainActivity.class, new Intent());
        waitFor("the books", () -> list(again).getAdapter().getItemCount() > 0);
        idle(500);
        assertTrue(dialog() == offer || !(dialog() instanceof CustomDialog));
    }

    @Test
    public void updateIsCheckedAndDownloadedOverHttps() {
        System.setProperty("http.proxyPort", "1");   // plain http reaches nothing; the next test's start sets it back
        MainActivity main = launch(MainActivity.class, new Intent());
        clickText(updateOffer().getWindow().getDecorView(), "确定");
        // With plain http unusable, the install intent is reached only if both the check and the
        // download go over https.
        waitFor("the install offer", () -> shadowOf(main).peekNextStartedActivity() != null);
    }

    @Test
    public void downloadWithoutLengthClosesItsProgressAndCanBeTriedAgain() {
        server.unsized("/download/huiben-1.1.apk");
        home();
        Dialog offer = updateOffer();
        clickText(offer.getWindow().getDecorView(), "确定");
        Dialog progress = dialog();
        waitFor("the progress closed", () -> !progress.isShowing());
        // A download with no length closes its progress dialog with the failure toast; after
        // reset, a new home screen offers again and this time reaches the install.
        assertEquals("读取文件失败", toast());
        server.reset();
        MainActivity again = launch(MainActivity.class, new Intent());
        waitFor("the next offer", () -> dialog() instanceof CustomDialog && dialog() != offer);
        clickText(dialog().getWindow().getDecorView(), "确定");
        waitFor("the install offer", () -> shadowOf(again).peekNextStartedActivity() != null);
    }

    private static CheckBox findCheckBox(Dialog dialog) {
        // Only direct children of the first child of the dialog's content view are searched for
        // the checkbox.
        android.view.ViewGroup content = (android.view.ViewGroup) ((android.view.ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof CheckBox) {
                return (CheckBox) content.getChildAt(i);
            }
        }
        throw new AssertionError("no box");
    }

    @Test
    public void logoutAsksFirstThenForgetsTheUserAndReturnsHome() {
        SearchListActivity open = launch(SearchListActivity.class, new Intent());
        loggedIn(open);
        LoginUser.logout(open);
        AlertDialog ask = (AlertDialog) dialog();
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(10);
        // Declining keeps if_login at "logind"; accepting clears if_login and uid to empty strings
        // and finishes the screen.
        assertEquals("logind", LoginUser.getKey("if_login", open));
        LoginUser.logout(open);
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertEquals("", LoginUser.getKey("if_login", open));
        assertEquals("", LoginUser.getKey("uid", open));
        assertTrue(open.isFinishing());
    }
}
