/*
 * Checks rules that need no server: how Ui parses quantities and formats numbers, money and dates,
 * and how DraftScreen caps lines and handles quotes that arrive out of order. HeldActivity
 * overrides request, so no call reaches the network. Each test answers the held callbacks by hand,
 * which lets it choose the order replies arrive in.
 */
package ir.rentenia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rules the jobs rest on: Ui's parsing and formatting, and DraftScreen's line cap and quotes. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends ScreenTest {
    /** Holds each request so that the test answers it, in any order. */
    public static class HeldActivity extends MainActivity {
        /**
         * Keyed by the path with its query string removed, so a later request to the same path
         * replaces an earlier unanswered one.
         */
        final Map<String, Consumer<Object>> pending = new HashMap<>();
        /**
         * Kept in call order, so a test can answer an earlier quote after a later one.
         */
        final List<Consumer<Object>> quotes = new ArrayList<>();

        @Override
        void request(String path, JSONObject body, Consumer<Object> ok, Consumer<String> fail) {
            if (path.endsWith("/sales/quote")) quotes.add(ok);
            else pending.put(path.replaceAll("\\?.*", ""), ok);
        }
    }

    /**
     * Persian or ASCII digits, even with spaces around them, read as a count. Values over one
     * million, negatives, fractions and empty text all give zero.
     */
    @Test
    public void quantityReadsAnyDigitsAndRefusesWhatIsNotACount() {
        assertEquals(12, Ui.quantity(" ۱۲ "));
        assertEquals(1_000_000, Ui.quantity("1000000"));
        for (String bad : new String[]{"1000001", "12345678", "-3", "2.5", ""}) assertEquals(bad, 0, Ui.quantity(bad));
    }

    @Test
    public void numbersAndDatesShowInPersian() {
        // 1234.56789 shows Persian digits with a thousands separator, a decimal sign and four
        // fraction digits. money gives a dash for a null or non-numeric value.
        assertEquals("۱٬۲۳۴٫۵۶۷۹", Ui.number(1234.56789));
        assertEquals("—", Ui.money(MainActivity.data("total", null), "total"));
        assertEquals("—", Ui.money(MainActivity.data("total", "x"), "total"));
        // 20:30 UTC is already the next day in Tehran.
        assertEquals("۱۴۰۳/۰۱/۰۲", Ui.date("2024-03-20T20:30:00Z"));
        // A date with no time part comes back unchanged.
        assertEquals("2024-03-20", Ui.date("2024-03-20"));
    }

    /**
     * Answers the customer search with one match and picks it, leaving the draft ready for
     * products.
     */
    private HeldActivity draftWithCustomer() {
        HeldActivity held = Robolectric.buildActivity(HeldActivity.class).setup().get();
        activity = held;
        held.draft.show();
        type("نام فروشگاه، کد یا شماره تماس", "مشتری");
        click("جست‌وجو");
        answer("/api/mobile/v1/sales/customers", new JSONArray().put(MainActivity.data("id", 1, "name", "مشتری")));
        pick(0);
        return held;
    }

    /**
     * If no request for that path is waiting, remove returns null and the call throws, so a
     * missing request fails the test.
     */
    private void answer(String path, Object reply) {
        ((HeldActivity) activity).pending.remove(path).accept(reply);
        idle();
    }

    /**
     * Answers the product search with a single product whose code matches exactly. Callers then
     * enter a count with quantity.
     */
    private void findProduct(int id) {
        type("نام یا کد کالا", "c" + id);
        click("جست‌وجوی کالا");
        answer("/api/mobile/v1/sales/products", new JSONArray().put(MainActivity.data("id", id, "name", "p" + id, "code", "c" + id, "exactCodeMatch", true)));
    }

    /**
     * After 100 distinct products, a 101st is refused with a message and no dialog is left
     * showing. A product already in the draft can still be found and its count changed to three.
     */
    @Test
    public void draftTakesAHundredProductsButStillEditsThem() {
        draftWithCustomer();
        for (int id = 1; id <= 100; id++) {
            findProduct(id);
            quantity("1");
        }
        findProduct(101);
        assertTrue(screen().contains("هر سفارش حداکثر ۱۰۰ قلم کالا دارد."));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        findProduct(7);
        quantity("3");
        assertTrue(screen().contains("p7 (c7) · " + Ui.number(3)));
    }

    /**
     * A minimal quote with one non-gift line whose row total is also the order total.
     */
    private static JSONObject quote(int total) {
        JSONObject line = MainActivity.data("productId", "1", "isGift", false, "rowTotal", total);
        return MainActivity.data("lines", new JSONArray().put(line), "invoiceDiscount", 0, "total", total);
    }

    /**
     * Changing the count from one to two requests a second quote. That second reply is answered
     * first and the first reply after it, and the page must still show 200 as the payable total,
     * with no trace of 100.
     */
    @Test
    public void anOlderQuoteArrivingLateIsDropped() {
        HeldActivity held = draftWithCustomer();
        findProduct(1);
        quantity("1");
        click("تغییر تعداد");
        quantity("2");
        held.quotes.get(1).accept(quote(200));
        idle();
        held.quotes.get(0).accept(quote(100));
        idle();
        String page = screen();
        assertTrue(page, page.contains("قابل پرداخت " + Ui.number(200)) && !page.contains(Ui.number(100)));
    }
}
