/*
 * Builds the app's right-to-left Android views in code and formats server values for display. An
 * instance wraps a Context, and dp converts density-independent sizes to pixels, so every padding,
 * margin, corner and border below scales with screen density. card, gap and equal append children
 * to a parent LinearLayout with their own layout params. Static helpers turn JSON fields into
 * display strings, render numbers and ISO instants in the fa-IR locale and Persian calendar, and
 * parse typed quantities written in any Unicode decimal digits.
 */
package ir.rentenia.mobile;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.icu.text.SimpleDateFormat;
import android.icu.util.ULocale;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.NumberFormat;
import java.time.Instant;
import java.util.Locale;

import org.json.JSONObject;

final class Ui {
    static final int WHITE = Color.WHITE;
    static final int PAPER = Color.rgb(245, 247, 241);
    static final int DARK = Color.rgb(19, 59, 49);
    static final int GREEN = Color.rgb(23, 102, 81);
    static final int MUTE = Color.rgb(74, 102, 89);
    static final int LINE = Color.rgb(216, 228, 220);
    static final int SOFT = Color.rgb(230, 240, 233);
    static final int ERROR = Color.rgb(145, 44, 37);

    private final Context context;
    Ui(Context context) { this.context = context; }

    /**
     * Rounds value times density, e.g. 12 at density 2.75 gives 33 pixels.
     */
    int dp(int value) {
        float scale = context.getResources().getDisplayMetrics().density;
        return Math.round(value * scale);
    }

    LinearLayout column() {
        LinearLayout view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        return view;
    }

    LinearLayout row() {
        LinearLayout view = new LinearLayout(context);
        view.setOrientation(LinearLayout.HORIZONTAL);
        view.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    /**
     * Returns the new card already attached to parent with an 8dp top margin, so the caller only
     * fills it.
     */
    LinearLayout card(LinearLayout parent) {
        LinearLayout c = column();
        c.setBackground(shape(WHITE, LINE, 14));
        c.setPadding(dp(13), dp(12), dp(13), dp(12));
        gap(parent, c, 8);
        return c;
    }

    void gap(LinearLayout parent, View child, int top) {
        // Each child spans the parent's width.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(top);
        parent.addView(child, params);
    }

    void equal(LinearLayout row, View child) {
        // Zero width with weight 1 splits the row equally among children added here; the start
        // margin is skipped for the first child, so 6dp gaps fall only between them.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        if (row.getChildCount() > 0) params.setMarginStart(dp(6));
        row.addView(child, params);
    }

    TextView title(String text) {
        TextView view = text(text, 20, DARK);
        view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    TextView text(String value, int size, int color) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG_RTL);
        view.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        view.setLineSpacing(dp(2), 1);
        return view;
    }

    EditText input(String placeholder, int type) {
        EditText field = new EditText(context);
        field.setHint(placeholder);
        field.setTextSize(15);
        field.setInputType(type);
        field.setSingleLine(true);
        field.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG_RTL);
        field.setPadding(dp(12), dp(9), dp(12), dp(9));
        field.setMinimumHeight(dp(48));
        field.setBackground(shape(WHITE, LINE, 9));
        return field;
    }

    Button button(String text, boolean primary, Runnable action) {
        Button button = new Button(context);
        button.setText(text);
        button.setAllCaps(false);
        button.setMinHeight(dp(46));
        button.setMinimumHeight(dp(46));
        button.setTextSize(14);
        // ColorStateList picks the first matching spec, so the disabled state comes first and the
        // empty array catches every other state: MUTE when disabled, otherwise white on primary
        // buttons and DARK on others.
        button.setTextColor(new ColorStateList(new int[][]{new int[]{-android.R.attr.state_enabled}, new int[0]}, new int[]{MUTE, primary ? WHITE : DARK}));
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(9), dp(7), dp(9), dp(7));
        // GREEN's RGB with alpha 0x33, a faint green press ripple over the fill shape.
        ColorStateList ripple = ColorStateList.valueOf(0x33176651);
        GradientDrawable shape = shape(primary ? GREEN : SOFT, 0, 9);
        button.setBackground(new RippleDrawable(ripple, shape, null));
        // The action runs on the click without the view; a null action throws only when clicked.
        button.setOnClickListener(v -> action.run());
        return button;
    }

    void status(TextView label, String message, boolean error) {
        label.setTextColor(error ? ERROR : MUTE);
        label.setText(message);
        // A null or empty message hides the label, so passing "" clears the status.
        label.setVisibility(message == null || message.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private GradientDrawable shape(int fill, int stroke, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        // A stroke color of 0 means no border, which is why button shapes pass 0.
        if (stroke != 0) drawable.setStroke(dp(1), stroke);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    static String value(JSONObject object, String key) {
        // isNull is true for both a missing key and JSON null, so neither becomes the text "null".
        return object.isNull(key) ? "" : object.optString(key, "");
    }

    static String money(JSONObject object, String key) {
        // A missing or null key shows a dash; a non-numeric value yields NaN from optDouble, which
        // number also turns into a dash.
        return object.isNull(key) ? "—" : number(object.optDouble(key));
    }

    static String number(double value) {
        if (!Double.isFinite(value)) return "—";
        NumberFormat format = NumberFormat.getNumberInstance(Locale.forLanguageTag("fa-IR"));
        // At most four fraction digits with fa-IR digits and grouping, e.g. 1234.56789 prints as
        // 1,234.5679 in Persian digits.
        format.setMaximumFractionDigits(4);
        return format.format(value);
    }

    static String date(String iso) {
        if (iso.isEmpty()) return "";
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd", new ULocale("fa_IR@calendar=persian"));
            format.setTimeZone(android.icu.util.TimeZone.getTimeZone("Asia/Tehran"));
            // Instant.parse needs a UTC instant such as one ending in Z; it is shifted to Tehran
            // time before the Persian calendar date is taken.
            return format.format(java.util.Date.from(Instant.parse(iso)));
        } catch (RuntimeException ignored) {
            return iso;
        }
    }

    static int quantity(String text) {
        // Surrounding whitespace is dropped and non-ASCII digits mapped, e.g. " ۱۲ " becomes "12".
        String value = asciiDigits(text.trim());
        // Rejects signs, decimals, empty text and more than seven digits, so parseInt cannot
        // overflow; 0 doubles as the invalid result, indistinguishable from a typed 0.
        if (!value.matches("[0-9]{1,7}")) return 0;
        int number = Integer.parseInt(value);
        return number <= 1_000_000 ? number : 0;
    }

    static String asciiDigits(String text) {
        StringBuilder builder = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            // Character.digit yields 0 to 9 for any Unicode decimal digit and -1 otherwise, so
            // other characters pass through unchanged.
            int digit = Character.digit(ch, 10);
            builder.append(digit >= 0 ? (char) ('0' + digit) : ch);
        }
        return builder.toString();
    }
}
