/*
 * Tests point recharge, paying for an enquiry when points run short, the payment result screen and
 * the points statement, each as a signed-in member. Payments are made by picking an option and
 * tapping pay, with pause between the two taps. Each one ends in the cancel toast, with its order
 * row still at paystatus 0. The result screen reads the order's status from the store, which
 * Profile.markPaid changes. The statement tests pick months from a dialog list that starts at the
 * current month.
 */
package com.obtania.forummaoyt.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.obtania.forummaoyt.ui.activity.MemberSession.text;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.forummaoyt.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import stubserver.Harness;
import stubserver.Profile;
import stubserver.Store;
import stubserver.StubServer;

/** Recharge, lacking points, payment result and statements. Every payment stays unpaid. */
@RunWith(RobolectricTestRunner.class)
public class PaymentScreensTest {

    /** Util.isFastClick ignores a pay tap within a second of the last one. */
    private static void pause() throws InterruptedException {
        // 1100 ms is 100 ms past the one-second window, so the following pay tap is not dropped.
        Thread.sleep(1100);
    }

    @Test
    public void rechargeListsLevelsAndPricesAndItsPaymentStaysUnpaid() throws Exception {
        SignedIn.as("zhangwei");
        BalanceActivity a = SignedIn.start(BalanceActivity.class, new Intent());
        // Balance and price texts fill in from server replies, so the test waits until both are
        // non-empty.
        Harness.await(() -> text(a, R.id.payment_amount).length() > 0 && text(a, R.id.number).length() > 0);
        assertEquals("1260.50", text(a, R.id.number));
        // Three recharge levels are listed; the shown price and points are those of the default
        // level.
        assertEquals(3, ((GridView) a.findViewById(R.id.gridview)).getAdapter().getCount());
        assertEquals("充值积分：1,000积分", text(a, R.id.buypoints));
        assertEquals("支付金额：￥1,000", text(a, R.id.payment_amount));

        a.findViewById(R.id.zfbpay).performClick();
        pause();
        a.findViewById(R.id.gotopay).performClick();
        // String.valueOf turns a missing toast into "null", so the wait keeps polling instead of
        // throwing.
        Harness.await(() -> "支付取消".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // The first order row records paytype "1" for the zfbpay option and stays unpaid.
        JSONObject order = Store.table("orders").get(0);
        assertEquals("1", order.getString("paytype"));
        assertEquals(0, order.getInt("paystatus"));
    }

    @Test
    public void lackingPointsPaysForTheEnquiryAndStaysUnpaid() throws Exception {
        SignedIn.as("zhangwei");
        LackPointsActivity a = SignedIn.start(LackPointsActivity.class, new Intent()
                .putExtra("leftpoints", "30").putExtra("points", "50").putExtra("iid", "1"));
        Harness.await(() -> text(a, R.id.jife_tv).length() > 0);
        assertEquals("充值积分：1,000 积分", text(a, R.id.jife_tv));
        assertTrue(text(a, R.id.point_tail).startsWith("您当前的余额为30积分"));

        a.findViewById(R.id.zhifubao_layout).performClick();
        pause();
        a.findViewById(R.id.buy_points_bt).performClick();
        Harness.await(() -> "支付取消".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // The order created from this screen carries the enquiry id.
        assertEquals("1", Store.table("orders").get(0).getString("iid"));
        assertEquals(0, Store.table("orders").get(0).getInt("paystatus"));
    }

    @Test
    public void paymentResultFollowsTheOrderStatus() throws Exception {
        SignedIn.as("zhangwei");
        // An unpaid order P1 for uid "1" worth 1000 points; each screen below gets its own copy of
        // the intent.
        Store.table("orders").add(StubServer.json("payno", "P1", "uid", "1", "level", 1, "points", 1000, "paystatus", 0));
        Intent intent = new Intent().putExtra("payno", "P1").putExtra("point", 1000).putExtra("tag", "balance");
        BuyPointSucessActivity unpaid = SignedIn.start(BuyPointSucessActivity.class, new Intent(intent));
        Harness.await(() -> text(unpaid, R.id.jifen).length() > 0);
        assertEquals("充值失败", text(unpaid, R.id.jifen));

        Profile.markPaid("P1");
        BuyPointSucessActivity paid = SignedIn.start(BuyPointSucessActivity.class, new Intent(intent));
        Harness.await(() -> text(paid, R.id.jifen).length() > 0);
        assertEquals("您已成功购买1,000 积分", text(paid, R.id.jifen));
        // Once paid, the account grows by the order's points: 1260.5 + 1000 = 2260.5.
        assertEquals(2260.5, Store.find("payaccounts", "uid", "1").getDouble("leftpoints"), 0.001);
    }

    @Test
    public void resultHistoryButtonOpensThePointsStatement() throws Exception {
        SignedIn.as("zhangwei");
        BuyPointSucessActivity result = SignedIn.start(BuyPointSucessActivity.class, new Intent().putExtra("payno", "P1")
                .putExtra("point", 1000).putExtra("tag", "balance"));
        // The history button starts the statement screen; it is built from that started intent.
        result.findViewById(R.id.history_bt).performClick();
        Balance1Activity a = SignedIn.start(Balance1Activity.class, shadowOf(result).getNextStartedActivity());
        int green = a.getResources().getColor(R.color.titlegreen);
        // The test waits until text2 takes the titlegreen colour.
        Harness.await(() -> ((TextView) a.findViewById(R.id.text2)).getCurrentTextColor() == green);
    }

    @Test
    public void statementsAreShownByMonth() throws Exception {
        SignedIn.as("zhangwei");
        Balance1Activity a = SignedIn.start(Balance1Activity.class, new Intent());
        // The current month has no records here, so the empty layout shows.
        Harness.await(() -> a.findViewById(R.id.empty_layout).getVisibility() == View.VISIBLE);

        a.findViewById(R.id.time).performClick();
        Calendar now = Calendar.getInstance();
        // The month list counts back from the current month at position 0, so May 2024 sits (year
        // - 2024) * 12 + month - MAY places down. In July 2025, MONTH is 6 and MAY is 4, so (1 *
        // 12) + 6 - 4 = 14.
        int may2024 = (now.get(Calendar.YEAR) - 2024) * 12 + now.get(Calendar.MONTH) - Calendar.MAY;
        ListView months = ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.listview);
        months.performItemClick(null, may2024, 0);
        ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.check).performClick();
        ListView rows = ((PullToRefreshListView) a.findViewById(R.id.pullToRefresh)).getRefreshableView();
        // Header views come first in HeaderViewListAdapter positions, so the first data row is
        // read at getHeaderViewsCount; the count is taken from the wrapped adapter.
        Harness.await(() -> ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter().getCount() == 2);
        Balance1Activity.MyItem first = (Balance1Activity.MyItem) rows.getAdapter().getItem(rows.getHeaderViewsCount());
        assertEquals("确认买家库推荐询盘", first.getMessage());
        assertEquals("-20", first.getPoint());
        // A past month is labelled with its year and month.
        assertEquals("2024年5月", text(a, R.id.text));
    }

    @Test
    public void pickingTheCurrentMonthIsLabelledThisMonth() throws Exception {
        SignedIn.as("zhangwei");
        // "%tF %<tT" formats the same Calendar twice, as date then time, so the gold row is dated
        // now and falls in the current month.
        Store.table("ledger").add(StubServer.json("uid", 1, "kind", "gold", "time", String.format("%tF %<tT", Calendar.getInstance()),
                "text", "每日签到", "change", "+5"));
        Balance1Activity a = SignedIn.start(Balance1Activity.class, new Intent());
        ListView rows = ((PullToRefreshListView) a.findViewById(R.id.pullToRefresh)).getRefreshableView();
        Harness.await(() -> ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter().getCount() == 1);
        a.findViewById(R.id.time).performClick();
        ListView months = ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.listview);
        // Position 0 is the current month, labelled as this month; the list still holds its one
        // row afterwards.
        months.performItemClick(null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.check).performClick();
        assertEquals("本月", text(a, R.id.text));
        Harness.await(() -> ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter().getCount() == 1);
    }
}
