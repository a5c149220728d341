package fentara.me.vpn;

import fentara.me.vpn.activitys.MyActivity;
import fentara.me.vpn.activitys.RegisterActivity;
import fentara.me.vpn.activitys.SignIn;
import fentara.me.vpn.activitys.testMain;
import fentara.me.vpn.fragments.BuyNowActivity;
import fentara.me.vpn.fragments.PaymentsActivity;
import fentara.me.vpn.fragments.ProfileActivity;
import fentara.me.vpn.fragments.SelectCountry;
import fentara.me.vpn.fragments.SliderFragment;

/**
 * A background task that a screen keeps across a configuration change and links to its new
 * instance.
 */
public interface MyAsync {
    void link(MyActivity activity);

    void link(RegisterActivity activity);

    void link(SignIn activity);

    void link(testMain activity);

    void link(BuyNowActivity activity);

    void link(PaymentsActivity activity);

    void link(ProfileActivity activity);

    void link(SelectCountry activity);

    void link(SliderFragment activity);

    void unLink();

    String getAsynk();
}
