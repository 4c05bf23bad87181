/*
 * Robolectric tests that drive the account screens against the `server` object from AppTestCase.
 * Each test seeds data with ask or loggedIn, launches a screen, types and clicks, then waits for a
 * toast, a finishing activity or a change in server state. Failures are produced with
 * server.refuse on an endpoint path, and server.hits counts requests to show that a retry
 * happened. typeCode ties the phone field to the SMS code the server recorded, so the phone must
 * be typed before it is called. Logged-in state is checked through LoginUser keys such as uid,
 * if_login and mobile.
 */
package solbeto.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import solbeto.com.book.ChoseReadActivity;
import solbeto.com.book.FirstBookActivity;
import solbeto.com.user.ChangePassActivity;
import solbeto.com.user.LoginActivity;
import solbeto.com.user.MineActivity;
import solbeto.com.user.MyRecorderActivity;
import solbeto.com.user.QuickLoginActivity;
import solbeto.com.utils.LoginUser;

/** Logging in, registering, passwords, the user's own page and recordings. */
public class UserTest extends AppTestCase {

    /**
     * Overwrites the field's whole text, so retyping a field such as a corrected password or code
     * replaces the earlier value rather than adding to it.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Asks for a code for the phone typed on the screen and types the code that arrives. */
    private void typeCode(Activity screen) {
        // Pressing send-code first makes the server issue a code for the number on screen; without
        // it lastSmsCode stays null and the wait below never succeeds.
        click(screen, R.id.seed_code);
        String mobile = ((EditText) screen.findViewById(R.id.user_phone_et)).getText().toString();
        // The code is looked up by the phone text read just above, so the caller must have typed
        // the phone before calling.
        waitFor("the code", () -> server.lastSmsCode(mobile) != null);
        // A disabled button shows that the screen accepted the send and started its countdown;
        // phoneAndCodeLogIn later relies on that countdown ending.
        waitFor("the button counting down", () -> !screen.findViewById(R.id.seed_code).isEnabled());
        type(screen, R.id.user_code, server.lastSmsCode(mobile));
    }

    /**
     * Presses the positive button of the dialog now showing, which must be an AlertDialog or the
     * cast fails, then idles briefly so the button's listener has run before the caller asserts.
     */
    private static void positive() {
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
    }

    /**
     * Checks run in order: an empty account, then an empty password, each answered at once by a
     * toast; then the wrong password 654321 is refused by the server; then 123456 is accepted,
     * which finishes the screen and stores uid "1" and if_login "logind".
     */
    @Test
    public void loginRefusesEmptyFieldsShowsTheServersRefusalAndLogsIn() {
        LoginActivity login = launch(LoginActivity.class, new Intent());
        click(login, R.id.login_btn);
        assertEquals("请输入账号", toast());
        type(login, R.id.user_phone_et, "xiaoming");
        click(login, R.id.login_btn);
        assertEquals("请输入密码", toast());
        type(login, R.id.user_password_et, "654321");
        click(login, R.id.login_btn);
        // This is a wait rather than an assert because the refusal only shows after the server
        // answers.
        waitFor("the refusal", () -> "密码错误".equals(toast()));
        type(login, R.id.user_password_et, "123456");
        click(login, R.id.login_btn);
        waitFor("the login", login::isFinishing);
        assertEquals("1", LoginUser.getKey("uid", login));
        assertEquals("logind", LoginUser.getKey("if_login", login));
    }

    @Test
    public void failedLoginRequestsCloseTheLoadingAndSaySo() {
        // Both login endpoints fail, so the password screen and the quick-login screen each take
        // their failure branch.
        server.refuse("/api/user/login");
        server.refuse("/api/user/quick_login");
        LoginActivity login = launch(LoginActivity.class, new Intent());
        type(login, R.id.user_phone_et, "xiaoming");
        type(login, R.id.user_password_et, "123456");
        click(login, R.id.login_btn);
        // Waiting for the loading dialog to close shows that the failure path dismisses it before
        // the toast is checked.
        waitFor("the login failure", () -> !dialog().isShowing());
        assertEquals("登录失败", toast());

        QuickLoginActivity quick = launch(QuickLoginActivity.class, new Intent());
        type(quick, R.id.user_phone_et, "13800000001");
        typeCode(quick);
        click(quick, R.id.reg_btn);
        waitFor("the quick login failure", () -> !dialog().isShowing());
        assertEquals("登录失败", toast());
        // Worked count: the first press passed /api/sms/check and then failed at quick_login; once
        // check is refused too, the second press reaches check again, so hits is 2 and the code is
        // checked on every press.
        server.refuse("/api/sms/check");
        click(quick, R.id.reg_btn);
        waitFor("the code check failure", () -> !dialog().isShowing());
        assertEquals(2, server.hits("/api/sms/check"));
    }

    @Test
    public void newPhoneRegistersWithACodeAndThenLogsInWithItsPassword() {
        LoginActivity login = launch(LoginActivity.class, new Intent());
        click(login, R.id.go_reg);
        // follow returns the screen started from the login screen; the login screen stays open and
        // is reused below.
        ChangePassActivity reg = follow(login, ChangePassActivity.class);
        assertEquals("注册", text(reg, R.id.change_title));
        // With no phone typed, asking for a code is refused with a toast.
        click(reg, R.id.seed_code);
        assertEquals("请输入手机号", toast());
        type(reg, R.id.user_phone_et, "13900000002");
        typeCode(reg);
        type(reg, R.id.user_password_et, "abc123");
        String code = ((EditText) reg.findViewById(R.id.user_code)).getText().toString();
        // Picks a code that is sure to differ from the real one: 000000, or 111111 when the real
        // code is 000000.
        type(reg, R.id.user_code, code.equals("000000") ? "111111" : "000000");
        click(reg, R.id.reg_btn);
        waitFor("the refusal", () -> "验证码错误".equals(toast()));
        // Restores the real code saved above so the second attempt succeeds.
        type(reg, R.id.user_code, code);
        click(reg, R.id.reg_btn);
        waitFor("the registration", reg::isFinishing);
        assertEquals("注册成功", toast());
        assertNotNull(server.user("13900000002"));

        // The login screen launched at the start is still usable after registration finishes, so
        // the new phone and password log in there.
        type(login, R.id.user_phone_et, "13900000002");
        type(login, R.id.user_password_et, "abc123");
        click(login, R.id.login_btn);
        waitFor("the login", login::isFinishing);
        assertEquals("13900000002", LoginUser.getKey("mobile", login));
    }

    @Test
    public void phoneAndCodeLogIn() {
        QuickLoginActivity quick = launch(QuickLoginActivity.class, new Intent());
        // Missing phone is reported first, and missing code only once a phone has been typed.
        click(quick, R.id.reg_btn);
        assertEquals("请输入手机号", toast());
        type(quick, R.id.user_phone_et, "13800000001");
        click(quick, R.id.reg_btn);
        assertEquals("请输入验证码", toast());
        typeCode(quick);
        click(quick, R.id.reg_btn);
        waitFor("the login", quick::isFinishing);
        assertEquals("1", LoginUser.getKey("uid", quick));
        // After idle(60_000) the send-code button must be enabled again, so the countdown started
        // in typeCode has to end within that span.
        idle(60_000);
        assertTrue(quick.findViewById(R.id.seed_code).isEnabled());
    }

    @Test
    public void forgottenPasswordIsResetWithPhoneCodeAndNewPassword() {
        // The "forget" extra turns ChangePassActivity into the password-reset form, as the title
        // check shows.
        ChangePassActivity change = launch(ChangePassActivity.class, new Intent().putExtra("type", "forget"));
        assertEquals("忘记密码", text(change, R.id.change_title));
        type(change, R.id.user_phone_et, "13800000001");
        // With a phone but no password, the password prompt comes first; the code prompt appears
        // only once a password is typed.
        click(change, R.id.reg_btn);
        assertEquals("请输入密码", toast());
        type(change, R.id.user_password_et, "newpass");
        click(change, R.id.reg_btn);
        assertEquals("请输入验证码", toast());
        typeCode(change);
        click(change, R.id.reg_btn);
        waitFor("the change", change::isFinishing);
        assertEquals("密码修改成功", toast());
        // The server's user record holds the new password after the change.
        assertEquals("newpass", server.user("13800000001").get("password").getAsString());
    }

    @Test
    public void minePageShowsTheUserAndHisHistoryClearsTheCacheAndLogsOut() {
        // These two requests leave two history entries for uid 1; book 102 appears at row 0 with a
        // title from the server, although it was saved with an empty title.
        ask("http://app-server.example/api/huiben/getdetail?id=501&uid=1", null);
        ask("http://app-server.example/api/history/save", "id=102&uid=1&fengmian=&book_title=&book_type=putong");
        // loggedIn must run before launch, because the name and phone are asserted right after the
        // page opens.
        loggedIn(RuntimeEnvironment.getApplication());
        MineActivity mine = launch(MineActivity.class, new Intent());
        assertEquals("xiaoming", text(mine, R.id.user_name));
        assertEquals("手机号：13800000001", text(mine, R.id.my_obile));
        RecyclerView history = mine.findViewById(R.id.rcyView);
        waitFor("the history", () -> history.getAdapter().getItemCount() == 2);
        // Idling lets the list lay out its rows so that a holder exists for row 0.
        idle(10);
        history.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.go_history_line).performClick();
        Intent book = shadowOf(mine).getNextStartedActivity();
        assertEquals(ChoseReadActivity.class.getName(), book.getComponent().getClassName());
        assertEquals("102", book.getStringExtra("id"));
        assertEquals("月亮船", book.getStringExtra("book_title"));

        ask("http://app-server.example/api/history/save", "id=103&uid=1&fengmian=&book_title=&book_type=putong");
        // A third save followed by onRefresh must grow the list to 3, so a refresh reloads from
        // the server rather than keeping the old rows.
        mine.onRefresh();
        waitFor("the refreshed history", () -> history.getAdapter().getItemCount() == 3);

        click(mine, R.id.chear_cach);
        assertTrue(message(dialog()).startsWith("是否清除缓存"));
        positive();
        assertEquals("清除成功", toast());

        // Logging out clears if_login to an empty string and finishes the page.
        click(mine, R.id.out_login);
        positive();
        assertEquals("", LoginUser.getKey("if_login", mine));
        assertTrue(mine.isFinishing());
    }

    @Test
    public void aFailedHistoryPageStopsTheSpinnerAndIsAskedForAgain() {
        // Eleven saves (ids 102 to 112) are one more than the first page of 10 holds, so a second
        // page has to be requested.
        for (int id = 102; id <= 112; id++) {
            ask("http://app-server.example/api/history/save", "id=" + id + "&uid=1&fengmian=&book_title=&book_type=putong");
        }
        loggedIn(RuntimeEnvironment.getApplication());
        MineActivity mine = launch(MineActivity.class, new Intent());
        RecyclerView history = mine.findViewById(R.id.rcyView);
        SwipeRefreshLayout swipe = mine.findViewById(R.id.srLayout);
        waitFor("the first page", () -> history.getAdapter().getItemCount() == 10);
        server.refuse("/api/history/list");
        // Scrolling to row 9 binds the last item, which makes the adapter ask for the next page;
        // with the list refused, that second request fails.
        history.scrollToPosition(9);
        waitFor("the second page", () -> server.hits("/api/history/list") == 2);
        idle(100);
        // After the failed page, pull-to-refresh is still enabled.
        assertTrue(swipe.isEnabled());
        mine.onLoadMoreRequested(); // the load-more footer's retry
        // The count moves from 2 to 3, so a failed page can be asked for again.
        waitFor("the second page again", () -> server.hits("/api/history/list") == 3);
        // With the list still refused, a refresh must still turn the spinner off.
        swipe.setRefreshing(true);
        mine.onRefresh();
        waitFor("the spinner to stop", () -> !swipe.isRefreshing());
    }

    @Test
    public void avatarIsCroppedFromAnAlbumPictureAndUploaded() {
        loggedIn(RuntimeEnvironment.getApplication());
        MineActivity mine = launch(MineActivity.class, new Intent());
        shadowOf(mine.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(mine, R.id.user_avater);
        // Item 1 starts the camera, which writes to a Uri from the app's file provider; item 0
        // below opens the album instead.
        shadowOf((AlertDialog) dialog()).clickOnItem(1);
        ShadowActivity.IntentForResult camera = shadowOf(mine).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals("solbeto.com.fileprovider", ((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getAuthority());

        click(mine, R.id.user_avater);
        shadowOf((AlertDialog) dialog()).clickOnItem(0);
        ShadowActivity.IntentForResult album = shadowOf(mine).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, album.intent.getAction());
        Uri picture = Uri.parse("content://media/external/images/1");
        // An album result carrying a picture Uri leads to a crop request on that same Uri.
        shadowOf(mine).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(picture));
        ShadowActivity.IntentForResult crop = shadowOf(mine).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(picture, crop.intent.getData());
        // Two crop results are delivered, first one carrying only an "output" Uri, then one with a
        // 150×150 bitmap under "data"; the avatar is checked only after the second.
        shadowOf(mine).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("output", picture));
        Bitmap cropped = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
        shadowOf(mine).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        // The server's avater field is polled until it is non-empty.
        waitFor("the new avatar", () -> !server.user("xiaoming").get("avater").getAsString().isEmpty());
        String avatar = server.user("xiaoming").get("avater").getAsString();
        assertTrue(avatar.startsWith("http://img.example/"));
        assertEquals(avatar, LoginUser.getKey("avater", mine));
        assertNotNull(server.stored(avatar.substring("http://img.example".length())));
    }

    @Test
    public void recordingsAreListedOpenedAndDeleted() {
        // Ten books, more than the screen shows; plan 501 the newest.
        for (String book : new String[]{"102", "103", "104", "105", "106", "107", "108", "109", "110", "501"}) {
            // Each request records one recording for uid 1 on a different book, all with the same
            // pid, type and URL.
            ask("http://app-server.example/api/huiben/record", "uid=1&bookid=" + book + "&pid=q2&type=before&url=http://media-cdn.example/a.mp3");
        }
        loggedIn(RuntimeEnvironment.getApplication());
        MyRecorderActivity screen = launch(MyRecorderActivity.class, new Intent());
        RecyclerView list = screen.findViewById(R.id.rcyView);
        // All ten books are listed; row 0 is book 501, the last one recorded, and opening it
        // starts FirstBookActivity with id 501.
        waitFor("the recorded books", () -> list.getAdapter().getItemCount() == 10);
        idle(10);
        assertEquals("小熊过河", ((android.widget.TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.huiben_name)).getText().toString());
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.go_recoder).performClick();
        Intent book = shadowOf(screen).getNextStartedActivity();
        assertEquals(FirstBookActivity.class.getName(), book.getComponent().getClassName());
        assertEquals("501", book.getStringExtra("id"));

        click(screen, R.id.go_del);
        click(screen, R.id.go_btn_del);
        // Deleting with nothing ticked is refused with a toast.
        assertEquals("请选择书本", toast());
        idle(10);
        // Row 0 is ticked, then delete mode is cancelled and reopened; ticked() still reports row
        // 0 as ticked afterwards.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.check_del).performClick();
        click(screen, R.id.cancel_del);
        click(screen, R.id.go_del);
        idle(10);
        assertEquals("0", ticked(list));
        // Select-all shows the boxes; the delete that follows must remove every recording for uid
        // 1 on the server and show the empty view.
        click(screen, R.id.all_check);
        idle(10);
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.check_del).getVisibility());
        click(screen, R.id.go_btn_del);
        waitFor("the deletion", () -> server.recordings("1").isEmpty());
        waitFor("the empty list", () -> screen.findViewById(R.id.nodata).getVisibility() == View.VISIBLE);
        // With the list endpoint refused, a refresh must still stop the spinner.
        server.refuse("/api/record/list");
        SwipeRefreshLayout swipe = screen.findViewById(R.id.srLayout);
        swipe.setRefreshing(true);
        screen.onRefresh();
        waitFor("the spinner to stop", () -> !swipe.isRefreshing());
    }

    /** The positions of the shown rows whose box is ticked. */
    private static String ticked(RecyclerView list) {
        // Only rows with a bound holder are read; rows off screen give null and are skipped, so
        // the result covers the shown rows only.
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            if (row != null && ((CheckBox) row.itemView.findViewById(R.id.check_del)).isChecked()) {
                rows.append(i).append(' ');
            }
        }
        // Positions are separated by spaces, so rows 0 and 2 give "0 2" and no ticked rows give
        // "".
        return rows.toString().trim();
    }
}
