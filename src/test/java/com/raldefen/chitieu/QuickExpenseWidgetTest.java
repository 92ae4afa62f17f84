/*
 * Exercises the quick-expense home-screen widget under Robolectric's shadow widget manager.
 * Shortcuts reach the widget either from the page's setWidgetShortcuts call or by writing JSON
 * straight into the "quick_expense_widget" preferences. A redraw then comes from the plugin call
 * itself or from a system update or package-replaced broadcast. drawn() turns the resulting views
 * into a compact string, and the last test taps the buttons to check the launch intent each one
 * builds.
 */
package com.raldefen.chitieu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class QuickExpenseWidgetTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * The shadow holds the views of placed widgets, which drawn() and the tap test read back.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));

    private int place() {
        // Placing the widget runs its first draw and returns the widget id.
        return widgets.createWidget(QuickExpenseWidget.class, R.layout.widget_quick_expense);
    }

    /** The shortcut row and each button as drawn: its text, or "-" when hidden. */
    private String drawn(int widget) {
        final View view = widgets.getViewFor(widget);
        final StringBuilder shown = new StringBuilder();
        for (int id : new int[] {R.id.widget_shortcuts, R.id.widget_add_expense, R.id.widget_shortcut_one, R.id.widget_shortcut_two, R.id.widget_shortcut_three}) {
            final View button = view.findViewById(id);
            // The shortcut row is a container and has no text, so it prints "row" when visible.
            // For example, only the add button showing gives "-|Thêm chi tiêu|-|-|-|".
            shown.append(button.getVisibility() != View.VISIBLE ? "-" : button instanceof TextView ? ((TextView) button).getText() : "row").append('|');
        }
        return shown.toString();
    }

    private void store(String shortcuts) {
        // commit() writes synchronously, so the widget reads the new value on its next redraw.
        context.getSharedPreferences("quick_expense_widget", Context.MODE_PRIVATE).edit().putString("shortcuts", shortcuts).commit();
    }

    @Test
    public void placedWithNothingStoredShowsAddButtonOnly() {
        assertEquals("-|Thêm chi tiêu|-|-|-|", drawn(place()));
    }

    @Test
    public void pageShortcutsAreStoredAndRedrawn() throws Exception {
        final int widget = place();
        final Page page = new Page(new Intent());
        // Only the second entry has both an id and a name. The expected drawing shows that the
        // fourth entry, though complete, gets no button.
        page.call("setWidgetShortcuts", "{\"shortcuts\":[{\"id\":\"1\"},{\"id\":\"2\",\"name\":\"Ăn uống\"},"
            + "{\"name\":\"Xăng\"},{\"id\":\"4\",\"name\":\"Nhà\"}]}");
        assertEquals("row|Thêm chi tiêu|Ăn uống|-|-|", drawn(widget));
        // Empty options clear the shortcuts, which hides the row again.
        page.call("setWidgetShortcuts", "{}");
        assertEquals("-|Thêm chi tiêu|-|-|-|", drawn(widget));
    }

    @Test
    public void systemUpdateAndPackageReplacedRedrawFromStore() {
        final int widget = place();
        store("[{\"id\":\"1\",\"name\":\"Cà phê\"}]");
        // An explicit update broadcast for this widget id makes the widget redraw from whatever is
        // stored.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(context, QuickExpenseWidget.class)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widget}));
        // Broadcasts are delivered on the main looper, so it is run before the views are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("row|Thêm chi tiêu|Cà phê|-|-|", drawn(widget));

        // Stored text that is not JSON must fall back to the add button alone rather than fail the
        // redraw.
        store("not json");
        context.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setClass(context, QuickExpenseWidget.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("-|Thêm chi tiêu|-|-|-|", drawn(widget));
    }

    @Test
    public void tapsLaunchQuickExpenseWithTheirCategory() {
        store("[{\"id\":\"1\",\"name\":\"Cà phê\"},{\"id\":\"2\",\"name\":\"Ăn uống\"}]");
        final View view = widgets.getViewFor(place());
        // Each pair is a button id and the category it should launch with; 0 stands for the add
        // button's empty category.
        for (int[] tap : new int[][] {{R.id.widget_shortcut_two, 2}, {R.id.widget_add_expense, 0}, {R.id.widget_shortcut_one, 1}}) {
            view.findViewById(tap[0]).performClick();
            // Taking the started activity removes it, so each tap is checked against its own
            // launch.
            final Intent launched = shadowOf(context).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), launched.getComponent().getClassName());
            assertEquals("com.raldefen.chitieu.QUICK_EXPENSE", launched.getAction());
            assertEquals(tap[1] == 0 ? "" : String.valueOf(tap[1]), launched.getStringExtra("categoryId"));
        }
    }
}
