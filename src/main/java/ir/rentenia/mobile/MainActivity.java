/*
 * The app's one activity. It keeps the account (server address, token and name) in
 * SharedPreferences, shows sign in or home, and lends the screens what they share: screen builds a
 * scrolling page with a header and back button, request runs an API call on a worker thread and
 * answers on the main thread, and choices shows a pick list. back holds the current page's back
 * action; null means the page is home or sign in, where back leaves the app.
 */
package ir.rentenia.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.Instant;
import java.util.function.Consumer;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MainActivity extends Activity {
    final Ui ui = new Ui(this);
    BrowseScreens browse;
    DraftScreen draft;
    private SharedPreferences account;
    private Runnable back;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        account = getSharedPreferences("account", MODE_PRIVATE);
        browse = new BrowseScreens(this);
        draft = new DraftScreen(this);
        // A kept token means the user signed in before, so sign in is skipped.
        if (account.getString("token", "").isEmpty()) showSignIn();
        else showHome();
    }

    @Override
    public void onBackPressed() {
        // Leaving the draft while its order is being posted would lose the reply.
        if (draft.isSaving()) return;
        if (back == null) super.onBackPressed();
        else back.run();
    }

    /**
     * A page whose back action, from its button or the device's key, is back, or home when back
     * is null.
     */
    LinearLayout screen(String title, String subtitle, Runnable back) {
        return page(title, subtitle, back == null ? this::showHome : back);
    }

    private LinearLayout page(String title, String subtitle, Runnable back) {
        this.back = back;
        LinearLayout page = ui.column();
        page.setPadding(ui.dp(16), ui.dp(14), ui.dp(16), ui.dp(24));
        LinearLayout header = ui.row();
        LinearLayout names = ui.column();
        names.addView(ui.title(title));
        if (!subtitle.isEmpty()) ui.gap(names, ui.text(subtitle, 14, Ui.MUTE), 2);
        ui.equal(header, names);
        if (back != null) header.addView(ui.button("بازگشت", false, this::onBackPressed));
        page.addView(header);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Ui.PAPER);
        scroll.addView(page);
        setContentView(scroll);
        return page;
    }

    String accountName() {
        return account.getString("name", "");
    }

    /**
     * Today in Tehran as a Persian date with ASCII digits, such as 1403/07/05.
     */
    String today() {
        return Ui.asciiDigits(Ui.date(Instant.now().toString()));
    }

    /**
     * GET when body is null, else POST. ok gets the parsed JSONObject or JSONArray; fail gets a
     * message to show, the server's own when it sent one.
     */
    void request(String path, JSONObject body, Consumer<Object> ok, Consumer<String> fail) {
        ApiClient client = new ApiClient(account.getString("server", ""), account.getString("token", ""));
        new Thread(() -> {
            try {
                Object reply = new JSONTokener(client.send(path, body)).nextValue();
                runOnUiThread(() -> ok.accept(reply));
            } catch (ApiClient.Refused e) {
                runOnUiThread(() -> fail.accept(e.getMessage()));
            } catch (Exception e) {
                runOnUiThread(() -> fail.accept("ارتباط با سرور برقرار نشد. نشانی سرور و اینترنت را بررسی کنید."));
            }
        }).start();
    }

    void choices(String title, JSONArray items, Function<JSONObject, String> label, Consumer<JSONObject> chosen) {
        String[] names = new String[items.length()];
        for (int index = 0; index < names.length; index++) names[index] = label.apply(items.optJSONObject(index));
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setItems(names, (dialog, which) -> chosen.accept(items.optJSONObject(which)))
                .setNegativeButton("انصراف", null)
                .show();
    }

    /**
     * For example data("id", 5, "name", null) gives {"id": 5, "name": null}.
     */
    static JSONObject data(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        try {
            for (int index = 0; index < keysAndValues.length; index += 2) {
                Object value = keysAndValues[index + 1];
                object.put((String) keysAndValues[index], value == null ? JSONObject.NULL : value);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object;
    }

    void showOrder(long id) {
        browse.showDocument(id, false, () -> browse.showOrders(false));
    }

    private void showSignIn() {
        LinearLayout page = page("ورود", "فروش گرم", null);
        LinearLayout card = ui.card(page);
        EditText server = ui.input("نشانی سرور", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        server.setText(account.getString("server", ""));
        EditText user = ui.input("نام کاربری", InputType.TYPE_CLASS_TEXT);
        EditText password = ui.input("رمز عبور", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        card.addView(server);
        ui.gap(card, user, 8);
        ui.gap(card, password, 8);
        TextView status = ui.text("", 14, Ui.MUTE);
        ui.status(status, "", false);
        ui.gap(card, status, 6);
        Button[] enter = new Button[1];
        enter[0] = ui.button("ورود", true, () -> {
            String address = server.getText().toString().trim();
            String name = user.getText().toString().trim();
            String secret = password.getText().toString();
            if (address.isEmpty() || name.isEmpty() || secret.isEmpty()) {
                ui.status(status, "نشانی سرور، نام کاربری و رمز عبور را وارد کنید.", true);
                return;
            }
            // The address is kept before the call, since request reads it from the settings.
            account.edit().putString("server", address).apply();
            enter[0].setEnabled(false);
            ui.status(status, "در حال ورود…", false);
            request("/api/mobile/v1/auth/login", data("userName", name, "password", secret), reply -> {
                JSONObject signedIn = (JSONObject) reply;
                account.edit().putString("token", Ui.value(signedIn, "token")).putString("name", Ui.value(signedIn, "name")).apply();
                showHome();
            }, error -> {
                ui.status(status, error, true);
                enter[0].setEnabled(true);
            });
        });
        ui.gap(card, enter[0], 10);
    }

    private void showHome() {
        LinearLayout page = page("فروش گرم", accountName(), null);
        LinearLayout card = ui.card(page);
        card.addView(ui.button("سفارش جدید", true, draft::show));
        ui.gap(card, ui.button("سفارش\u200cهای من", false, () -> browse.showOrders(false)), 8);
        ui.gap(card, ui.button("فاکتورهای من", false, () -> browse.showOrders(true)), 8);
        ui.gap(card, ui.button("حواله\u0654 من", false, browse::showNote), 8);
        ui.gap(card, ui.button("خروج از حساب", false, this::signOut), 8);
    }

    private void signOut() {
        if (draft.isSaving()) return;
        Runnable leave = () -> {
            account.edit().remove("token").remove("name").apply();
            browse.clear();
            draft.clear();
            showSignIn();
        };
        // Signing out drops the draft, so the user is asked first when it has items.
        if (!draft.hasItems()) leave.run();
        else new AlertDialog.Builder(this)
                .setTitle("خروج از حساب")
                .setMessage("اقلام سفارش در دست ثبت پاک می\u200cشوند.")
                .setPositiveButton("خروج", (dialog, which) -> leave.run())
                .setNegativeButton("انصراف", null)
                .show();
    }
}
