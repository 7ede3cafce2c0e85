/*
 * Tests the device queries. Each step of the country chain is switched on in turn and must win
 * over the steps after it. The language must come from the configured locale, and the advertising
 * id must reach the game in its "1-" form.
 */
package mygame.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;

import java.util.List;
import java.util.Locale;

import mygame.plugin.activity.MyUnityPlayerActivity;
import mygame.plugin.util.GameUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilTest {
    private final Activity ac = Robolectric.buildActivity(MyUnityPlayerActivity.class).setup().get();

    /** Robolectric's geocoder keeps its answer per instance; this one answers Japan for any place. */
    @Implements(Geocoder.class)
    public static class JapanGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            // The code is given in lower case and comes back as JP, because getCountryCode
            // upper-cases its result.
            address.setCountryCode("jp");
            return List.of(address);
        }
    }

    @Test
    @Config(qualifiers = "de-rAT", shadows = JapanGeocoder.class)
    public void countryComesFromLocationSimNetworkSavedCodeThenLocale() {
        // With no permission, no SIM or network country and nothing saved, only the de-rAT locale
        // is left, which gives AT; false means no permission is requested.
        assertEquals("AT", GameUtil.getCountryCode(ac, false));
        assertNull(shadowOf(ac).getLastRequestedPermission());
        GameUtil.saveCountryCodeFromUnity(ac, "vn");
        // Saving null afterwards is expected to leave vn in place.
        GameUtil.saveCountryCodeFromUnity(ac, null);
        assertEquals("VN", GameUtil.getCountryCode(ac, false));
        TelephonyManager tm = (TelephonyManager) ac.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setNetworkCountryIso("fr");
        // A network country wins over the saved code.
        assertEquals("FR", GameUtil.getCountryCode(ac, false));
        shadowOf(tm).setSimCountryIso("es");
        // The SIM country wins over the network. Passing true triggers the permission request
        // checked next, even though its answer is not awaited.
        assertEquals("ES", GameUtil.getCountryCode(ac, true));
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(ac).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(ac.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        // JapanGeocoder ignores these coordinates and answers Japan for any place.
        loc.setLatitude(35.7);
        loc.setLongitude(139.7);
        LocationManager lm = (LocationManager) ac.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
        // Once the permission is granted, the last known GPS location is geocoded and wins over
        // the SIM, network and saved codes.
        assertEquals("JP", GameUtil.getCountryCode(ac, false));
    }

    @Test
    @Config(qualifiers = "vi-rVN")
    public void languageIsTheConfigurationsOwn() {
        assertEquals("vi", GameUtil.getLanguageCode(ac));
    }

    @Test
    public void advertisingIdReachesTheGame() throws Exception {
        GameUtil.getAdsIdentify(ac);
        // Polls up to 100 times at 50 ms, five seconds in all, because the id is sent from a
        // background thread.
        for (int i = 0; i < 100 && GameUtilTest.logs("Unity").isEmpty(); i++) Thread.sleep(50);
        String msg = GameUtilTest.logs("Unity").get(0);
        // Expects "1-" followed by 36 characters of lower-case hex digits and dashes, the length
        // of a UUID in text form.
        assertTrue(msg, msg.matches("GameAdsHelperBridge\\.OnAndroidMessage\\(1-[0-9a-f-]{36}\\)"));
    }
}
