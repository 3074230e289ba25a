/*
 * Checks the BaseConfiguration key-value store, AlertUtil dialogs, resource lookup by name and how
 * LogUtil splits messages between the system log and a file. The settings tests write through one
 * instance and read through a new one, to show that values persist. The alert test idles the main
 * looper so the button's dismiss takes effect. The log test changes the static LEVEL and restores
 * it in finally, because every test shares that value.
 */
package com.cyrorel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;

import com.cyrorel.R;
import com.cyrorel.os.MyEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        MyEngine.getEngine().init(app);
    }

    @Test
    public void settingsStoreAndReadBack() {
        BaseConfiguration config = new BaseConfiguration(app);
        assertTrue(config.putString("s", "text"));
        assertTrue(config.putInt("i", 7));
        assertTrue(config.putFloat("f", 1.5f));
        // 1 << 40 is beyond the int range, so this really tests a long round trip.
        assertTrue(config.putLong("l", 1L << 40));
        assertTrue(config.putBoolean("b", true));
        assertEquals("text", config.getString("s", null));
        assertEquals(7, config.getInt("i", 0));
        assertEquals(1.5f, config.getFloat("f", 0f), 0f);
        assertEquals(1L << 40, config.getLong("l", 0));
        assertTrue(config.getBoolean("b", false));
        // Another type than the stored one gives the default.
        assertEquals("def", config.getString("i", "def"));
        assertEquals(3, config.getInt("s", 3));

        Map<String, ?> all = config.getAll();
        // Five keys, each stored once with its own type.
        assertEquals(5, all.size());
        assertEquals(7, all.get("i"));
        assertTrue(config.clear("i"));
        assertFalse(config.contains("i"));
        assertTrue(config.clearAll());
        assertTrue(config.getAll().isEmpty());
    }

    @Test
    public void pendingPutsWaitForCommit() {
        BaseConfiguration config = new BaseConfiguration(app);
        // false defers the write, so contains finds nothing until commit.
        assertTrue(config.putString("a", "1", false));
        assertTrue(config.putInt("b", 2, false));
        assertFalse(config.contains("a"));
        assertTrue(config.commit());
        // A new instance reads the committed value, so it was stored, not only kept in memory.
        assertEquals("1", new BaseConfiguration(app).getString("a", null));

        // A later commit, here clear's, writes a pending put too.
        config.putBoolean("c", true, false);
        config.clear("a");
        assertTrue(config.getBoolean("c", false));
        assertFalse(config.contains("a"));
    }

    @Test
    public void alertShowsTextAndDismissingButton() {
        // The name lookup must give the generated id, so ResUtil finds the library's own strings.
        assertEquals(R.string.cyrorel_http_ok, ResUtil.getStringId("cyrorel_http_ok"));
        AlertUtil.show(app, "title", "content");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("title", shadowOf(dialog).getTitle().toString());
        assertEquals("content", shadowOf(dialog).getMessage().toString());
        // The positive button text is checked literally against the expected Chinese label.
        assertEquals("确定", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click posts the dismiss to the main looper, which must be idled before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        // The overload with only content still gets the same positive button.
        AlertUtil.show(app, "only content");
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("only content", shadowOf(second).getMessage().toString());
        assertEquals("确定", second.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void logGoesToLogAtLevelAndToFileBelow() throws Exception {
        File file = new File(app.getFilesDir(), "log.txt");
        try {
            // At WARN the w call goes to the log, while d goes only to the file, as the asserts
            // below show.
            LogUtil.LEVEL = LogUtil.WARN;
            LogUtil.w("Tag", "printed");
            LogUtil.d("Tag", "saved");
            LogUtil.e("Tag", "failed", new IllegalStateException("boom"));
            // At NOTHING this second error prints nothing, so the log holds two entries, not
            // three.
            LogUtil.LEVEL = LogUtil.NOTHING;
            LogUtil.e("Tag", "failed", new IllegalStateException("boom"));
        } finally {
            LogUtil.LEVEL = LogUtil.VERBOSE;
        }
        // Both messages that were printed carry the application prefix on their tag.
        assertEquals(2, ShadowLog.getLogsForTag(LogUtil.APPLICATION_NAME + "Tag").size());
        assertEquals("printed", ShadowLog.getLogsForTag("Tag").get(0).msg);

        // The file holds the debug line, the error line, then the exception and its stack trace.
        String[] lines = new String(Files.readAllBytes(file.toPath()), "UTF-8").split("\n");
        // Each line opens with the date and time, then the level word, the tag and the message.
        assertTrue(lines[0], lines[0].matches("\\d{4}-\\d\\d-\\d\\d [\\d:.]+ debug Tag: saved"));
        assertTrue(lines[1], lines[1].endsWith(" error Tag: failed"));
        assertEquals("java.lang.IllegalStateException: boom", lines[2]);
        // The first stack frame is this test method, where the exception was created.
        assertTrue(lines[3].trim().startsWith("at com.cyrorel.utils.UtilsTest"));
    }
}
