/*
 * Static helpers used across the app: unit conversion and text fitting for layout, MD5 and SHA-1
 * digests plus a document key derived from MD5, and keyboard, network, toast and view-state
 * helpers. It also covers asset reading, security-provider setup and version checks. Most methods
 * stand alone. getDocumentKey builds on md5, sha1 on convertToHex, and the version check and the
 * toast reuse other helpers here. The only persistent state is the version name stored in shared
 * preferences.
 */
package com.melvarex.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.melvarex.iledelareunion.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.widget.OpenSansTextView;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {

    public static int convertDpIntoItsEquivalentPx(Context context, int valueInDp){
        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        // applyDimension multiplies by the screen density and the cast truncates. So 10 dp at
        // density 1.5 gives 15 px, and 3 dp at 1.5 gives 4 px (4.5 truncated).
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, displayMetrics);
    }

    public static String md5(String input){
        String result = "";

        try {
            MessageDigest md5      = MessageDigest.getInstance("MD5");
            StringBuffer  hexString = new StringBuffer();
            // getBytes with no argument uses the platform default charset, so non-ASCII input is
            // hashed in that encoding.
            md5.update(input.getBytes());
            byte messageDigest[] = md5.digest();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF turns the signed byte into 0 to 255, and the loop pads to two
                // digits. A byte 0x0A thus gives "0a", and the result is 32 hex characters; an
                // empty string comes back only if MD5 is unavailable.
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2){
                    h = "0" + h;
                }
                hexString.append(h);
            }
            result = hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String sha1(String string) {
        String output = null;
        MessageDigest mDigest = null;
        try {
            mDigest = MessageDigest.getInstance("SHA-1");

        } catch (NoSuchAlgorithmException e) {

        }
        try {
            // Characters outside ASCII cannot be represented in that charset and are substituted
            // before hashing.
            mDigest.update(string.getBytes("ASCII"));

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        byte[] data = mDigest.digest();
        try {
            // Despite its name, convertToHex returns the Base64 text of the 20-byte digest, not
            // hex.
            output = convertToHex(data);

        } catch (IOException e) {
            e.printStackTrace();
        }
        return output;
    }

    private static String convertToHex(byte[] data) throws IOException {
        StringBuffer sb = new StringBuffer();
        // Flags 0 is Base64.DEFAULT, which pads with '=' and appends a line break, so a 20-byte
        // digest yields 28 characters plus a newline.
        String hex=Base64.encodeToString(data, 0, data.length, 0);
        sb.append(hex);

        return sb.toString();
    }

    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static boolean isNetworkReachable(Context context) {
        ConnectivityManager cmanager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cmanager.getActiveNetworkInfo();
        // No active network gives false, and a network that is still connecting counts as
        // reachable.
        return (networkInfo == null) ? false : networkInfo.isConnectedOrConnecting();
    }

    public static String getAppVersionNameFromManifest(Context context){
        String versionName = "";

        PackageManager pm = context.getPackageManager();
        if (pm != null) {
            PackageInfo pInfo;
            try {
                pInfo = pm.getPackageInfo(context.getPackageName(), 0);
                // An empty string is returned when the package manager is missing or the package
                // lookup fails.
                versionName = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        return versionName;
    }

    //compute the minimal textSize so our textview elements fits our rectangle
    public static float minimalTextSizeForTextView(int w, int h, TextPaint tp, CharSequence text) {
        // Starts at the box height and shrinks until the wrapped layout fits in w by h. While the
        // layout is more than twice too tall the size halves; otherwise it drops by 0.5 per pass.
        // For example, h = 100 starts at 100, a 250-pixel-tall layout halves it to 50, and 0.5
        // steps follow until both dimensions fit. The value returned is a further 0.5 below the
        // first fitting size, while the paint stays set to the fitting size.
        float textSize = h;
        int resultingHeight = h;
        int resultingWidth = w;
        do {
            tp.setTextSize(textSize);
            StaticLayout layout = new StaticLayout(text, tp, w, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
            resultingHeight = layout.getHeight();
            resultingWidth = 0;
            // Width is taken from the widest laid-out line, since a single unbreakable word can
            // extend past w even though the layout wraps at w.
            for (int i = 0, i_end = layout.getLineCount(); i < i_end; i ++) {
                resultingWidth = (int) Math.max(resultingWidth, layout.getLineWidth(i));
            }

            if (resultingHeight > (2 * h)) {
                textSize *= 0.5f;
            } else if ((resultingHeight > h) || (resultingWidth > w)) {
                textSize -= 0.5f;
            }

        } while ((resultingHeight > h) || (resultingWidth > w));
        return textSize-0.5f;
    }

    //from a String that represents a float
    public static float extractFloatFromString(String stringNumber){
        // Commas become dots first, then every character other than digits and dots is removed. So
        // "1,5 €" becomes "1.5" and parses to 1.5. Input with no digits or with several dots makes
        // parseFloat throw NumberFormatException.
        stringNumber = stringNumber.replace(",", ".");
        return Float.parseFloat(stringNumber.replaceAll("[^.0-9]+", ""));
    }

    //from a String that represent a image name, return the name of the same image with "_hover" inserted before its extension
    public static String getHoverNameFromIconName(String iconName){
        // The insertion point assumes a four-character extension including the dot. "icon.png"
        // becomes "icon_hover.png", while "icon.jpeg" gives "icon._hoverjpeg". Names shorter than
        // four characters throw.
        StringBuilder builder = new StringBuilder(iconName);
        builder.insert(iconName.length() - 4, "_hover");
        return builder.toString();
    }

    public static void showToastWithHighlightedText(Context context, String stringToDisplay, String stringToHighLight){

        // The text given here is superseded by the custom view set below.
        Toast toast = Toast.makeText(context.getApplicationContext(), stringToDisplay, Toast.LENGTH_LONG);

        OpenSansTextView tv = new OpenSansTextView(context);
        tv.setBackgroundColor(Color.DKGRAY);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(14f);
        tv.setPadding(10,10,10,10);

        Spannable wordtoSpan = new SpannableString(stringToDisplay);
        // stringToHighLight must occur in stringToDisplay, because indexOf returns -1 otherwise
        // and setSpan rejects a negative start. Only the first occurrence is coloured.
        int index = stringToDisplay.indexOf(stringToHighLight);
        wordtoSpan.setSpan(new ForegroundColorSpan(getColorWrapper(context, R.color.primary)), index, index + stringToHighLight.length(), 0);

        tv.setText(wordtoSpan, TextView.BufferType.SPANNABLE);
        toast.setView(tv);
        toast.show();
    }

    @SuppressLint("NewApi")
    public static int getColorWrapper(Context context, int id) {
        return context.getResources().getColor(id);
    }

    @SuppressLint("NewApi")
    public static void setViewHasTransientState(View view){
        // setHasTransientState exists only from API 16, so older devices skip the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setHasTransientState(true);
        }
    }

    public static String readFromFileInAssets(Context context, String fileName) {
        StringBuilder returnString = new StringBuilder();
        InputStream fIn = null;
        InputStreamReader isr = null;
        BufferedReader inReader = null;
        try {
            fIn = context.getResources().getAssets().open(fileName);
            isr = new InputStreamReader(fIn);
            inReader = new BufferedReader(isr);

            String line = null;
            // readLine drops line terminators, so the lines are joined with no separators. Any
            // exception ends reading and returns whatever was appended so far, possibly an empty
            // string.
            while ((line = inReader.readLine()) != null) {
                returnString.append(line);
            }

        } catch (Exception e) {
            e.getMessage();

        } finally {
            try {
                if (isr != null)
                    isr.close();
                if (fIn != null)
                    fIn.close();
                if (inReader != null)
                    inReader.close();
            } catch (Exception e2) {
                e2.getMessage();
            }
        }
        return returnString.toString();
    }

    public static String getDocumentKey(String contentId, String documentKey){

        String result = null;

        // Returns null when either argument is empty, and documentKey must be at least 16
        // characters for the substrings. For example, key "ABCDEFGHIJKLMNOPQR" and content id "42"
        // hash "ABCDEFGHIJKLMNOP|" + APP_ID + "|QR|42".
        if (!TextUtils.isEmpty(documentKey) && !TextUtils.isEmpty(contentId)) {

            String tmp = documentKey.substring(0, 16) + "|" + AppParameters.APP_ID + "|" + documentKey.substring(16, documentKey.length()) + "|" + contentId;
            result = md5(tmp);
        }

        return result;
    }

    public static String getEnrichementsDirectoryNameFromDocumentType(Issue selectedIssue){
        String enrichementsDirectoryName = "enrichements";

        // A substring test: any document name containing ".pdf" uses the shared "enrichements"
        // folder, and every other issue uses its content id as the folder name.
        if (!selectedIssue.documentName.contains(".pdf")) {
            enrichementsDirectoryName = selectedIssue.contentId;
        }

        return enrichementsDirectoryName;
    }

    /**
     * Returns false when Play Services is missing or needs repair, and true when the security
     * provider installs or is already current.
     */
    public static boolean updateAndroidSecurityProvider(Activity callingActivity) {
        boolean result = true;
        try {
            ProviderInstaller.installIfNeeded(callingActivity);
        } catch (GooglePlayServicesRepairableException e) {
            result = false;
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            result = false;
            Log.e("SecurityException", "Google Play Services not available.");
        }
        return result;
    }

    public static boolean hasApplicationMigratedToANewVersion(Context context){

        boolean appVersionHasChanged = false;

        SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        String preferenceVersionName = sharedPref.getString("version", "");

        String currentAppVersion = getAppVersionNameFromManifest(context);

        // TextUtils.equals accepts null, and the stored default is "". So the first launch reports
        // a change unless the version name is empty, and saving the new version makes the next
        // call return false.
        if (!TextUtils.equals(preferenceVersionName, currentAppVersion)) {
            appVersionHasChanged = true;
        }

        if (appVersionHasChanged) {
            editor.putString("version", getAppVersionNameFromManifest(context));
            // commit writes synchronously, so the stored version is updated before the method
            // returns.
            editor.commit();
        }

        return appVersionHasChanged;
    }

}
