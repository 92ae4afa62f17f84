/*
 * Draws the home-screen widget: one add-expense button and up to three category shortcut buttons.
 * Shortcuts arrive from the plugin as a JSON array, are kept in private SharedPreferences, and are
 * read back whenever the views are rebuilt. Every button launches MainActivity with the
 * quick-expense action and a category id, which the plugin then picks up. Views are rebuilt on
 * system updates, after a package replacement, and right after each save.
 */
package com.raldefen.chitieu;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuickExpenseWidget extends AppWidgetProvider {
    static final String ACTION_QUICK_EXPENSE = "com.raldefen.chitieu.QUICK_EXPENSE";
    static final String CATEGORY_ID = "categoryId";
    private static final String PREFS = "quick_expense_widget";
    private static final String SHORTCUTS = "shortcuts";
    /**
     * Shortcut index i in the stored array is drawn on BUTTONS[i]. Entries beyond the third are
     * never shown.
     */
    private static final int[] BUTTONS = {
        R.id.widget_shortcut_one,
        R.id.widget_shortcut_two,
        R.id.widget_shortcut_three
    };

    static void saveShortcuts(Context context, JSONArray shortcuts) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(SHORTCUTS, shortcuts.toString())
            .apply();
        // apply writes to disk in the background, but the in-memory preferences already hold the
        // new value, so refresh reads it.
        refresh(context);
    }

    private static void refresh(Context context) {
        final AppWidgetManager manager = AppWidgetManager.getInstance(context);
        final int[] widgets = manager.getAppWidgetIds(new ComponentName(context, QuickExpenseWidget.class));
        // The update is skipped when no widget of this app is on the home screen.
        if (widgets.length > 0) manager.updateAppWidget(widgets, buildViews(context));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // After an app update the widgets are redrawn, so their views and PendingIntents match the
        // installed code.
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) refresh(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] widgets) {
        manager.updateAppWidget(widgets, buildViews(context));
    }

    private static RemoteViews buildViews(Context context) {
        final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_quick_expense);
        JSONArray shortcuts;
        try {
            // A missing key defaults to an empty array, and unreadable JSON is treated the same
            // way. Both cases show no shortcuts.
            shortcuts = new JSONArray(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(SHORTCUTS, "[]"));
        } catch (JSONException ignored) {
            shortcuts = new JSONArray();
        }

        // The main button uses request code 0 and an empty category. Shortcuts use codes 1 to 3,
        // so each keeps its own PendingIntent.
        views.setOnClickPendingIntent(R.id.widget_add_expense, openExpense(context, 0, ""));
        views.setViewVisibility(R.id.widget_shortcuts, shortcuts.length() == 0 ? View.GONE : View.VISIBLE);
        for (int index = 0; index < BUTTONS.length; index++) {
            final JSONObject shortcut = shortcuts.optJSONObject(index);
            views.setViewVisibility(BUTTONS[index], shortcut == null ? View.GONE : View.VISIBLE);
            if (shortcut == null) continue;
            views.setTextViewText(BUTTONS[index], shortcut.optString("name"));
            // index + 1 keeps the request code distinct from the main button's. With
            // FLAG_UPDATE_CURRENT, a shared code would let one button's category extra overwrite
            // another's.
            views.setOnClickPendingIntent(BUTTONS[index], openExpense(context, index + 1, shortcut.optString("id")));
        }
        return views;
    }

    private static PendingIntent openExpense(Context context, int requestCode, String categoryId) {
        final Intent intent = new Intent(context, MainActivity.class)
            .setAction(ACTION_QUICK_EXPENSE)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(CATEGORY_ID, categoryId);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same code.
        // FLAG_IMMUTABLE stops the launcher from altering the intent.
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
