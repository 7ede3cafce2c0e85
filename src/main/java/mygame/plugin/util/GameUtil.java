/*
 * Static helpers that a Unity game calls into Android. They forward device locale and
 * advertising-id queries to the DeviceUtil singleton, store values through PreUtil, and wrap
 * open-ad and consent calls on AppOpenManager, most of them skipping the call when
 * AppOpenManager.Instance is null. They also vibrate, run the two-step Play in-app review, and
 * post notifications that reopen the game activity. The activity class name and icon name for
 * those notifications come from PreUtil, with fallbacks. The remaining methods inspect the device
 * and the install: su binaries, the installer package, signing certificates, and a PiracyChecker
 * run that reports failures back to Unity.
 */
package mygame.plugin.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Base64;
import android.util.Log;

import com.github.javiersantos.piracychecker.PiracyChecker;
import com.github.javiersantos.piracychecker.callbacks.PiracyCheckerCallback;
import com.github.javiersantos.piracychecker.enums.PiracyCheckerError;
import com.github.javiersantos.piracychecker.enums.PirateApp;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import mygame.plugin.openad.AppOpenManager;

public class GameUtil {

    static int idManager =0;
    /**
     * Used both to create the channel in setupChannel and to build notifications on Android O and
     * later, so each notification lands in the channel that was just created.
     */
    private static final String CHANNEL_ID = "game_channel";

    /**
     * isRequestPermission is passed through to DeviceUtil unchanged, and the result comes straight
     * from it.
     */
    public static String getCountryCode(Activity ac,boolean isRequestPermission){
        return DeviceUtil.getInstance().getCountryCode(ac,isRequestPermission);
    }

    public static String getLanguageCode(Activity ac){
        return DeviceUtil.getInstance().getLanguageCode(ac);
    }

    /**
     * Delegates to the DeviceUtil singleton and gives the caller no value back.
     */
    public static void getAdsIdentify(Activity ac){
        DeviceUtil.getInstance().getAdsIdentify(ac);
    }

    /**
     * Vibrates for durationMs ms. A negative amplitude asks for a double buzz: a second pulse of
     * the same length is posted on the main looper durationMs+70 ms later, leaving a gap of about
     * 70 ms. For example, durationMs=200 starts the second pulse at 270 ms.
     */
    public static void vibrate(Activity ac, int amplitude,final int durationMs){

        final Vibrator vibrator = (Vibrator)ac.getSystemService(Context.VIBRATOR_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){

            // The repeat is scheduled before the first pulse starts and always uses amplitude 100,
            // not the caller's value.
            if(amplitude<0){
                new Handler(ac.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        vibrator.vibrate(VibrationEffect.createOneShot(durationMs, 100));
                    }
                },durationMs+70);
            }

            // createOneShot accepts only 1..255 (or DEFAULT_AMPLITUDE) and throws otherwise, so
            // out-of-range values are clamped. A negative amplitude therefore plays its first
            // pulse at 1. durationMs must be positive or createOneShot throws.
            if(amplitude<1)amplitude=1;
            else if(amplitude>255)amplitude=255;//FF max
            vibrator.vibrate(VibrationEffect.createOneShot(durationMs, amplitude));
        }
        else{

            // Below Android O there is no amplitude control, so only the duration is used, but a
            // negative amplitude still schedules the repeat below.
            vibrator.vibrate(durationMs);

            if(amplitude<0){

                new Handler(ac.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        vibrator.vibrate(durationMs);
                    }
                },durationMs+70);
            }

        }
    }

    public static void saveCountryCodeFromUnity(Activity ac , String cc){

        // A null activity or a null code is ignored without any log; otherwise the code is stored
        // under "mem_con_code".
        if(ac!=null  && cc !=null )PreUtil.setString(ac,"mem_con_code",cc);
    }

    public static void setRemoveAds4OpenAds(Activity ac,int on){

        // The int is stored as given under "mem_remove_ads", with no range check.
        if(ac!=null  )PreUtil.setInt(ac,"mem_remove_ads",on);
    }

    public static void configAppOpenAd(Activity ac, int typeShow , int showAtOpen  ,int isShowFirst, int deltaTimeShow,String adid) {

        AppOpenManager.setCfAdOpen(ac,typeShow,showAtOpen,isShowFirst,deltaTimeShow,adid);
    }

    /**
     * The first argument to showOpenAdOnUiThread is always true here, and any exception from it is
     * swallowed, so a failing ad never reaches the caller.
     */
    public static void showAppOpenAd(boolean forceShow){
        try {
            if (AppOpenManager.Instance != null) {
                AppOpenManager.Instance.showOpenAdOnUiThread(true,forceShow);
            }
        }catch (Exception ex){

        }
    }

    /**
     * Returns false while AppOpenManager has not been created yet.
     */
    public static boolean isOpenAdLoaded()
    {
        if (AppOpenManager.Instance != null) {
            return AppOpenManager.Instance.isAdAvailable();
        }
        return false;
    }

    public static void setAllowShowOpen(boolean allow){
        if (AppOpenManager.Instance != null) {
            AppOpenManager.Instance.setAllowShowOpen(allow);
        }
    }

    /**
     * Two asynchronous steps: requestReviewFlow fetches a ReviewInfo, and launchReview shows the
     * dialog with it only when that request succeeds. A failed request is just logged.
     */
    public static void appReview(Activity ac){

        Log.d("mysdk" ,"call android appReview");

        final ReviewManager manager = ReviewManagerFactory.create(ac);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {

            if (task.isSuccessful()) {

                Log.d("mysdk" ,"call android appReview Successful");

                // We can get the ReviewInfo object
                ReviewInfo reviewInfo = task.getResult();

                launchReview(ac,manager , reviewInfo);

            } else {
                // There was some problem, continue regardless of the result.
                Log.d("mysdk" ,"call android appReview problem");
            }
        });
    }

    private static void launchReview(Activity ac ,ReviewManager manager , ReviewInfo reviewInfo) {

        Log.d("mysdk" ,"launchReview");
        // The ReviewInfo must come from a successful requestReviewFlow on the same manager; this
        // activity hosts the dialog.
        Task<Void> flow = manager.launchReviewFlow(ac, reviewInfo);
        flow.addOnCompleteListener(task -> {
            // The flow has finished. The API does not indicate whether the user
            // reviewed or not, or even whether the review dialog was shown. Thus, no
            // matter the result, we continue our app flow.

            Log.d("mysdk" ,"launchReview complete");
        });
    }

    /**
     * Every failure, such as an activity name that can't be loaded, is caught and logged, so this
     * never throws to the caller. datanoti reaches the activity as the extra "datanoti_game".
     */
    public static void notifyApp(Context ac, String title , String msg , String datanoti){

        try {

            PendingIntent pIntent;
            NotificationManager notificationManager = (NotificationManager) ac.getSystemService(Context.NOTIFICATION_SERVICE);

            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                // The channel must exist before anything is posted to it on Android O and later.
                // Creating it again with the same id on each call does not add a second channel.
                setupChannel(ac,notificationManager);
            }

            String activityName =  PreUtil.getString(ac,"mem_name_ac_g","com.unity3d.player.UnityPlayerActivity");
            // If the stored name is not a loadable class, Class.forName throws and control goes to
            // the catch, so no notification is posted.
            Class activityClass = Class.forName(activityName);

            // Opens the game activity with the notification data attached.
            Intent intent = new Intent(ac, activityClass);
            intent.putExtra("datanoti_game", datanoti);

            // A random id gives each notification its own slot instead of replacing the previous
            // one, and, as the request code, its own PendingIntent with its own data.
            int id = new Random().nextInt();

            // FLAG_IMMUTABLE keeps the intent's extras fixed and meets the mutability flag that
            // newer Android versions require.
            pIntent = PendingIntent.getActivity(ac, id, intent,PendingIntent.FLAG_IMMUTABLE);


            // getIdentifier returns 0 when no mipmap has that name, and getResId returns -1 if the
            // lookup throws.
            int iconRes = GameUtil.getResId(ac,  PreUtil.getString(ac, "mem_name_ic_g", "app_icon"), "mipmap");
            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new Notification.Builder(ac, CHANNEL_ID)
                        .setSmallIcon(iconRes)
                        .setContentTitle(title).setContentText(msg);

            }else {
                builder = new Notification.Builder(ac)
                        .setSmallIcon(iconRes)
                        .setContentTitle(title).setContentText(msg);
            }


            // A large icon is decoded only for a positive id, so a 0 or -1 from the lookup skips
            // it.
            if(iconRes > 0) builder.setLargeIcon(BitmapFactory.decodeResource(ac.getResources(), iconRes));

            Notification notification = builder.build();
            if (pIntent != null)notification.contentIntent = pIntent;
            // FLAG_AUTO_CANCEL removes the notification when it is tapped. The light and sound
            // defaults take effect only before Android O; from O on, the channel settings govern.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.defaults |= Notification.DEFAULT_LIGHTS;
            notification.defaults |= Notification.DEFAULT_SOUND;
            // Posting uses the same random id that served as the PendingIntent request code.
            notificationManager.notify(id, notification);// here id is id of the notification.

        }
        catch (Exception e){

            Log.e("mysdk", "notifyApp ex=" + e.toString());
        }
    }


    private static void setupChannel( Context context , NotificationManager notificationManager) {
        // IMPORTANCE_HIGH lets notifications pop up. The app cannot change importance and similar
        // behaviour after the channel is first created.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "GameNotyfy", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("GameNotyfy");
        channel.enableLights(true);
        // Set the notification LED color when using light notifications.
        channel.setLightColor(Color.parseColor("#FF0000"));
        channel.enableVibration(true);

        if (notificationManager != null) {
           notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Returns 0 when no resource matches and -1 only when the lookup throws, so callers must treat
     * any value of 0 or below as missing.
     */
    public static int getResId(Context context, String name, String defType)
    {
        try {

            return context.getResources().getIdentifier(name, defType, context.getPackageName());
        }catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    public static void ShowconsentCMP(Activity ac,boolean istest){

        if (AppOpenManager.Instance != null) {
           AppOpenManager.Instance.ShowconsentCMP(ac,istest);
        }
        else {
            Log.w("mysdk","ShowconsentCMP AppOpenManager.Instance is null");
        }
    }

    /**
     * Returns false at the first sign of root: "test-keys" in the build tags, Superuser.apk or an
     * su binary at one of the fixed paths, or a which su command that prints a line. It returns
     * true only when every check finds nothing. An exception from a file check is swallowed and
     * counts as no sign.
     */
    public static boolean xemMayZin(){

        String tag = Build.TAGS;

        if (tag != null && tag.contains("test-keys")) {
            return false;
        }
        try {
            if (new File("/system/app/Superuser.apk").exists()) {
                return false;
            }
        } catch (Exception e1) {
        }
        try {

            String[] paths = { "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
                    "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
                    "/system/bin/failsafe/su", "/data/local/su" ,"/su/bin/su"
            };


            for (String path : paths) {
                if (new File(path).exists()) return false;
            }
        } catch (Exception e) {
        }

        // The three which commands run in order, and || stops at the first one that prints a line.
        return !(commandPrintsALine("/system/xbin/which su")
                || commandPrintsALine("/system/bin/which su") || commandPrintsALine("which su"));
    }

    /**
     * Returns true only when PackageManager reports one of the two listed packages as the
     * installer. An app with no recorded installer gets null and returns false, as does a null
     * context.
     */
    public static boolean checkCaitugl(Context c) {
        if(c == null) return false;
        final List<String> allowedInstallers =
                Arrays.asList("com.android.vending", "com.google.android.feedback");
        String installer = c.getPackageManager().getInstallerPackageName(
                c.getPackageName());
        return installer != null && allowedInstallers.contains(installer);
    }

    /**
     * Logs each signing certificate's SHA digest in Base64 under tag "mysdk". From Android P on it
     * reads signingInfo, taking the current signers when there are several and the rotation
     * history otherwise. Any exception is swallowed.
     */
    public static void printSigngame(Context c) {
        try {
            if (c != null) {
                PackageInfo packageInfo;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    packageInfo = c.getPackageManager().getPackageInfo(
                            c.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                else
                    packageInfo = c.getPackageManager().getPackageInfo(
                            c.getPackageName(), PackageManager.GET_SIGNATURES);

                Signature[] signs;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    if (packageInfo.signingInfo.hasMultipleSigners()) {
                        signs = packageInfo.signingInfo.getApkContentsSigners();
                    } else {
                        signs = packageInfo.signingInfo.getSigningCertificateHistory();
                    }
                } else {
                    signs = packageInfo.signatures;
                }


                if (signs != null) {
                    for (Signature signature : signs) {
                        // A fresh digest per signature keeps each logged hash independent of the
                        // previous entries.
                        MessageDigest md = MessageDigest.getInstance("SHA");
                        md.update(signature.toByteArray());
                        Log.d("mysdk","printSigngame sign=" + Base64.encodeToString(md.digest(), Base64.DEFAULT));
                    }
                }
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Starts PiracyChecker with the given signing-certificate key and the unauthorized-app check,
     * keeping the result under "mxg_valid_lic" in "myxg_preferences". The verdict arrives later
     * through the callback: allow does nothing, and doNotAllow sends a message to the Unity object
     * "GameAdsHelperBridge".
     */
    public static void piraCheck(Context c, String key){

        new PiracyChecker(c)
                .enableSigningCertificates(key)
                .enableUnauthorizedAppsCheck()
                .blockIfUnauthorizedAppUninstalled("myxg_preferences","mxg_valid_lic")
                .saveResultToSharedPreferences("myxg_preferences", "mxg_valid_lic")
                .callback(new PiracyCheckerCallback() {
                    @Override
                    public void allow() {
                    }
                    @Override
                    public void doNotAllow(PiracyCheckerError piracyCheckerError, PirateApp pirateApp) {
                        if(piracyCheckerError!= null) {
                            // The message is "2-" followed by the error's string form, or
                            // "2-UNKNOWN" when no error object is supplied.
                            AppOpenManager.Instance.callUnity("GameAdsHelperBridge", "", "2-" + piracyCheckerError);
                        }
                        else {
                            AppOpenManager.Instance.callUnity("GameAdsHelperBridge", "", "2-UNKNOWN");
                        }
                    }
                    @Override
                    public void onError(PiracyCheckerError error) {
                        super.onError(error);
                    }
                })
                .start();
    }

    /**
     * Reports whether cmd writes at least one line to stdout. readLine blocks until a line arrives
     * or the stream closes. If exec fails, for example because the command does not exist, the
     * result is false, and the process is destroyed in finally either way.
     */
    private static boolean commandPrintsALine(String cmd) {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(cmd);
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    process.getInputStream()));
            return in.readLine() != null;
        } catch (Exception e) {
            return false;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }
}
