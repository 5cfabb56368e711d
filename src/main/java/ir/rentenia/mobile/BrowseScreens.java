/*
 * Builds the screens for browsing sales orders, delivery invoices, one document's details and a
 * delivery note. Each screen gets a page from the shared MainActivity, requests JSON from the
 * mobile API and adds cards for the reply. Search text and the from/to dates are kept in fields of
 * this object, so a rebuilt list, for example after leaving a detail page, shows them again until
 * clear() empties them. OrderList pages through results, using the last received id as the cursor
 * for the next page, while DateInputs checks the dates and turns them into query parameters.
 */
package ir.rentenia.mobile;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

final class BrowseScreens {
    private final MainActivity app;
    private final Ui ui;
    /**
     * All four start empty. DateInputs replaces an empty date with today's date, and read()
     * overwrites the dates only after both pass the format check.
     */
    private String invoiceSearch = "", orderSearch = "", from = "", to = "";
    BrowseScreens(MainActivity app) { this.app = app; ui = app.ui; }
    void clear() { invoiceSearch = orderSearch = from = to = ""; }

    /**
     * The invoice list has a date range and a search box, while the order list has search only;
     * the first page is fetched at once.
     */
    void showOrders(boolean delivery) {
        LinearLayout page = app.screen(delivery ? "فاکتورهای من" : "سفارش\u200cهای من", app.accountName(), null);
        new OrderList(page, delivery).refresh();
    }

    /**
     * back runs when the user leaves this page. List cards pass a runnable that rebuilds the list,
     * which reloads the saved search text and dates.
     */
    void showDocument(long id, boolean delivery, Runnable back) {
        LinearLayout page = app.screen((delivery ? "فاکتور " : "سفارش ") + Ui.number(id), "", back);
        TextView status = ui.text("در حال دریافت جزئیات…", 14, Ui.MUTE); ui.gap(page, status, 5);
        String path = delivery ? "/deliveries/" : "/sales/orders/";
        // Requests a path such as /api/mobile/v1/deliveries/42 or /api/mobile/v1/sales/orders/42,
        // and the reply is used as a JSONObject.
        app.request("/api/mobile/v1" + path + id, null, r -> {
            JSONObject d = (JSONObject)r; ui.status(status, "", false);
            LinearLayout info = ui.card(page); info.addView(ui.title(Ui.value(d,"customerName")));
            // A null issue time marks the document as pending, and its creation time is shown in
            // place of the issue time.
            boolean pending = d.isNull("issuedAtUtc"); String date = Ui.date(Ui.value(d,pending ? "createdAtUtc" : "issuedAtUtc"));
            ui.gap(info, ui.text((pending ? "در انتظار صدور" : "فاکتور صادر شده") + "  ·  " + date, 14, Ui.MUTE),4);
            String distributor = Ui.value(d,"distributorName"); if (!distributor.isEmpty()) ui.gap(info, ui.text("تحویل\u200cدهنده " + distributor, 14, Ui.MUTE),4);
            if (delivery) destination(info,d);
            JSONArray lines = d.optJSONArray("lines");
            // Each line gets its own card with quantity, unit, unit price, discount and VAT.
            for(int i=0;i<lines.length();i++){ JSONObject line=lines.optJSONObject(i); LinearLayout c=ui.card(page); c.addView(ui.text(itemTitle(line,"name"),16,Ui.DARK)); ui.gap(c, ui.text("تعداد " + Ui.number(line.optInt("quantity")) + " " + Ui.value(line,"unit") + "  ·  فی " + Ui.money(line,"unitPrice") + " ریال",14,Ui.MUTE),4); ui.gap(c, ui.text("تخفیف " + Ui.money(line,"discount") + "  ·  ارزش افزوده " + Ui.money(line,"vat") + " ریال",13,Ui.MUTE),3); }
            // The calculation message is shown only when the reply carries a non-empty one.
            LinearLayout total=ui.card(page); total.addView(ui.text("تخفیف کل فاکتور " + Ui.money(d,"invoiceDiscount") + " ریال",14,Ui.MUTE)); ui.gap(total, ui.title("قابل پرداخت " + Ui.money(d,"total") + " ریال"),5); String message=Ui.value(d,"calculationMessage"); if(!message.isEmpty()) ui.gap(total, ui.text(message,13,Ui.MUTE),5);
        }, e -> ui.status(status,e,true));
    }
    /**
     * The code falls back to productCode when code is empty. For example, name "Tea" with
     * productCode "T1" gives "Tea (T1)", and a gift marker is appended when isGift is true.
     */
    private static String itemTitle(JSONObject o,String key){String code=Ui.value(o,"code");if(code.isEmpty())code=Ui.value(o,"productCode");return Ui.value(o,key)+(code.isEmpty()?"":" ("+code+")")+(o.optBoolean("isGift")?" · اشانتیون":"");}
    /**
     * The phone number is turned into ASCII digits, and everything but '+' and digits is stripped.
     * With coordinates, the map intent uses them as both centre and query; with only an address,
     * the centre is 0,0 and the query is the encoded address. The row is added only if at least
     * one button was made.
     */
    private void destination(LinearLayout page, JSONObject d){String address=Ui.value(d,"customerAddress");if(!address.isEmpty())ui.gap(page,ui.text(address,14,Ui.DARK),5);String phone=Ui.asciiDigits(Ui.value(d,"customerPhone")).replaceAll("[^+0-9]","");boolean map=!d.isNull("latitude")&&!d.isNull("longitude");LinearLayout actions=ui.row();if(!phone.isEmpty())ui.equal(actions,ui.button("تماس با مشتری",false,()->open(new Intent(Intent.ACTION_DIAL,Uri.fromParts("tel",phone,null)))));if(map||!address.isEmpty()){String coords=map?Ui.value(d,"latitude")+","+Ui.value(d,"longitude"):"0,0";String target=map?coords:address;ui.equal(actions,ui.button("مسیریابی",false,()->open(new Intent(Intent.ACTION_VIEW,Uri.parse("geo:"+coords+"?q="+Uri.encode(target))))));}if(actions.getChildCount()!=0)ui.gap(page,actions,6);}
    /**
     * Shows a toast instead of failing when no installed app handles the dial or map intent.
     */
    private void open(Intent i){try{app.startActivity(i);}catch(ActivityNotFoundException e){Toast.makeText(app,"برنامه\u0654 مناسب روی گوشی پیدا نشد.",Toast.LENGTH_SHORT).show();}}

    /**
     * The button sits in a one-element array so the load lambda can refer to it before it is
     * assigned. load stops early on bad dates, keeps the button disabled while the request runs,
     * and enables it again on success or error. It runs once immediately.
     */
    void showNote(){LinearLayout p=app.screen("حواله\u0654 من",app.accountName(),null);LinearLayout controls=ui.card(p);DateInputs dates=new DateInputs(controls);LinearLayout rows=ui.column();TextView status=ui.text("",14,Ui.MUTE);Button[] button=new Button[1];Runnable load=()->{if(!dates.read(status))return;button[0].setEnabled(false);rows.removeAllViews();ui.status(status,"در حال تهیه\u0654 حواله…",false);app.request("/api/mobile/v1/delivery-note?"+dates.query(),null,r->{renderNote(rows,(JSONObject)r);ui.status(status,"",false);button[0].setEnabled(true);},e->{ui.status(status,e,true);button[0].setEnabled(true);});};button[0]=ui.button("نمایش حواله",true,load);ui.gap(controls,button[0],7);ui.gap(p,status,5);ui.gap(p,rows,5);load.run();}
    /**
     * When the range has no rows, the header shows a notice and returns without a totals card.
     */
    private void renderNote(LinearLayout rows,JSONObject note){JSONArray products=note.optJSONArray("rows");LinearLayout header=ui.card(rows);header.addView(ui.title(Ui.value(note,"distributorName")));ui.gap(header,ui.text(Ui.asciiDigits(Ui.value(note,"fromDate"))+" تا "+Ui.asciiDigits(Ui.value(note,"toDate")),14,Ui.MUTE),4);if(products.length()==0){ui.gap(header,ui.text("در این بازه فاکتوری برای حواله پیدا نشد.",14,Ui.MUTE),4);return;}for(int i=0;i<products.length();i++){JSONObject d=products.optJSONObject(i);LinearLayout c=ui.card(rows);c.addView(ui.text(itemTitle(d,"productName"),16,Ui.DARK));ui.gap(c,ui.text(Ui.money(d,"quantity")+" "+Ui.value(d,"unit")+"  ·  مبلغ کل "+Ui.money(d,"amount")+" ریال",14,Ui.MUTE),3);ui.gap(c,ui.text("تخفیف فروش "+Ui.money(d,"salesDiscount")+"  ·  مبلغ اشانتیون "+Ui.money(d,"giftAmount"),13,Ui.MUTE),3);}LinearLayout total=ui.card(rows);total.addView(ui.title("جمع حواله"));ui.gap(total,ui.text("مبلغ کل "+Ui.money(note,"total")+" ریال\nتخفیف فروش "+Ui.money(note,"salesDiscount")+" ریال\nمبلغ اشانتیون "+Ui.money(note,"giftAmount")+" ریال",14,Ui.DARK),4);}

    /**
     * activeQuery is fixed at refresh, so later "more" pages keep the same filter even if the box
     * text changes. before holds the last id received, displayed counts the cards shown, and
     * loading blocks overlapping requests.
     */
    private final class OrderList { private final boolean delivery; private final DateInputs dates; private final EditText search; private final TextView status; private final LinearLayout rows; private final Button searchButton, more; private String activeQuery; private long before; private int displayed; private boolean loading;
        /**
         * The search box is filled from the saved text, and the keyboard's search action also
         * triggers refresh. The "more" button stays hidden until a reply reports hasMore.
         */
        OrderList(LinearLayout p,boolean d){delivery=d;LinearLayout controls=ui.card(p);dates=delivery?new DateInputs(controls):null;LinearLayout row=ui.row();search=ui.input(delivery?"نام مشتری یا شماره فاکتور":"نام مشتری یا شماره سفارش",InputType.TYPE_CLASS_TEXT);search.setText(delivery?invoiceSearch:orderSearch);search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);search.setOnEditorActionListener((v,action,e)->{if(action!=EditorInfo.IME_ACTION_SEARCH)return false;refresh();return true;});ui.equal(row,search);searchButton=ui.button("جست\u200cوجو",true,this::refresh);row.addView(searchButton);ui.gap(controls,row,8);status=ui.text("",14,Ui.MUTE);ui.gap(p,status,5);rows=ui.column();ui.gap(p,rows,5);more=ui.button("موارد بیشتر",false,()->load(true));more.setVisibility(android.view.View.GONE);ui.gap(p,more,7);}
        /**
         * Does nothing while loading or when the dates are invalid. Invoices get a query like
         * "fromDate=..&toDate=..&search=..", and orders get only "search=..".
         */
        void refresh(){if(loading||(delivery&&!dates.read(status)))return;String query=search.getText().toString().trim();if(delivery)invoiceSearch=query;else orderSearch=query;activeQuery=(delivery?dates.query()+"&":"")+"search="+ApiClient.query(query);load(false);}
        /**
         * A fresh load clears the rows and resets the cursor and count, while an append adds
         * beforeId. Since before takes each item's id in turn, a page with ids 90, 85, 80 makes
         * the next request use beforeId=80. Both outcomes end in idle().
         */
        private void load(boolean append){if(loading)return;loading=true;searchButton.setEnabled(false);more.setEnabled(false);if(!append){rows.removeAllViews();before=0;displayed=0;more.setVisibility(android.view.View.GONE);}ui.status(status,"در حال دریافت فهرست…",false);String path=delivery?"/deliveries":"/sales/orders";app.request("/api/mobile/v1"+path+"?"+activeQuery+(append?"&beforeId="+before:""),null,r->{JSONObject result=(JSONObject)r;JSONArray items=result.optJSONArray("orders");for(int i=0;i<items.length();i++){JSONObject o=items.optJSONObject(i);long id=o.optLong("id");before=id;addOrder(o,id);displayed++;}more.setVisibility(result.optBoolean("hasMore")?android.view.View.VISIBLE:android.view.View.GONE);ui.status(status,displayed==0?(delivery?"فاکتوری در این بازه پیدا نشد.":"سفارشی پیدا نشد."):Ui.number(displayed)+(delivery?" فاکتور":" سفارش"),false);idle();},e->{ui.status(status,e,true);idle();});}
        /**
         * Invoices show their issue time and orders their creation time, while the pending state
         * comes from issuedAtUtc in both. Details opens the document with a back action that
         * rebuilds this list.
         */
        private void addOrder(JSONObject o,long id){LinearLayout c=ui.card(rows);c.addView(ui.title(Ui.value(o,"customerName")));boolean pending=o.isNull("issuedAtUtc");String date=Ui.date(Ui.value(o,delivery?"issuedAtUtc":"createdAtUtc"));String state=pending?"در انتظار صدور":"فاکتور صادر شده";ui.gap(c,ui.text("شماره "+Ui.number(id)+"  ·  "+date+"  ·  "+state,13,Ui.MUTE),4);ui.gap(c,ui.text("قابل پرداخت "+Ui.money(o,"payable")+" ریال",14,Ui.DARK),4);ui.gap(c,ui.button("جزئیات",false,()->showDocument(id,delivery,()->showOrders(delivery))),6);}
        /**
         * Clears the loading flag and enables the search and "more" buttons again.
         */
        private void idle(){loading=false;searchButton.setEnabled(true);more.setEnabled(true);}}

    private final class DateInputs { private final EditText from,to;
        /**
         * Empty saved dates default to today before the two fields are filled from them.
         */
        DateInputs(LinearLayout p){if(BrowseScreens.this.from.isEmpty())BrowseScreens.this.from=app.today();if(BrowseScreens.this.to.isEmpty())BrowseScreens.this.to=app.today();LinearLayout row=ui.row();LinearLayout a=ui.column();a.addView(ui.text("از تاریخ صدور",14,Ui.MUTE));from=ui.input("سال/ماه/روز",InputType.TYPE_CLASS_DATETIME|InputType.TYPE_DATETIME_VARIATION_DATE);from.setText(BrowseScreens.this.from);ui.gap(a,from,3);LinearLayout b=ui.column();b.addView(ui.text("تا تاریخ صدور",14,Ui.MUTE));to=ui.input("سال/ماه/روز",InputType.TYPE_CLASS_DATETIME|InputType.TYPE_DATETIME_VARIATION_DATE);to.setText(BrowseScreens.this.to);ui.gap(b,to,3);ui.equal(row,a);ui.equal(row,b);p.addView(row);}
        /**
         * Converts digits to ASCII and checks only the shape: a four-digit year, then a one- or
         * two-digit month and day. For example, "1403/7/5" passes and "03/7/5" fails. The saved
         * dates change only when both pass.
         */
        boolean read(TextView status){String f=Ui.asciiDigits(from.getText().toString().trim());String t=Ui.asciiDigits(to.getText().toString().trim());if(!f.matches("[0-9]{4}/[0-9]{1,2}/[0-9]{1,2}")||!t.matches("[0-9]{4}/[0-9]{1,2}/[0-9]{1,2}")){ui.status(status,"تاریخ\u200cها را با قالب سال/ماه/روز وارد کنید.",true);return false;}BrowseScreens.this.from=f;BrowseScreens.this.to=t;return true;}
        /**
         * Built from the saved fields, not the boxes, so it reflects the last successful read().
         */
        String query(){return "fromDate="+ApiClient.query(BrowseScreens.this.from)+"&toDate="+ApiClient.query(BrowseScreens.this.to);}}
}
