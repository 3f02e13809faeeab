/*
 * Times how long each visible reader page stays on screen and sends a Google Analytics
 * "Navigation"/"Read Page" event with the elapsed seconds. The tracked pages and their start
 * timestamps are kept as a JSON array in the "reader_prefs" preferences, and they are reloaded
 * before each change and stored after it. onReadPage compares the newly visible page numbers,
 * where -1 marks an empty slot, against the tracked ones: pages no longer visible are reported and
 * dropped, and newly visible ones start timing. logOldPagesWithReadingDuration reports and empties
 * everything, and restartLogSessionForCurrenPages starts timing the last visible pages again.
 * onInterractivityStart sends a Flurry/XiTi tag; several other callbacks do nothing.
 */
package com.melvarex.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.melvarex.iledelareunion.GenericMagDataHolder;
import com.melvarex.model.StatisticConstants;
import com.melvarex.model.StatisticTag;
import com.melvarex.mozzo.MozzoStatisticListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReaderEventsListener implements MozzoStatisticListener {

    /**
     * The last array passed to onReadPage. It is null until the first call, which makes the flush
     * and restart methods do nothing before then.
     */
    private int[] pagesNumber;
    private GoogleAnalyticsManager googleAnalyticsManager;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor sharedPreferencesEditor;
    private ReaderEventsTemporaryData readerEventsTemporaryData;
    private String contentName;
    private String contentDate;

    public ReaderEventsListener(String contentName, String contentDate) {
        this.contentName = contentName;
        this.contentDate = contentDate;

        GenericMagDataHolder genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        googleAnalyticsManager = genericMagDataHolder.getGoogleAnalyticsManager();
        // Also the preferences file that destroyData clears completely.
        sharedPreferences = genericMagDataHolder.getSharedPreferences("reader_prefs", Context.MODE_PRIVATE);
        sharedPreferencesEditor = sharedPreferences.edit();

        readerEventsTemporaryData = new ReaderEventsTemporaryData();
    }

    @Override
    public void onOpenMenu() {

    }

    @Override
    public void onOpenMenuSettings() {

    }

    @Override
    public void onOpenMenuPageController() {

    }

    @Override
    public void onPrint() {

    }

    @Override
    public void onReadPage(int[] pagesNumber, boolean changePage) {
        this.pagesNumber = pagesNumber;

        // Reloading first makes the comparison use the persisted list, not stale in-memory
        // entries.
        readerEventsTemporaryData.fillObjectFromStorage();

        Iterator<ReaderPageData> iterator = readerEventsTemporaryData.readerPageDataArray.iterator();

        while(iterator.hasNext()) {
            boolean isNumberInArray = false;

            ReaderPageData readerPageData = iterator.next();

            // A tracked page stays only if its number is still among the visible page numbers.
            for(int i = 0; i < pagesNumber.length; i++) {
                if(readerPageData.pageNumber == pagesNumber[i]) {
                    isNumberInArray = true;
                }
            }

            // The page has left the screen: its time is reported and its entry removed through the
            // iterator, so the list is not modified behind it.
            if(!isNumberInArray) {
                sendPageFlipWithDurationTag(readerPageData);
                iterator.remove();
            }
        }

        for(int i = 0; i < pagesNumber.length; i++) {
            // Skips empty slots. For example, with {4,5} tracked and {5,6} now visible, page 4 is
            // reported, page 5 keeps its original timestamp, and page 6 starts timing now.
            if(pagesNumber[i] != -1) {
                boolean isNumberInArray = false;

                for(ReaderPageData currentReaderPageData: readerEventsTemporaryData.readerPageDataArray) {
                    if(currentReaderPageData.pageNumber == pagesNumber[i]) {
                        isNumberInArray = true;
                    }
                }

                if(!isNumberInArray) {
                    addPageDataToArray(pagesNumber, i);
                }
            }
        }

        // Persists the updated list so timing continues across reloads.
        readerEventsTemporaryData.storeData();

    }

    private void sendPageFlipWithDurationTag(ReaderPageData readerPageData) {
        // Elapsed milliseconds are truncated to whole seconds; the label reads, for example,
        // "Page:7".
        long estimatedTime = System.currentTimeMillis() - readerPageData.timestamp;
        googleAnalyticsManager.sendEventWithValue("Navigation", "Read Page", String.format("%s:%d", "Page", readerPageData.pageNumber), TimeUnit.MILLISECONDS.toSeconds(estimatedTime));
    }

    private void addPageDataToArray(int[] pagesNumber, int i) {
        // Each new entry starts timing at the current wall-clock time.
        ReaderPageData readerPageData = new ReaderPageData();
        readerPageData.pageNumber = pagesNumber[i];
        readerPageData.timestamp = System.currentTimeMillis();
        readerEventsTemporaryData.readerPageDataArray.add(readerPageData);
    }

    /**
     * Flushes every tracked page as finished and stores the emptied list. Does nothing before
     * the first onReadPage.
     */
    public void logOldPagesWithReadingDuration() {
        if(this.pagesNumber != null) {
            // Flushing only happens after onReadPage has run at least once, which the pagesNumber
            // check above enforces.
            readerEventsTemporaryData.fillObjectFromStorage();
            Iterator<ReaderPageData> iterator = readerEventsTemporaryData.readerPageDataArray.iterator();
            while(iterator.hasNext()) {
                ReaderPageData readerPageData = iterator.next();
                sendPageFlipWithDurationTag(readerPageData);
                iterator.remove();
            }

            // Stores the now empty list.
            readerEventsTemporaryData.storeData();
        }
    }

    /**
     * Appends to the in-memory list without reloading it. After logOldPagesWithReadingDuration the
     * list is empty, so each visible page gets one fresh entry timed from now.
     */
    public void restartLogSessionForCurrenPages() {
        if(this.pagesNumber != null) {
            for(int i = 0; i < this.pagesNumber.length; i++) {
                if(this.pagesNumber[i] != -1) {
                    addPageDataToArray(pagesNumber, i);
                }
            }

            readerEventsTemporaryData.storeData();
        }
    }

    @Override
    public void onInterractivityStart(String mediaName, String type, int page, boolean fullscreen) {
        // Reports the interactivity's name and type together with this reader's content name and
        // date. The page and fullscreen arguments are not sent.
        StatisticManager.getStatisticManagerSingelton().sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI)
        .flurryMessage("interactivityDisplayed")
        .xityMessage("contentPubName::interactivityType::interactivityPubName")
        .contentName(this.contentName)
        .contentDate(this.contentDate)
        .interactivityName(mediaName)
        .interactivityType(type)
        .xitiType(StatisticConstants.XitiType.action)
        .xityLevel2(2)
        .build());
    }

    @Override
    public void onInterractivityStop(String mediaName) {

    }

    /**
     * Clears every key in "reader_prefs", including the tracked pages, but not the in-memory list.
     */
    public void destroyData() {
        sharedPreferencesEditor.clear();
        sharedPreferencesEditor.commit();
    }

    private class ReaderPageData {
        private long timestamp;
        /**
         * -1 is the same value onReadPage treats as an empty page slot.
         */
        private int pageNumber = -1;
    }

    private class ReaderEventsTemporaryData {

        private List<ReaderPageData> readerPageDataArray;

        private static final String DATA_PREF_NAME = "reader_events_data";

        private JSONArray jsonArray;

        ReaderEventsTemporaryData() {

            readerPageDataArray = new ArrayList<>();

        }

        /**
         * Replaces the in-memory list only when a stored string exists; otherwise the in-memory
         * entries are kept. A JSONException partway through leaves the list partly filled, since
         * it was already cleared.
         */
        void fillObjectFromStorage() {
            try {

                String dataString = sharedPreferences.getString(DATA_PREF_NAME, null);

                if(dataString != null)
                {
                    jsonArray = new JSONArray(dataString);
                    readerPageDataArray.clear();

                    for(int i = 0; i < jsonArray.length(); i++) {
                        ReaderPageData readerPageData = new ReaderPageData();
                        readerPageData.pageNumber = jsonArray.getJSONObject(i).getInt("pageNumber");
                        readerPageData.timestamp = jsonArray.getJSONObject(i).getLong("timestamp");
                        readerPageDataArray.add(readerPageData);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        /**
         * Rewrites the whole stored array from the in-memory list, with one object holding
         * pageNumber and timestamp per entry.
         */
        void storeData() {
            try {

                JSONArray jsonArray = new JSONArray();

                for(int i = 0; i < readerPageDataArray.size(); i++) {

                    JSONObject jsonObject = new JSONObject();

                    jsonObject.put("pageNumber", readerPageDataArray.get(i).pageNumber);
                    jsonObject.put("timestamp", readerPageDataArray.get(i).timestamp);

                    jsonArray.put(jsonObject);

                }

                sharedPreferencesEditor.putString(DATA_PREF_NAME, jsonArray.toString()).commit();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
