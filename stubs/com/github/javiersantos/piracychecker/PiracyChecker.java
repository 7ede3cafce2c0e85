// Stand-in for the PiracyChecker library, not served here. The signing check is real: the app
// passes only when the Base64 SHA of one of its signing certificates equals the given key.
package com.github.javiersantos.piracychecker;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;

import com.github.javiersantos.piracychecker.callbacks.PiracyCheckerCallback;
import com.github.javiersantos.piracychecker.enums.PiracyCheckerError;

import java.security.MessageDigest;

public class PiracyChecker {
    private final Context context;
    private String signature;
    private SharedPreferences blockPrefs, savePrefs;
    private String blockKey, saveKey;
    private PiracyCheckerCallback callback;

    public PiracyChecker(Context context) {
        this.context = context;
    }

    public PiracyChecker enableSigningCertificates(String signature) {
        this.signature = signature;
        return this;
    }

    public PiracyChecker enableUnauthorizedAppsCheck() {
        Log.w("PiracyChecker", "stand-in: it knows no list of pirate apps, so none is looked for");
        return this;
    }

    /** A refusal saved under this file and key stays a refusal. */
    public PiracyChecker blockIfUnauthorizedAppUninstalled(String prefsName, String key) {
        blockPrefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        blockKey = key;
        return this;
    }

    public PiracyChecker saveResultToSharedPreferences(String prefsName, String key) {
        savePrefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        saveKey = key;
        return this;
    }

    public PiracyChecker callback(PiracyCheckerCallback callback) {
        this.callback = callback;
        return this;
    }

    public void start() {
        boolean valid = (blockPrefs == null || blockPrefs.getBoolean(blockKey, true)) && isSignedWithKey();
        if (savePrefs != null) savePrefs.edit().putBoolean(saveKey, valid).apply();
        // A refusal caused by the stored block is also reported as SIGNATURE_NOT_VALID, where the
        // library has a separate block error.
        if (valid) callback.allow();
        else callback.doNotAllow(PiracyCheckerError.SIGNATURE_NOT_VALID, null);
    }

    private boolean isSignedWithKey() {
        try {
            Signature[] signs = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNING_CERTIFICATES).signingInfo.getApkContentsSigners();
            for (Signature sign : signs) {
                byte[] sha = MessageDigest.getInstance("SHA").digest(sign.toByteArray());
                if (Base64.encodeToString(sha, Base64.NO_WRAP).equals(signature.trim())) return true;
            }
        } catch (Exception e) {
            Log.w("PiracyChecker", "signing check: " + e);
        }
        return false;
    }
}
