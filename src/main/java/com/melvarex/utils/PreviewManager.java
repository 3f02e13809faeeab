/*
 * Tracks how much preview time has been used for each content item and persists it. A lazily
 * created singleton loads the list from encrypted SharedPreferences, falling back to encrypted and
 * then plain JSON files. startPreviewForContentId selects or creates the entry for a content id
 * and runs a CountDownTimer that adds one second of spent time per tick. When the timer finishes,
 * it marks the entry fully spent and notifies a weakly held callback. pausePreview and
 * removePreviewForContentId write the whole list back as encrypted JSON under the "previewsList"
 * key.
 */
package com.melvarex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.text.TextUtils;

import com.melvarex.iledelareunion.GenericMagDataHolder;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.model.Preview;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreviewManager {

    /**
     * Spent and initial durations are compared in milliseconds by startPreviewForContentId.
     */
    public List<Preview> previewsList = new ArrayList<>();
    public static String PREVIEWS_LIST = "previewsList";
    public static String PREVIEWS_FILE_NAME = "previews";
    private JSONObject rootJSONObject = new JSONObject();
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor sharedPreferencesEditor;
    private static PreviewManager previewManager;
    private Preview currentPreview;
    private CountDownTimer countDownTimer;
    /**
     * The tick interval in milliseconds. Each tick adds exactly this amount to the spent time.
     */
    private static long UPDATE_PERIOD = 1000;
    /**
     * Held weakly so that the static singleton does not keep the listener alive; onFinish checks
     * get() before calling it.
     */
    private WeakReference<PreviewManagerCallback> previewManagerCallbackWeakReference;

    private PreviewManager() {
        // Storage is read once here, so the list reflects the stored data at the first
        // getPreviewManager call.
        sharedPreferences = GenericMagDataHolder.getSharedInstance().getSharedPreferences(PREVIEWS_FILE_NAME, Context.MODE_PRIVATE);
        sharedPreferencesEditor = sharedPreferences.edit();
        loadPreviewsFromStorage();
    }

    public static PreviewManager getPreviewManager() {
        // Created on the first call and then reused for all later calls.
        if(PreviewManager.previewManager == null) {
            previewManager = new PreviewManager();
        }
        return previewManager;
    }

    public void setPreviewManagerCallback(PreviewManagerCallback previewManagerCallback) {
        previewManagerCallbackWeakReference = new WeakReference<>(previewManagerCallback);
    }

    private void loadPreviewsFromStorage() {
        try {
            String data = sharedPreferences.getString(PREVIEWS_LIST, null);

            // Sources are tried in order: the encrypted preference value, then the encrypted local
            // file, then the plain local file.
            if (TextUtils.isEmpty(data)) {
                data = FileProxy.readEncryptedDataFromLocalFile(AppParameters.JSON_FILES_PATH, PREVIEWS_FILE_NAME);

                if (TextUtils.isEmpty(data)) {
                    data = FileProxy.readClearDataFromLocalFile(AppParameters.JSON_FILES_PATH, PREVIEWS_FILE_NAME);
                }

            } else {
                data = FileProxy.decryptText(sharedPreferences.getString(PREVIEWS_LIST, null));
            }

            // Any exception while reading, decrypting or parsing is caught below, leaving
            // previewsList as it was (empty on first load).
            rootJSONObject = new JSONObject(data);

            // The parsed root is kept so that later saves write the list back into this same
            // object, preserving any other keys it holds.
            fillPreviewsMapFromJSON(rootJSONObject);

        } catch (Exception error) {
            error.printStackTrace();
        }

    }

    private void fillPreviewsMapFromJSON(JSONObject jsonObject) {
        if(!previewsList.isEmpty()) {
            previewsList.clear();
        }

        try {
            JSONArray previewsJsonArray = jsonObject.getJSONArray(PREVIEWS_LIST);

            for(int i = 0; i < previewsJsonArray.length(); i++) {
                JSONObject previewJsonObject = previewsJsonArray.getJSONObject(i);
                Preview preview = new Preview();
                preview.fillObjectFromJSON(previewJsonObject);
                // Takes the preview length from the matching issue. A JSONException partway
                // through stops the loop but keeps the entries already added.
                Issue currentIssue = GenericMagDataHolder.getSharedInstance().getIssueByContentId(preview.contentId);
                preview.initialPreviewDuration = currentIssue.previewDurationInSeconds;
                previewsList.add(preview);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false only if some entry for this content id has spent time above 0; returns true
     * when no entry exists.
     */
    public boolean previewSessionNotStartedYetForContentId(String contentId) {
        for(Preview currentPreview: previewsList) {
            if(TextUtils.equals(currentPreview.contentId, contentId) && currentPreview.spentPreviewDuration > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Splits seconds into {minutes, seconds}; for example, 125 gives {2, 5}.
     */
    public int[] getDurationInMinutesAndSeconds(int durationInSeconds) {

        int minutes = durationInSeconds / 60;
        int remainingSeconds = durationInSeconds % 60;

        int[] durationValues = {minutes, remainingSeconds};
        return durationValues;
    }

    public void startPreviewForContentId(String contentId, int previewDurationInSeconds) {

        // This new Preview acts as the lookup key: contains and indexOf rely on Preview's equals
        // to find an existing entry for the same content.
        this.currentPreview = new Preview(contentId, previewDurationInSeconds * 1000L);

        if(previewsList.contains(currentPreview)) {
            this.currentPreview = previewsList.get(previewsList.indexOf(currentPreview));
            // An existing entry keeps its spent time, and only its total is refreshed in
            // milliseconds.
            this.currentPreview.initialPreviewDuration = previewDurationInSeconds * 1000L;
        } else {
            previewsList.add(this.currentPreview);
        }

        // For example, a 60 s preview with 15000 ms already spent starts a 45000 ms timer.
        long remainingPreviewDuration = this.currentPreview.initialPreviewDuration - this.currentPreview.spentPreviewDuration;

        countDownTimer = new CountDownTimer(remainingPreviewDuration, UPDATE_PERIOD) {
            @Override
            public void onTick(long l) {
                // Spent time grows by the fixed 1000 ms per tick; the milliseconds-left argument l
                // is not used.
                currentPreview.spentPreviewDuration += UPDATE_PERIOD;
            }

            @Override
            public void onFinish() {
                // Forcing spent to equal initial makes the remaining time zero, so
                // previewSessionNotStartedYetForContentId returns false for this content from now
                // on.
                currentPreview.spentPreviewDuration = currentPreview.initialPreviewDuration;

                if(previewManagerCallbackWeakReference.get() != null) {
                    previewManagerCallbackWeakReference.get().onPreviewPeriodHasFinished();
                }
            }
        };

        countDownTimer.start();
    }

    public void pausePreview() {
        if(countDownTimer != null) {
            // Spent time accumulated so far lives only in memory until the save below writes it
            // out.
            countDownTimer.cancel();
        }

        savePreviewsData();
    }

    /**
     * Removes only the first matching entry and saves straight away. Nothing is written if no
     * entry matches.
     */
    public void removePreviewForContentId(String contentId) {
        Iterator<Preview> iterator = this.previewsList.iterator();
        while(iterator.hasNext()) {
            Preview preview = iterator.next();
            if(TextUtils.equals(preview.contentId, contentId)) {
                iterator.remove();
                savePreviewsData();
                break;
            }
        }
    }

    /**
     * Returns the shared root object with its list replaced, or null if a JSONException occurs.
     */
    private JSONObject storePreviewsListToJSONObject() {
        JSONObject rootJSONObject = null;
        try {
            JSONArray previewsJsonArray = new JSONArray();

            for(Preview currentPreview: this.previewsList) {
                previewsJsonArray.put(currentPreview.parseToJSON());
            }

            this.rootJSONObject.put(PREVIEWS_LIST, previewsJsonArray);

            rootJSONObject = this.rootJSONObject;

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rootJSONObject;
    }

    private void savePreviewsData() {
        // commit writes synchronously, so the data is on disk when this returns.
        sharedPreferencesEditor.putString(PREVIEWS_LIST, FileProxy.encryptText(storePreviewsListToJSONObject().toString())).commit();
    }

    public interface PreviewManagerCallback {
        void onPreviewPeriodHasFinished();
    }
}
