/*
 * Robolectric tests that call the helper classes directly: StringUtil's text functions,
 * ActiviyController closing launched screens, CachefileYc's lookup that either downloads a page or
 * returns its cached file together with its static list of download threads, and
 * FileDownloadThread filling one block of a file. The cache and download tests fetch the expected
 * bytes from the server with ask and compare them with what landed on disk.
 */
package solbeto.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import solbeto.com.search.SearchListActivity;
import solbeto.com.user.LoginActivity;
import solbeto.com.user.MineActivity;
import solbeto.com.mode.ActiviyController;
import solbeto.com.utils.CachefileYc;
import solbeto.com.utils.FileDownloadThread;
import solbeto.com.utils.StringUtil;

/** The helpers the screens rest on. */
public class RulesTest extends AppTestCase {
    private static final String APK = "http://media.example/download/huiben-1.1.apk";

    @Test
    public void stringHelpers() {
        assertEquals("小熊...", StringUtil.subStringCN("小熊过河的故事", 8));
        assertEquals("abc", StringUtil.subStringCN("abc", 8));
        assertEquals("3小熊在哪里", StringUtil.subStringdel("第3题【单选】：小熊在哪里"));
        assertEquals("多选", StringUtil.gettype("第2题【多选】："));
        assertEquals("", StringUtil.gettype("说一说"));
        // getnum keeps only digits and dots, so " a1.5b2 " gives "1.52".
        assertEquals("1.52", StringUtil.getnum(" a1.5b2 "));
        String random = StringUtil.getRandomString(5);
        assertTrue(random.matches("\\d+[a-zA-Z0-9]{5}"));
        // 125000 ms is 2 minutes 5 seconds, formatted as 02:05.
        assertEquals("02:05", StringUtil.formatDuration(125_000));
        assertEquals("ab汉字", StringUtil.removeReg("ab12汉字!", null));
        assertEquals("ab", StringUtil.removeReg("a1b2", "\\d"));
        // The served clip lasts 1000 ms, read back as "00:01" and as 1000.
        assertEquals("00:01", StringUtil.getMusicDuration("http://media.example/mp3/101_1.mp3"));
        assertEquals(1000, StringUtil.getMusicLongDuration("http://media.example/mp3/101_1.mp3"));
    }

    @Test
    public void controllerClosesAllScreensOrTheNewestOpenOnes() {
        SearchListActivity oldest = launch(SearchListActivity.class, new Intent());
        LoginActivity middle = launch(LoginActivity.class, new Intent());
        MineActivity newest = launch(MineActivity.class, new Intent());
        newest.finish();
        // With the newest screen already finished, finish_num(1) closes the newest one still open,
        // the middle one, and leaves the oldest.
        ActiviyController.finish_num(1);
        assertTrue(middle.isFinishing());
        assertFalse(oldest.isFinishing());
        ActiviyController.finishAll();
        assertTrue(oldest.isFinishing());
    }

    @Test
    public void cacheSavesAPageBesideTheCacheDirectoryAndCountsDownloadsInCallOrder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String url = "http://img.example/page/102_1.jpg";
        String name = CachefileYc.GetMD5Code("102_1");
        assertEquals("lower-case hex MD5", 32, name.length());
        // The thread list is static and shared, so it is cleared to make the indexes below start
        // at 0.
        CachefileYc.allFileDownloadThread.clear();
        assertEquals(url, CachefileYc.findandsave(context, url, name, ".jpg"));
        waitFor("the download", CachefileYc::isCompletedall);
        assertTrue(CachefileYc.isCompleted(0));
        // The file sits beside the cache directory rather than in it, because the name is appended
        // to the directory path without a separator.
        File saved = new File(context.getExternalCacheDir() + name + ".jpg");
        assertArrayEquals(ask(url, null), Files.readAllBytes(saved.toPath()));
        assertEquals("file://" + saved.getAbsolutePath(), CachefileYc.findandsave(context, url, name, ".jpg"));
        CachefileYc.findandsave(context, "http://img.example/page/102_2.jpg", CachefileYc.GetMD5Code("102_2"), ".jpg");
        assertTrue("a cached page counts as done", CachefileYc.isCompleted(1));
        // Each lookup adds one entry: the repeated cached lookup is entry 1, already done, and the
        // 102_2 lookup is entry 2, giving three.
        assertEquals(3, CachefileYc.allFileDownloadThread.size());
        waitFor("the third download", () -> CachefileYc.isCompleted(2));
    }

    @Test
    public void downloadThreadFillsOnlyItsOwnBlock() throws Exception {
        byte[] whole = ask(APK, null);
        File file = File.createTempFile("part", ".apk");
        // length / 3 + 1 makes three blocks cover the whole file; with 1000 bytes a block is 334,
        // and thread index 2 fills bytes 334 to 667.
        int block = whole.length / 3 + 1;
        FileDownloadThread second = new FileDownloadThread(new URL(APK), file, block, 2);
        second.start();
        second.join();
        assertTrue(second.isCompleted());
        assertEquals(block, second.getDownloadLength());
        byte[] got = Files.readAllBytes(file.toPath());
        assertEquals(2 * block, got.length);
        assertArrayEquals(Arrays.copyOfRange(whole, block, 2 * block), Arrays.copyOfRange(got, block, 2 * block));
        // No thread wrote the first block, so it stays zeros and the file ends where the second
        // block ends.
        assertArrayEquals(new byte[block], Arrays.copyOfRange(got, 0, block));
    }
}
