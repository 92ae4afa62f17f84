/*
 * Starts the app with Robolectric as the Android host and prints what came up, then places the
 * home-screen widget and prints its buttons. Run with: mvn -B -q test -Dtest=StartApp
 */
package com.raldefen.chitieu;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        // setup() takes the activity through create, start and resume, so the bridge and its
        // WebView exist before they are queried below.
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Prints the address the bridge loaded into the WebView.
        System.out.println("Loaded URL: " + shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        System.out.println("Plugin MonyNative registered: " + (activity.getBridge().getPlugin("MonyNative") != null));

        final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(activity));
        // The view comes from the shadow manager for the id that createWidget returns.
        final View widget = widgets.getViewFor(widgets.createWidget(QuickExpenseWidget.class, R.layout.widget_quick_expense));
        System.out.println("Widget placed; shortcut row " + (widget.findViewById(R.id.widget_shortcuts).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        // Each of these four ids is read as a TextView. A view marked not visible gets "(hidden)"
        // after its text.
        for (int id : new int[] {R.id.widget_add_expense, R.id.widget_shortcut_one, R.id.widget_shortcut_two, R.id.widget_shortcut_three}) {
            final TextView button = widget.findViewById(id);
            // The resource entry name labels each line by its layout id rather than by its number.
            System.out.println("  " + activity.getResources().getResourceEntryName(id) + ": \"" + button.getText() + "\"" + (button.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        }
    }
}
