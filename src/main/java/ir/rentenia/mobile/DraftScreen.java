/*
 * Runs a sales-order draft screen: the user picks a customer, optionally a distributor, then adds
 * products with quantities, and each change asks the server for a price quote before the order can
 * be posted. Draft lines live in an insertion-ordered map keyed by product id. calculate posts
 * those lines for a quote, render rebuilds the item cards from the draft plus the quote, and
 * submit posts the same lines with a request id. A revision counter lets quote callbacks drop
 * stale results, and a saving flag blocks edits while an order post is outstanding. Most methods
 * touch views that show creates, so show must run first.
 */
package ir.rentenia.mobile;

import android.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class DraftScreen {
    private final MainActivity app;
    private final Ui ui;
    /**
     * Keyed by product id, so adding a product already in the draft replaces its line in place
     * rather than duplicating it; insertion order fixes the order of cards and of the posted
     * lines.
     */
    private final Map<String, DraftLine> items = new LinkedHashMap<>();
    private JSONObject customer;
    private JSONObject distributor;
    private JSONArray distributors = new JSONArray();
    private JSONObject quote;
    /**
     * Sent with the order post. It is regenerated on every draft change, distributor choice and
     * clear, but not on a failed submit, so retrying an unchanged draft sends the same id.
     */
    private String requestId = UUID.randomUUID().toString();
    /**
     * Raised by calculate and by clear; a quote callback compares the value it captured so only
     * the latest request's result is applied.
     */
    private int revision;
    /**
     * True from submit until the order post fails or clear runs after success.
     */
    private boolean saving;

    private TextView status;
    private TextView quoteStatus;
    private TextView selected;
    private TextView totals;
    private EditText customerSearch;
    private EditText productSearch;
    private Button distributorButton;
    private Button productFind;
    private Button save;
    private Button recalculate;
    private LinearLayout itemList;

    /**
     * Immutable, so a quantity change puts a new line under the same product id.
     */
    private static final class DraftLine {
        final JSONObject product;
        final int quantity;

        DraftLine(JSONObject product, int quantity) {
            this.product = product;
            this.quantity = quantity;
        }
    }

    DraftScreen(MainActivity app) {
        this.app = app;
        ui = app.ui;
    }

    boolean hasItems() {
        return !items.isEmpty();
    }

    boolean isSaving() {
        return saving;
    }

    /**
     * Resets the draft after a successful order. Raising revision makes any quote response still
     * in flight be ignored.
     */
    void clear() {
        customer = null;
        distributor = null;
        distributors = new JSONArray();
        quote = null;
        items.clear();
        requestId = UUID.randomUUID().toString();
        saving = false;
        revision++;
    }

    void show() {
        LinearLayout screen = app.screen("سفارش جدید", "فروش گرم", null);
        status = ui.text("", 14, Ui.MUTE);
        ui.status(status, "", false);
        ui.gap(screen, status, 5);

        LinearLayout customerCard = ui.card(screen);
        selected = ui.title("مشتری");
        customerCard.addView(selected);
        LinearLayout customerSearchRow = ui.row();
        customerSearch = ui.input("نام فروشگاه، کد یا شماره تماس", InputType.TYPE_CLASS_TEXT);
        customerSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        ui.equal(customerSearchRow, customerSearch);
        customerSearchRow.addView(ui.button("جست‌وجو", false, this::findCustomers));
        ui.gap(customerCard, customerSearchRow, 7);
        customerSearch.setOnEditorActionListener((v, actionId, event) -> enter(actionId, this::findCustomers));
        distributorButton = ui.button("تحویل‌دهنده هنگام صدور تعیین شود", false, this::chooseDistributor);
        ui.gap(customerCard, distributorButton, 8);

        LinearLayout itemsCard = ui.card(screen);
        itemsCard.addView(ui.title("اقلام سفارش"));
        LinearLayout productRow = ui.row();
        productSearch = ui.input("نام یا کد کالا", InputType.TYPE_CLASS_TEXT);
        productSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        ui.equal(productRow, productSearch);
        productRow.addView(productFind = ui.button("جست‌وجوی کالا", false, this::findProducts));
        ui.gap(itemsCard, productRow, 7);
        productSearch.setOnEditorActionListener((v, actionId, event) -> enter(actionId, this::findProducts));
        itemList = ui.column();
        ui.gap(itemsCard, itemList, 7);
        totals = ui.text("", 15, Ui.DARK);
        quoteStatus = ui.text("", 13, Ui.MUTE);
        ui.gap(itemsCard, totals, 5);
        ui.gap(itemsCard, quoteStatus, 5);
        recalculate = ui.button("محاسبهٔ دوباره", false, this::calculate);
        // Hidden until a quote request fails, then it offers a retry.
        recalculate.setVisibility(View.GONE);
        ui.gap(itemsCard, recalculate, 5);
        save = ui.button("ثبت سفارش", true, this::submit);
        ui.gap(itemsCard, save, 8);

        // A customer and items can remain from an earlier showing, so the views are filled first
        // and calculate then drops any old quote and requests a fresh one.
        fillSelection();
        render();
        calculate();
        app.request("/api/mobile/v1/sales/options", null, response -> {
            // A missing distributors array is treated as empty, which leaves the distributor
            // button disabled.
            JSONArray list = ((JSONObject) response).optJSONArray("distributors");
            distributors = list == null ? new JSONArray() : list;
            distributorButton.setEnabled(distributors.length() > 0);
        }, error -> ui.status(status, error, true));
    }

    /**
     * Consumes only the search action; other IME actions fall through to the default handling.
     */
    private boolean enter(int actionId, Runnable action) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            action.run();
            return true;
        }
        return false;
    }

    private void fillSelection() {
        selected.setText(customer == null ? "انتخاب مشتری" : Ui.value(customer, "name"));
        // Product search needs a customer because the product query is filtered by customer id.
        productFind.setEnabled(customer != null && !saving);
        productSearch.setEnabled(customer != null && !saving);
        distributorButton.setText(distributor == null ? "تحویل‌دهنده هنگام صدور تعیین شود" : Ui.value(distributor, "name"));
    }

    private void findCustomers() {
        if (saving) return;
        ui.status(status, "در حال جست‌وجوی مشتری…", false);
        app.request("/api/mobile/v1/sales/customers?search=" + ApiClient.query(customerSearch.getText().toString()), null, response -> {
            JSONArray customers = (JSONArray) response;
            // An empty result only shows a message; otherwise a picker opens and the chosen
            // customer goes to selectCustomer.
            ui.status(status, customers.length() == 0 ? "مشتری پیدا نشد." : "", false);
            if (customers.length() > 0) {
                app.choices("انتخاب مشتری", customers, item -> Ui.value(item, "name"), this::selectCustomer);
            }
        }, error -> ui.status(status, error, true));
    }

    private void selectCustomer(JSONObject value) {
        // Picking the same customer id again is a no-op, so the draft items are not wiped.
        if (customer != null && Ui.value(customer, "id").equals(Ui.value(value, "id"))) return;
        Runnable apply = () -> {
            customer = value;
            items.clear();
            changed();
            fillSelection();
        };
        // Changing customer clears all items, so the user is asked to confirm only when there is
        // something to lose.
        if (items.isEmpty()) apply.run();
        else new AlertDialog.Builder(app)
                .setTitle("تغییر مشتری")
                .setMessage("با عوض کردن مشتری، اقلام این سفارش پاک می‌شوند.")
                .setPositiveButton("تغییر مشتری", (dialog, which) -> apply.run())
                .setNegativeButton("انصراف", null)
                .show();
    }

    private void chooseDistributor() {
        if (saving) return;
        // The placeholder entry has only a name and no id; the picker callback treats an empty id
        // as choosing no distributor.
        JSONArray values = new JSONArray().put(MainActivity.data("name", "انتخاب هنگام صدور"));
        for (int index = 0; index < distributors.length(); index++) values.put(distributors.optJSONObject(index));
        app.choices("تحویل‌دهنده", values, item -> Ui.value(item, "name"), value -> {
            distributor = Ui.value(value, "id").isEmpty() ? null : value;
            // The distributor is part of the order post, so a new request id is made, but no
            // requote is needed because the quote request does not include it.
            requestId = UUID.randomUUID().toString();
            fillSelection();
        });
    }

    private void findProducts() {
        if (saving || customer == null) return;
        // Captured before the request so the callback can drop results if the customer changed
        // meanwhile.
        String customerId = Ui.value(customer, "id");
        String search = productSearch.getText().toString();
        ui.status(status, "در حال جست‌وجوی کالا…", false);
        app.request("/api/mobile/v1/sales/products?customerId=" + ApiClient.query(customerId) + "&search=" + ApiClient.query(search), null, response -> {
            if (customer == null || !customerId.equals(Ui.value(customer, "id"))) return;
            JSONArray products = (JSONArray) response;
            ui.status(status, products.length() == 0 ? "کالای قابل فروش برای این مشتری پیدا نشد." : "", false);
            if (products.length() == 0) return;
            JSONObject first = products.optJSONObject(0);
            // When the first result is an exact code match, the quantity dialog opens directly and
            // the picker is skipped.
            if (first.optBoolean("exactCodeMatch")) quantityDialog(first);
            else app.choices("انتخاب کالا", products, DraftScreen::productLabel, this::quantityDialog);
        }, error -> ui.status(status, error, true));
    }

    /**
     * For example, name Tea with code T1 gives "Tea (T1)", while an empty code gives just "Tea".
     */
    private static String productLabel(JSONObject value) {
        String code = Ui.value(value, "code");
        return Ui.value(value, "name") + (code.isEmpty() ? "" : " (" + code + ")");
    }

    private void quantityDialog(JSONObject product) {
        String productId = Ui.value(product, "id");
        DraftLine existing = items.get(productId);
        // The 100-line cap applies only to new products; editing a product already in a full draft
        // is still allowed.
        if (existing == null && items.size() >= 100) {
            ui.status(status, "هر سفارش حداکثر ۱۰۰ قلم کالا دارد.", true);
            return;
        }
        LinearLayout form = ui.column();
        form.setPadding(ui.dp(24), ui.dp(8), ui.dp(24), ui.dp(8));
        EditText quantity = ui.input("تعداد", InputType.TYPE_CLASS_NUMBER);
        // Prefilled with the current quantity when editing, or 1 for a new product; selectAll lets
        // typing replace it.
        quantity.setText(Integer.toString(existing == null ? 1 : existing.quantity));
        quantity.selectAll();
        form.addView(quantity);
        TextView error = ui.text("", 13, Ui.ERROR);
        form.addView(error);
        AlertDialog dialog = new AlertDialog.Builder(app)
                .setTitle(productLabel(product))
                .setView(form)
                .setPositiveButton("ذخیرهٔ تعداد", null)
                .setNegativeButton("انصراف", null)
                .create();
        // The positive button is given a listener only after show, because getButton returns null
        // before that and a builder listener would always dismiss the dialog, even on invalid
        // input.
        dialog.show();
        dialog.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            int count = Ui.quantity(quantity.getText().toString());
            // A parsed value below 1 counts as invalid; the dialog stays open and shows the error
            // inline.
            if (count < 1) {
                ui.status(error, "تعداد باید عدد صحیحی بین ۱ تا ۱٬۰۰۰٬۰۰۰ باشد.", true);
                return;
            }
            // Replaces any existing line for this product while keeping its position in the map.
            items.put(productId, new DraftLine(product, count));
            productSearch.setText("");
            dialog.dismiss();
            changed();
        });
    }

    /**
     * Every draft edit gets a new request id and a fresh quote.
     */
    private void changed() {
        requestId = UUID.randomUUID().toString();
        calculate();
    }

    /**
     * Lines follow map order, for example {A: 2, B: 5} becomes [{productId: A, quantity: 2},
     * {productId: B, quantity: 5}].
     */
    private JSONArray quantities() {
        JSONArray lines = new JSONArray();
        items.forEach((productId, line) -> lines.put(MainActivity.data(
                "productId", productId,
                "quantity", line.quantity
        )));
        return lines;
    }

    private void calculate() {
        int current = ++revision;
        // The old quote is dropped and rendered away first, so stale amounts vanish and save stays
        // disabled until the new quote arrives.
        quote = null;
        render();
        recalculate.setVisibility(View.GONE);
        // With no customer or no items there is nothing to price, so no request is made.
        if (customer == null || items.isEmpty()) {
            ui.status(quoteStatus, "", false);
            return;
        }
        ui.status(quoteStatus, "در حال محاسبهٔ مبالغ سفارش…", false);
        app.request("/api/mobile/v1/sales/quote", MainActivity.data(
                "customerId", Ui.value(customer, "id"),
                "lines", quantities()
        ), response -> {
            // Responses to an outdated request are ignored.
            if (current != revision) return;
            quote = (JSONObject) response;
            ui.status(quoteStatus, Ui.value(quote, "message"), false);
            render();
        }, error -> {
            // Errors from outdated requests are ignored too, so only a failure of the latest quote
            // shows the retry button.
            if (current == revision) {
                ui.status(quoteStatus, error, true);
                recalculate.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Rebuilds the whole list each time. Non-gift quote lines are indexed by product id and
     * attached to the matching draft card; if two share an id, the later one wins.
     */
    private void render() {
        itemList.removeAllViews();
        Map<String, JSONObject> billed = new LinkedHashMap<>();
        JSONArray lines = quote == null ? new JSONArray() : quote.optJSONArray("lines");
        if (lines != null) {
            for (int index = 0; index < lines.length(); index++) {
                JSONObject line = lines.optJSONObject(index);
                if (!line.optBoolean("isGift")) billed.put(Ui.value(line, "productId"), line);
            }
        }
        for (Map.Entry<String, DraftLine> entry : items.entrySet()) {
            String productId = entry.getKey();
            DraftLine item = entry.getValue();
            JSONObject quoteLine = billed.get(productId);
            LinearLayout card = ui.card(itemList);
            card.addView(ui.text(productLabel(item.product) + " · " + Ui.number(item.quantity) + " " + Ui.value(item.product, "unit"), 15, Ui.DARK));
            // Amounts appear only when the quote has a billed line for this product, so no amounts
            // show while a quote is pending.
            if (quoteLine != null) {
                ui.gap(card, ui.text("مبلغ « " + Ui.money(quoteLine, "rowTotal") + " » ریال  ·  تخفیف " + Ui.money(quoteLine, "lineDiscount") + "  ·  ارزش افزوده " + Ui.money(quoteLine, "vatAmount"), 13, Ui.MUTE), 4);
            }
            LinearLayout actions = ui.row();
            ui.equal(actions, ui.button("تغییر تعداد", false, () -> {
                // Buttons from the last render stay tappable during saving, so each action checks
                // the flag itself.
                if (!saving) quantityDialog(item.product);
            }));
            ui.equal(actions, ui.button("حذف", false, () -> {
                if (!saving) {
                    items.remove(productId);
                    changed();
                }
            }));
            ui.gap(card, actions, 5);
        }
        // Gift lines come only from the quote, not the items map, so they are appended after the
        // draft items without edit or remove actions.
        if (lines != null) {
            for (int index = 0; index < lines.length(); index++) {
                JSONObject line = lines.optJSONObject(index);
                if (!line.optBoolean("isGift")) continue;
                LinearLayout card = ui.card(itemList);
                card.addView(ui.text(Ui.value(line, "productName") + " · اشانتیون", 15, Ui.DARK));
                ui.gap(card, ui.text(Ui.number(line.optInt("quantity")) + " " + Ui.value(line, "unit") + " با تخفیف ۱۰۰٪", 13, Ui.GREEN), 3);
            }
        }
        // Without a quote, an empty draft shows a prompt and a draft with items shows nothing
        // while the quote is pending.
        totals.setText(quote == null
                ? (items.isEmpty() ? "کالاهای سفارش را اضافه کنید." : "")
                : "تخفیف کل فاکتور " + Ui.money(quote, "invoiceDiscount") + " ریال\nقابل پرداخت " + Ui.money(quote, "total") + " ریال");
        // Save needs a current quote, so it is disabled again whenever calculate clears it.
        save.setEnabled(!saving && quote != null && !items.isEmpty());
    }

    private void submit() {
        // Repeats the button conditions so a stray call cannot post twice or post an unpriced
        // draft.
        if (saving || quote == null || customer == null || items.isEmpty()) return;
        saving = true;
        save.setEnabled(false);
        ui.status(status, "در حال ثبت سفارش…", false);
        app.request("/api/mobile/v1/sales/orders", MainActivity.data(
                "requestId", requestId,
                "customerId", Ui.value(customer, "id"),
                "distributorId", distributor == null ? null : Ui.value(distributor, "id"),
                "lines", quantities()
        ), response -> {
            long orderId = ((JSONObject) response).optLong("id");
            // clear runs before showOrder, so the draft is already empty when the order view
            // opens.
            clear();
            app.showOrder(orderId);
        }, error -> {
            // requestId is left unchanged here, so saving again after a failure resends the same
            // id; render then enables save again.
            saving = false;
            ui.status(status, error, true);
            render();
        });
    }
}
