/*
 * Gives the web layer three native services. It hands over quick-expense launches from the
 * home-screen widget, stores up to three widget shortcuts, and writes text to a user-picked
 * document. Widget launches are recorded in pendingCategory and announced by an empty event. The
 * page then pulls them once through takeQuickExpense. saveFile opens the system picker, and
 * filePicked later writes the call's text to the chosen file.
 */
package com.raldefen.chitieu;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "MonyNative")
public class MonyNativePlugin extends Plugin {
    /**
     * Null means nothing is waiting. An empty string means a plain add-expense tap with no
     * category.
     */
    private String pendingCategory;

    @Override
    protected void handleOnNewIntent(Intent intent) {
        if (!QuickExpenseWidget.ACTION_QUICK_EXPENSE.equals(intent.getAction())) return;
        final String categoryId = intent.getStringExtra(QuickExpenseWidget.CATEGORY_ID);
        // Clearing the action means a later read of this same intent no longer matches the
        // quick-expense action.
        intent.setAction(null);
        synchronized (this) {
            pendingCategory = categoryId == null ? "" : categoryId;
        }
        // The event carries no data. Listeners must call takeQuickExpense to read and consume the
        // pending category.
        notifyListeners("quickExpense", new JSObject());
    }

    @PluginMethod
    public synchronized void takeQuickExpense(PluginCall call) {
        final JSObject result = new JSObject();
        result.put("pending", pendingCategory != null);
        if (pendingCategory != null) result.put(QuickExpenseWidget.CATEGORY_ID, pendingCategory);
        pendingCategory = null;
        call.resolve(result);
    }

    @PluginMethod
    public void setWidgetShortcuts(PluginCall call) {
        final JSArray requested = call.getArray("shortcuts");
        final JSONArray shortcuts = new JSONArray();
        if (requested != null) {
            // Only the first three entries are examined, and invalid ones are skipped without
            // pulling in later ones. For four entries where the first lacks a name, two shortcuts
            // are kept.
            for (int index = 0; index < Math.min(requested.length(), 3); index++) {
                final JSONObject shortcut = requested.optJSONObject(index);
                if (shortcut == null || shortcut.optString("id").isEmpty() || shortcut.optString("name").isEmpty()) continue;
                shortcuts.put(shortcut);
            }
        }
        // A missing or all-invalid array still saves an empty list, which hides the widget's
        // shortcut row.
        QuickExpenseWidget.saveShortcuts(getContext(), shortcuts);
        call.resolve();
    }

    @PluginMethod
    public void saveFile(PluginCall call) {
        final String name = call.getString("name");
        final String type = call.getString("type");
        // The text is only checked here. It is read again in filePicked from the same saved call.
        if (name == null || type == null || call.getString("text") == null) {
            call.reject("Thiếu nội dung tệp");
            return;
        }
        final Intent request = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        request.addCategory(Intent.CATEGORY_OPENABLE);
        request.setType(type);
        request.putExtra(Intent.EXTRA_TITLE, name);
        // "filePicked" must match the name of the @ActivityCallback method below.
        startActivityForResult(call, request, "filePicked");
    }

    @ActivityCallback
    private void filePicked(PluginCall call, ActivityResult result) {
        if (call == null) return;
        final Uri uri = result.getData() == null ? null : result.getData().getData();
        // A cancelled picker is not an error. It resolves with saved false rather than rejecting.
        final boolean saved = result.getResultCode() == Activity.RESULT_OK && uri != null;
        if (saved) {
            // Mode "wt" truncates the file, so overwriting a longer file leaves no old trailing
            // bytes.
            try (OutputStream stream = getContext().getContentResolver().openOutputStream(uri, "wt")) {
                if (stream == null) throw new IOException("File provider returned no stream");
                stream.write(call.getString("text", "").getBytes(StandardCharsets.UTF_8));
            } catch (IOException | SecurityException error) {
                call.reject("Không lưu được tệp", error);
                return;
            }
        }
        JSObject output = new JSObject();
        output.put("saved", saved);
        call.resolve(output);
    }
}
