/*
 * Runs whole user journeys through MainActivity against a live HTTP server. Before each test a
 * Node process serves stubs/mobile-api.js on a free local port, and then a fresh activity is
 * built. The tests drive the activity through ScreenTest by typing into fields found by hint and
 * clicking buttons found by label. MainActivity.request answers from real worker threads, so any
 * step that depends on a reply waits for visible text rather than only idling the main looper. The
 * counts, totals and names asserted here are what the served data is expected to produce.
 */
package ir.rentenia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.time.Duration;
import java.time.Instant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Each job as a user runs it from MainActivity, against a fresh stubs/mobile-api.js. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest extends ScreenTest {
    private Process server;
    private String address;

    @Before
    public void startServer() throws Exception {
        // Port 0 asks the system for any free port, and the socket is closed again so the Node
        // process can bind that same number.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Merging stderr into stdout means the readLine below returns on the first line from
        // either stream, or at end of stream if the process exits.
        server = new ProcessBuilder("node", new File("stubs/mobile-api.js").getAbsolutePath(), Integer.toString(port))
                .redirectErrorStream(true).start();
        // The stand-in prints one line once it listens.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        // Typed into the sign-in form's server field by signIn; MainActivity keeps it and
        // ApiClient appends every API path to it.
        address = "http://127.0.0.1:" + port;
        // setup() takes the activity through onCreate, onStart and onResume, so its first page is
        // on screen before a test begins.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        // Ends the Node process so no server outlives its own test.
        server.destroy();
    }

    /**
     * Submits without waiting for the reply, so callers follow it with waitFor on text that the
     * reply brings.
     */
    private void signIn(String user, String password) {
        type("نشانی سرور", address);
        type("نام کاربری", user);
        type("رمز عبور", password);
        click("ورود");
    }

    /**
     * The awaited name is the one the login reply carries, which MainActivity stores and shows as
     * the home page's subtitle.
     */
    private void home() {
        signIn("reza", "reza123");
        waitFor("رضا کریمی");
    }

    /**
     * Formatted the way MainActivity.today is, so date(0) is today and date(9) is nine days
     * earlier, in the ASCII-digit form the date fields take.
     */
    private static String date(int daysAgo) {
        return Ui.asciiDigits(Ui.date(Instant.now().minus(Duration.ofDays(daysAgo)).toString()));
    }

    /**
     * An empty form is refused before any request is sent. A wrong password shows the server's own
     * message, which ApiClient passes through from the reply's message field.
     */
    @Test
    public void signInNeedsEveryFieldAndTheRightPasswordThenIsKept() {
        click("ورود");
        waitFor("نشانی سرور، نام کاربری و رمز عبور را وارد کنید.");
        signIn("reza", "wrong");
        waitFor("نام کاربری یا رمز عبور درست نیست.");
        signIn("reza", "reza123");
        waitFor("رضا کریمی");
        // A new activity reads the same preferences, and the kept token makes onCreate skip sign
        // in.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(screen(), screen().contains("رضا کریمی") && !buttons("سفارش جدید").isEmpty());
    }

    /**
     * From a page opened on home, both the device key and the page's back button lead home. On
     * home the back action is null, so back finishes the activity.
     */
    @Test
    public void backOnAnyPageReturnsHome() {
        home();
        click("سفارش\u200cهای من");
        activity.onBackPressed();
        click("حواله\u0654 من");
        click("بازگشت");
        assertFalse(buttons("سفارش جدید").isEmpty());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * After paging from ten orders to eleven, with no further page button, a search filters the
     * list down to three. Going back from an order's details must restore that filtered list.
     */
    @Test
    public void myOrdersSearchAndPageOn() {
        home();
        click("سفارش\u200cهای من");
        waitFor(Ui.number(10) + " سفارش");
        click("موارد بیشتر");
        waitFor(Ui.number(11) + " سفارش");
        assertTrue(buttons("موارد بیشتر").isEmpty());
        type("نام مشتری یا شماره سفارش", "ستاره");
        click("جست\u200cوجو");
        waitFor(Ui.number(3) + " سفارش");
        buttons("جزئیات").get(0).performClick();
        waitFor("سفارش " + Ui.number(12));
        click("بازگشت");
        waitFor(Ui.number(3) + " سفارش");
    }

    /**
     * Setting the first date field to nine days ago widens the list from two invoices to ten, with
     * more still to load. An unparseable date in the second field is refused with a format
     * message.
     */
    @Test
    public void myInvoicesFilterByIssueDateAndRefuseBadDates() {
        home();
        click("فاکتورهای من");
        waitFor(Ui.number(2) + " فاکتور");
        field(activity.getWindow().getDecorView(), "سال/ماه/روز", 0).setText(date(9));
        click("جست\u200cوجو");
        waitFor(Ui.number(10) + " فاکتور");
        assertFalse(buttons("موارد بیشتر").isEmpty());
        field(activity.getWindow().getDecorView(), "سال/ماه/روز", 1).setText("05/10/1");
        click("جست\u200cوجو");
        waitFor("تاریخ\u200cها را با قالب سال/ماه/روز وارد کنید.");
    }

    /**
     * Robolectric records started activities instead of launching them, and getNextStartedActivity
     * returns them in the order they were started.
     */
    @Test
    public void invoiceDetailsShowLinesTotalsAddressAndCall() {
        home();
        click("فاکتورهای من");
        waitFor(Ui.number(2) + " فاکتور");
        buttons("جزئیات").get(1).performClick();
        waitFor("قابل پرداخت " + Ui.number(26_006_000) + " ریال");
        String page = screen();
        assertTrue(page, page.contains("کرج، میدان آزادگان") && page.contains("قند حبه ۱ کیلویی (P500) · اشانتیون"));
        click("تماس با مشتری");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals("tel:09121234567", dial.getData().toString());
        click("مسیریابی");
        assertEquals("geo:35.8327,50.9915?q=35.8327%2C50.9915", shadowOf(activity).getNextStartedActivity().getData().toString());
    }

    /**
     * The product's line shows its summed quantity, so the product name and count sit on
     * consecutive lines of screen().
     */
    @Test
    public void myDeliveryNoteSumsEachProduct() {
        home();
        click("حواله\u0654 من");
        waitFor("جمع حواله");
        String page = screen();
        assertTrue(page, page.contains("ماکارونی ۷۰۰ گرمی (P400)\n" + Ui.number(30) + " بسته"));
        assertTrue(page, page.contains("مبلغ کل " + Ui.number(41_850_000) + " ریال"));
    }

    /**
     * The count is entered right after the product search with no pick from a list, so this suits
     * codes like P100 and P200. The P40 search below needs pick(0) first.
     */
    private void addToDraft(String customer, String code, String count) {
        type("نام فروشگاه، کد یا شماره تماس", customer);
        click("جست‌وجو");
        pick(0);
        type("نام یا کد کالا", code);
        click("جست‌وجوی کالا");
        quantity(count);
    }

    /**
     * The count is typed in Persian digits. Adding a second product raises the total, and deleting
     * it brings the first total back. After a deliverer is chosen and the order is saved, its page
     * opens, and back leads to the order list that MainActivity.showOrder sets.
     */
    @Test
    public void newOrderIsQuotedSavedAndOpened() {
        home();
        click("سفارش جدید");
        addToDraft("ستاره", "P100", "۱۲");
        waitFor("قابل پرداخت " + Ui.number(15_750_000) + " ریال");
        assertTrue(screen().contains("قند حبه ۱ کیلویی · اشانتیون"));
        type("نام یا کد کالا", "P40");
        click("جست‌وجوی کالا");
        pick(0);
        quantity("2");
        waitFor("قابل پرداخت " + Ui.number(16_632_000) + " ریال");
        buttons("حذف").get(1).performClick();
        waitFor("قابل پرداخت " + Ui.number(15_750_000) + " ریال");
        click("تحویل‌دهنده هنگام صدور تعیین شود");
        pick(1);
        click("ثبت سفارش");
        waitFor("در انتظار صدور");
        String page = screen();
        assertTrue(page, page.contains("سفارش " + Ui.number(17)) && page.contains("تحویل\u200cدهنده رضا کریمی"));
        click("بازگشت");
        waitFor(Ui.number(10) + " سفارش");
    }

    /**
     * With an item in the draft, signing out first asks for confirmation. Accepting clears the
     * token and calls browse.clear and draft.clear. The second sign in checks that the order
     * search text and the draft's customer and items are gone.
     */
    @Test
    public void signOutAsksWhileDraftHasItemsAndForgetsEverything() {
        home();
        click("سفارش\u200cهای من");
        type("نام مشتری یا شماره سفارش", "ستاره");
        click("جست\u200cوجو");
        click("بازگشت");
        click("سفارش جدید");
        addToDraft("مهر", "P200", "1");
        click("بازگشت");
        click("خروج از حساب");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(buttons("ورود").isEmpty());
        home();
        click("سفارش\u200cهای من");
        assertEquals("", field(activity.getWindow().getDecorView(), "نام مشتری یا شماره سفارش", 0).getText().toString());
        click("بازگشت");
        click("سفارش جدید");
        assertTrue(screen().contains("انتخاب مشتری") && screen().contains("کالاهای سفارش را اضافه کنید."));
    }
}
