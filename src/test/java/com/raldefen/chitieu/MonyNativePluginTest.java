/*
 * Drives the MonyNative plugin the way the web page would, through Page's bridge messages. It
 * covers a quick-expense category handed over on a cold start and on a warm relaunch, and the
 * saveFile flow through the system document picker. Page numbers callback ids per instance
 * ("call1", "call2", …), so each test reads each answer by the order in which its calls were
 * posted.
 */
package com.raldefen.chitieu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MonyNativePluginTest {
    /**
     * An empty category id is still a valid quick expense; it launches without a preset category.
     */
    private static Intent quickExpense(String categoryId) {
        return new Intent(QuickExpenseWidget.ACTION_QUICK_EXPENSE).putExtra(QuickExpenseWidget.CATEGORY_ID, categoryId);
    }

    @Test
    public void coldStartLeavesCategoryPendingOnce() throws Exception {
        final Page page = new Page(quickExpense("food"));
        final JSONObject first = page.call("takeQuickExpense", "{}").getJSONObject("data");
        assertTrue(first.getBoolean("pending"));
        assertEquals("food", first.getString("categoryId"));
        // The first take consumes the pending category, so a second take reports nothing pending.
        assertFalse(page.call("takeQuickExpense", "{}").getJSONObject("data").getBoolean("pending"));
    }

    @Test
    public void warmLaunchFiresEventToListener() throws Exception {
        final Page page = new Page(new Intent());
        // The listener's answers carry the callback id returned here.
        final String listener = page.post("addListener", "{\"eventName\":\"quickExpense\"}");
        // Delivering a new intent to the running activity is the warm-launch path, unlike the cold
        // start in the constructor.
        page.controller.newIntent(quickExpense(""));
        // The quickExpense event arrives as an answer to the listener's callback.
        assertTrue(page.answer(listener).getBoolean("success"));
        final JSONObject taken = page.call("takeQuickExpense", "{}").getJSONObject("data");
        assertTrue(taken.getBoolean("pending"));
        // On a warm launch the empty id is kept as "" rather than dropped.
        assertEquals("", taken.getString("categoryId"));
    }

    /**
     * Posts a saveFile call and waits for the picker that it starts.
     */
    private static Intent openPicker(Page page) throws Exception {
        page.post("saveFile", "{\"name\":\"chi-tieu.csv\",\"type\":\"text/csv\",\"text\":\"Phở,50000\"}");
        // Polls up to 500 times at 10 ms, about five seconds, because post can return before the
        // picker has been started. Peeking leaves the request in the queue.
        for (int wait = 0; wait < 500 && shadowOf(page.activity).peekNextStartedActivityForResult() == null; wait++) Thread.sleep(10);
        // Taking the request removes it, so a later openPicker on the same page finds only its own
        // picker.
        return shadowOf(page.activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void saveFileWritesPickedDocument() throws Exception {
        final Page page = new Page(new Intent());
        final Intent picker = openPicker(page);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("text/csv", picker.getType());
        assertEquals("chi-tieu.csv", picker.getStringExtra(Intent.EXTRA_TITLE));

        final File file = File.createTempFile("export", ".csv");
        // The older content is longer than the new text, so the final equality proves the file is
        // truncated, not just overwritten at its start.
        Files.writeString(file.toPath(), "an older and much longer content");
        shadowOf(page.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // This is the page's first post, hence "call1".
        assertTrue(page.answer("call1").getJSONObject("data").getBoolean("saved"));
        assertEquals("Phở,50000", Files.readString(file.toPath()));
    }

    @Test
    public void saveFileCancelledOrFailedOrIncomplete() throws Exception {
        final Page page = new Page(new Intent());
        shadowOf(page.activity).receiveResult(openPicker(page), Activity.RESULT_CANCELED, null);
        // A cancelled picker still answers, with saved false rather than an error.
        assertFalse(page.answer("call1").getJSONObject("data").getBoolean("saved"));

        // The folder does not exist, so opening this document for writing fails.
        final Uri unwritable = Uri.fromFile(new File("/nonexistent/folder/export.csv"));
        shadowOf(page.activity).receiveResult(openPicker(page), Activity.RESULT_OK, new Intent().setData(unwritable));
        // The second openPicker posted the page's second call.
        final JSONObject failed = page.answer("call2");
        assertFalse(failed.getBoolean("success"));
        assertEquals("Không lưu được tệp", failed.getJSONObject("error").getString("message"));

        // Without a text field, the call is rejected before any picker is started, as the null
        // check below confirms.
        final JSONObject rejected = page.call("saveFile", "{\"name\":\"chi-tieu.csv\",\"type\":\"text/csv\"}");
        assertEquals("Thiếu nội dung tệp", rejected.getJSONObject("error").getString("message"));
        assertNull(shadowOf(page.activity).getNextStartedActivityForResult());
    }
}
