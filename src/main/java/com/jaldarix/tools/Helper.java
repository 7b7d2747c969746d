/*
 * Static helpers used across the app's screens: short toasts, showing and hiding a blocking
 * progress dialog, checks for a connected network and for a stored session, opening the offline
 * screen with the page to return to, formatting second-based timestamps with French-locale
 * patterns, color and size conversions, a package lookup, and bitmap encoding and center cropping.
 * The class has no fields, so each method works only from its arguments and the context's services
 * or resources.
 */
package com.jaldarix.tools;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.widget.Toast;

import com.jaldarix.sphere.NotConnectedActivity;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers shared by the screens: toasts, loading dialog, network, session, dates (in
 * seconds) and pictures.
 */
public class Helper {

    public static void messageToaster(Context ctx, String message) {
        Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The dialog is made non-cancelable before it is shown, so back presses and outside taps
     * cannot close it; callers must pair this with stopLoadingDialog.
     */
    public static void startLoadingDialog(Context ctx, ProgressDialog progress) {
        progress.setCancelable(false);
        progress.show();
    }

    public static void stopLoadingDialog(Context ctx, ProgressDialog progress) {
        // The isShowing check lets this run twice, or with no earlier start, without dismissing a
        // dialog that is not on screen.
        if (progress.isShowing()) {
            progress.dismiss();
        }
    }

    // True when the device has a connected network
    public static boolean isOnline(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when no network is active, which
        // BackendTestCase.goOffline forces, so null is checked before isConnected.
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isOnlineTest(Context ctx) {
        return isOnline(ctx);
    }

    // True when a user and its token are stored
    public static boolean checkiFAuth(Context ctx) {
        // Both entries must be stored; a user without a token, or a token without a user, counts
        // as signed out.
        return AppDatasManager.getUserAppDatas(ctx) != null && AppDatasManager.getTokenAppDatas(ctx) != null;
    }

    // vpPos is the MainActivity page to open once the network is back
    public static void launchNotConnectedScreen(Activity activity, int vpPos) {
        // The "vp_pos" extra carries the page index; ChatFragmentTest expects 1 here when the chat
        // page is opened offline.
        Intent intent = new Intent(activity, NotConnectedActivity.class);
        intent.putExtra("vp_pos", vpPos);
        activity.startActivity(intent);
    }

    public static Date convertTStoDate(Long ts) {
        // ts is in seconds and is multiplied by 1000 as a long for Date's milliseconds, so
        // 1700000000 becomes 1700000000000 ms; a null ts throws on unboxing.
        return new Date(ts * 1000);
    }

    // A null timestamp throws NullPointerException
    public static String extractMonthYearFromTS(Long ts) {
        // A new formatter is built on each call, so no SimpleDateFormat instance is shared between
        // calls or threads.
        return new SimpleDateFormat("MM/yyyy", Locale.FRANCE).format(convertTStoDate(ts));
    }

    public static String extractDayMonthFromTS(Long ts) {
        return new SimpleDateFormat("dd/MM", Locale.FRANCE).format(convertTStoDate(ts));
    }

    // The color resource with the given alpha (0-255)
    public static int getColorAlpha(Context ctx, int colorRes, int alpha) {
        int color = ContextCompat.getColor(ctx, colorRes);
        // Keeps the resource's red, green and blue and replaces only its alpha: alpha 128 on
        // opaque 0xFFFF0000 gives 0x80FF0000.
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    public static Point getSizeScreen(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }

    public static float pxFromDp(Context ctx, float dp) {
        // Multiplies by the display density without rounding: 16 dp at density 2.0 gives 32.0 px.
        return dp * ctx.getResources().getDisplayMetrics().density;
    }

    public static boolean isAppInstalled(Context ctx, String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which is turned into false.
            ctx.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // Base64 of the bitmap as JPEG, without the data URI prefix
    public static String encodeTobase64(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 100 keeps the most detail JPEG allows; any transparency is lost because JPEG has
        // no alpha, and NO_WRAP keeps the Base64 on one line.
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
    }

    // Scales the bitmap to cover newWidth x newHeight, then crops the overflow evenly
    public static Bitmap scaleCenterCrop(Bitmap source, int newWidth, int newHeight) {
        // The larger ratio makes both scaled sides at least the target: a 400x200 source for
        // 100x100 gives max(0.25, 0.5) = 0.5, scaled to 200x100.
        float scale = Math.max((float) newWidth / source.getWidth(), (float) newHeight / source.getHeight());
        int scaledWidth = Math.round(scale * source.getWidth());
        int scaledHeight = Math.round(scale * source.getHeight());
        Bitmap scaled = Bitmap.createScaledBitmap(source, scaledWidth, scaledHeight, true);
        // The offsets split the overflow in half: (200 - 100) / 2 = 50 from the left and (100 -
        // 100) / 2 = 0 from the top, keeping the middle 100x100.
        return Bitmap.createBitmap(scaled, (scaledWidth - newWidth) / 2, (scaledHeight - newHeight) / 2, newWidth, newHeight);
    }
}
