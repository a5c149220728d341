package fentara.me.vpn.items;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CountryTest {

    static Country server(String name) {
        return new Country(name, "se", name.toLowerCase() + ".example", "1194", "udp");
    }

    @Test
    public void recentServersComeBackInOrderFromAFreshListWithoutTheRemovedOnes() {
        SharedPreferences settings = RuntimeEnvironment.getApplication()
                .getSharedPreferences("SavedInformation", Context.MODE_PRIVATE);
        Country.saveRecentServers(new ArrayList<>(Arrays.asList(server("Sweden"), server("Gone"), server("Canada"))), settings);
        ArrayList<Country> fresh = new ArrayList<>(Arrays.asList(server("Canada"), server("Germany"), server("Sweden")));
        ArrayList<Country> recent = Country.retrieveRecentServers(settings.getString("recentServers", ""), fresh);
        assertEquals(2, recent.size());
        assertEquals(fresh.get(2), recent.get(0));
        assertEquals(fresh.get(0), recent.get(1));
        Country.clearRecentServers(settings);
        assertEquals(0, Country.retrieveRecentServers(settings.getString("recentServers", ""), fresh).size());
    }
}
