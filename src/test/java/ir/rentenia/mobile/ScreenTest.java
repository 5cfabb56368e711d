/*
 * Reads the current window the way a user sees it. The view tree is walked for shown TextViews,
 * buttons are found by label and fields by hint, and the main looper is run after each action.
 * Robolectric runs posted main-thread work only when the looper is idled, so click, pick and
 * quantity idle it. waitFor keeps idling while replies from worker threads arrive.
 */
package ir.rentenia.mobile;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowAlertDialog;

/** Finds, types into and clicks the views a user sees, and waits for the app's replies. */
abstract class ScreenTest {
    MainActivity activity;

    /**
     * Depth-first, parents before children. EditText and Button are TextViews, so fields and
     * buttons come from the same walk, and isShown leaves out views under a hidden parent.
     */
    List<TextView> shown(View root) {
        List<TextView> found = new ArrayList<>();
        if (root instanceof TextView && root.isShown()) found.add((TextView) root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(shown(((ViewGroup) root).getChildAt(i)));
        }
        return found;
    }

    /**
     * Each shown text ends with a newline, so a test can match text that spans two views.
     */
    String screen() {
        StringBuilder text = new StringBuilder();
        for (TextView view : shown(activity.getWindow().getDecorView())) text.append(view.getText()).append('\n');
        return text.toString();
    }

    /**
     * The match is on the exact label, and the list follows view-tree order.
     */
    List<Button> buttons(String label) {
        List<Button> found = new ArrayList<>();
        for (TextView view : shown(activity.getWindow().getDecorView())) {
            if (view instanceof Button && view.getText().toString().equals(label)) found.add((Button) view);
        }
        return found;
    }

    /**
     * Clicks the first match, or fails with the screen's text when no button has that label.
     */
    void click(String label) {
        List<Button> found = buttons(label);
        if (found.isEmpty()) fail("no button " + label + " in\n" + screen());
        found.get(0).performClick();
        idle();
    }

    /**
     * Matches on the hint. index picks among fields that share a hint, in view-tree order, as the
     * two date fields do.
     */
    EditText field(View root, String hint, int index) {
        List<EditText> found = new ArrayList<>();
        for (TextView view : shown(root)) {
            if (view instanceof EditText && hint.equals(String.valueOf(view.getHint()))) found.add((EditText) view);
        }
        return found.get(index);
    }

    void type(String hint, String text) {
        field(activity.getWindow().getDecorView(), hint, 0).setText(text);
    }

    /**
     * Runs everything queued on the main looper, including runOnUiThread callbacks that worker
     * threads have already posted.
     */
    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls every 10 ms for up to 15 seconds and idles between checks so posted replies can run.
     * On timeout it fails with the screen's text.
     */
    void waitFor(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("waited for " + what + " in\n" + screen());
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    void waitFor(String text) {
        waitFor(() -> screen().contains(text), text);
    }

    /**
     * The latest dialog can be an earlier one that was already dismissed, so the check also
     * requires isShowing.
     */
    AlertDialog waitForDialog() {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), "a dialog");
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    void pick(int item) {
        shadowOf(waitForDialog()).clickOnItem(item);
        idle();
    }

    /** Types the quantity into the open quantity dialog and saves it. */
    void quantity(String count) {
        // The count field is in the dialog's own window, not the activity's, so the search starts
        // from the dialog's decor view.
        AlertDialog dialog = waitForDialog();
        field(dialog.getWindow().getDecorView(), "تعداد", 0).setText(count);
        Button save = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        assertNotNull(save);
        save.performClick();
        idle();
    }
}
