package fentara.me.vpn.activitys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.paypal.android.sdk.payments.PayPalResults;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.blinkt.openvpn.core.VpnStatus;
import fentara.me.vpn.AppTest;
import fentara.me.vpn.CountryList;
import fentara.me.vpn.R;
import fentara.me.vpn.asyncs.GetApprovedPayment;
import fentara.me.vpn.fragments.BuyNowActivity;
import fentara.me.vpn.fragments.PaymentsActivity;
import fentara.me.vpn.fragments.ProfileActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Profile, Buy now and Payments (ids 3, 4, 5) against the stand-in server. */
public class MembershipTest extends AppTest {

    <T> T open(testMain main, int id, Class<T> screen) {
        main.takeActionOnClick(id);
        idle();
        return screen.cast(main.getSupportFragmentManager().findFragmentById(R.id.fragment2));
    }

    String text(testMain main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    void choosePlan(testMain main, int position) {
        ((Spinner) main.findViewById(R.id.spnMembership)).setSelection(position);
        idle();
    }

    BuyNowActivity buyNow(testMain main) throws Exception {
        BuyNowActivity buy = open(main, 4, BuyNowActivity.class);
        waitFor(() -> buy.MyAsync == null);
        assertEquals("Getting Plans", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        return buy;
    }

    @Test
    public void newAccountTakesTheFreePlanAndSeesItsDaysAndPayment() throws Exception {
        createAccount("zack", "Secret12");
        testMain main = launch(testMain.class, signIn("zack", "Secret12"));
        PaymentsActivity none = open(main, 5, PaymentsActivity.class);
        waitFor(() -> none.MyAsync == null);
        assertEquals(0, ((ViewPager) main.findViewById(R.id.pager)).getAdapter().getCount());

        buyNow(main);
        assertEquals(3, BuyNowActivity.spnMembership.getAdapter().getCount());
        assertEquals("Free Week", text(main, R.id.tvBuyPurchasing));
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnFreeVPN).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.btnPayPal).getVisibility());
        choosePlan(main, 1);
        assertEquals("Payment due: $4.99 for a period of (1 Month)", text(main, R.id.tvBuyMembershipRate));
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnPayPal).getVisibility());
        choosePlan(main, 0);
        main.findViewById(R.id.btnFreeVPN).performClick();
        Intent approve = shadowOf(main).getNextStartedActivity();
        assertEquals(GetApprovedPayment.class.getName(), approve.getComponent().getClassName());
        assertEquals("1", approve.getStringExtra("vpn_id"));
        Activity approving = launch(GetApprovedPayment.class, approve);
        waitFor(approving::isFinishing);
        assertEquals("Your Free Week plan is active: 7 days left", ShadowToast.getTextOfLatestToast());

        CountryList membership = signIn("zack", "Secret12").getParcelableExtra("CountryList");
        assertEquals(1, membership.status);
        assertEquals("7 days", membership.daysleft);
        assertEquals("Free Week", membership.membership);
        main.takeActionOnClick(5);
        main.getSupportFragmentManager().executePendingTransactions();
        PaymentsActivity payments = (PaymentsActivity) main.getSupportFragmentManager().findFragmentById(R.id.fragment2);
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("Please wait...", ShadowToast.getTextOfLatestToast());
        waitFor(() -> payments.MyAsync == null);
        idle();
        assertEquals(1, ((ViewPager) main.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals("Free Week", text(main, R.id.tvPaymentTitle));
        assertEquals("Free", text(main, R.id.tvPaymentType));
    }

    Activity payWithPayPal(testMain main, Intent result) throws Exception {
        main.findViewById(R.id.btnPayPal).performClick();
        ShadowActivity.IntentForResult payPal = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("com.paypal.android.sdk.payments.PaymentActivity",
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).receiveResult(payPal.intent, result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
        Intent approve = shadowOf(main).getNextStartedActivity();
        if (approve == null)
            return null;
        Activity approving = launch(GetApprovedPayment.class, approve);
        waitFor(approving::isFinishing);
        return approving;
    }

    @Test
    public void buyingWaitsForTheVpnToDisconnectAndOnlyAConfirmedPayPalPaymentAddsDays() throws Exception {
        testMain main = openMain("beth", "Secret12");
        VpnStatus.updateStateString("CONNECTED", "");
        buyNow(main);
        main.findViewById(R.id.btnFreeVPN).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please, disconnect from VPN first"));
        VpnStatus.updateStateString("NOPROCESS", "");
        choosePlan(main, 1);
        assertNull(payWithPayPal(main, null));
        payWithPayPal(main, PayPalResults.approved("PAY-1", "4.99", "Monthly"));
        assertEquals("The payment was not approved", ShadowToast.getTextOfLatestToast());
        server.confirmPayPalPayment("PAY-2");
        payWithPayPal(main, PayPalResults.approved("PAY-2", "4.99", "Monthly"));
        assertEquals("Your Monthly plan is active: 37 days left", ShadowToast.getTextOfLatestToast());
        assertEquals("37 days", signIn("beth", "Secret12").<CountryList>getParcelableExtra("CountryList").daysleft);
    }

    void changePassword(testMain main, String password, String confirm) {
        ((EditText) main.findViewById(R.id.etUpdatePassword)).setText(password);
        ((EditText) main.findViewById(R.id.etConfirnUpdatePassword)).setText(confirm);
        main.findViewById(R.id.btnSaveUpdatePassvord).performClick();
    }

    @Test
    public void profileChangesThePasswordAndRenewsTheMembership() throws Exception {
        testMain main = openMain("abby", "Secret12");
        ProfileActivity profile = open(main, 3, ProfileActivity.class);
        assertEquals("abby", text(main, R.id.tvProfileUsername));
        changePassword(main, "Better123", "Better124");
        assertEquals("Password and Confirm Password should be equal", ShadowToast.getTextOfLatestToast());
        changePassword(main, "better123", "better123");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Password needs at least one UPPER case"));
        changePassword(main, "Better123", "Better123");
        waitFor(() -> profile.MyAsync == null);
        assertEquals("Your password was changed", ShadowToast.getTextOfLatestToast());
        assertEquals("Better123", settings().getString("password", ""));
        assertTrue(get("/query/checksession/username/abby/password/Better123.json").contains("\"valid\""));
        assertTrue(get("/query/checksession/username/abby/password/Secret12.json").contains("\"invalid\""));
        changePassword(main, "Best/123#", "Best/123#");
        waitFor(() -> profile.MyAsync == null);
        assertEquals("Your password was changed", ShadowToast.getTextOfLatestToast());
        assertTrue(get("/query/checksession/username/abby/password/Best%2F123%23.json").contains("\"valid\""));
        main.findViewById(R.id.btnRenewMembership).performClick();
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment2) instanceof BuyNowActivity);
    }
}
