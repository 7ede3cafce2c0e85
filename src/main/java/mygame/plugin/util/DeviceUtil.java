/*
 * Answers the game's questions about the device: a country code drawn from a chain of sources, the
 * locale's language, and the advertising id. The country chain reads location first, then
 * telephony, then the plug-in's stored preferences. The advertising id is not returned: it goes
 * back to the game through AppOpenManager.callUnity.
 */
package mygame.plugin.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.List;
import java.util.Locale;

import mygame.plugin.openad.AppOpenManager;

/**
 * Facts about the device and the player that the game asks for.
 */
public class DeviceUtil {
    /**
     * Created lazily by getInstance and then shared; DeviceUtil holds no other state.
     */
    private static DeviceUtil mInstance;

    public static DeviceUtil getInstance() {
        if (mInstance == null) {
            mInstance = new DeviceUtil();
        }
        return mInstance;
    }

    /**
     * Two-letter upper-case code: the last known location's country while the permission is held,
     * then the SIM's, the network's, the one saved by the game, and last the locale's.
     */
    public String getCountryCode(Activity ac, boolean isRequestPermission) {
        String cc = null;
        if (ac.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            cc = getLocationCountry(ac);
        } else if (isRequestPermission) {
            // The permission's answer arrives later, so this call still falls through to the other
            // sources; the location is used on a later call once the permission has been granted.
            ac.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }
        TelephonyManager tm = (TelephonyManager) ac.getSystemService(Context.TELEPHONY_SERVICE);
        // TextUtils.isEmpty treats null and "" alike, so each step runs only when every earlier
        // one gave nothing.
        if (TextUtils.isEmpty(cc) && tm != null) cc = tm.getSimCountryIso();
        if (TextUtils.isEmpty(cc) && tm != null) cc = tm.getNetworkCountryIso();
        if (TextUtils.isEmpty(cc)) cc = PreUtil.getString(ac, "mem_con_code", "");
        if (TextUtils.isEmpty(cc)) cc = ac.getResources().getConfiguration().locale.getCountry();
        // Locale.US keeps the upper-casing independent of the device language, so "vn" always
        // becomes "VN".
        return cc.toUpperCase(Locale.US);
    }

    private String getLocationCountry(Activity ac) {
        try {
            LocationManager lm = (LocationManager) ac.getSystemService(Context.LOCATION_SERVICE);
            // Only enabled providers are asked, in the order they are returned. The first one that
            // has a last location which geocodes to an address decides.
            for (String provider : lm.getProviders(true)) {
                Location loc = lm.getLastKnownLocation(provider);
                if (loc != null) {
                    List<Address> list = new Geocoder(ac, Locale.US).getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
                    if (list != null && !list.isEmpty()) return list.get(0).getCountryCode();
                }
            }
        } catch (Exception e) {
            // Any failure, such as a missing location service or a geocoder error, is logged and
            // gives null, so the chain moves on to telephony.
            Log.w("mysdk", "getLocationCountry ex=" + e);
        }
        return null;
    }

    public String getLanguageCode(Activity ac) {
        return ac.getResources().getConfiguration().locale.getLanguage();
    }

    /**
     * Sends "1-<advertising id>" to the game, read off the main thread; a failure sends nothing.
     */
    public void getAdsIdentify(final Activity ac) {
        // AdvertisingIdClient.getAdvertisingIdInfo blocks and must not run on the main thread, so
        // the read happens on a new thread.
        new Thread(() -> {
            try {
                String id = AdvertisingIdClient.getAdvertisingIdInfo(ac).getId();
                AppOpenManager.callUnity("GameAdsHelperBridge", "", "1-" + id);
            } catch (Exception e) {
                Log.w("mysdk", "getAdsIdentify ex=" + e);
            }
        }).start();
    }
}
