/*
 * Sends reader usage statistics tagged with one content name and issue date. The constructor
 * registers the instance on the default EventBus, so each started enrichment produces an
 * interactivity tag until destroyEventsManager unregisters it. Page reading time works in two
 * steps: startCountingTimeForPages stamps a start time for each visible page, and tagMovedOffPages
 * later reports the elapsed seconds for each of those pages to both the analytics manager and the
 * StatisticManager. The remaining public methods each send one fixed menu or navigation tag and
 * keep no state.
 */
package com.melvarex.reader;

import com.melvarex.iledelareunion.GenericMagDataHolder;
import com.melvarex.model.StatisticConstants;
import com.melvarex.model.StatisticTag;
import com.melvarex.readerpdfproto.model.EnrichementEvent;
import com.melvarex.utils.GoogleAnalyticsManager;
import com.melvarex.utils.StatisticManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ReaderEventsManager {

    /**
     * Fixed at construction and stamped on the content-related tags; sendReflowOpenedTag is the
     * only tag that takes its name from a parameter instead.
     */
    private String contentName, contentDate;
    /**
     * Copy of the last list passed to startCountingTimeForPages, replaced on each call.
     */
    private List<Integer> pagesNumbers;
    /**
     * One entry per distinct page currently being timed, each holding that page's start time.
     */
    private List<PageTagData> pageTagDataArray;
    private GoogleAnalyticsManager googleAnalyticsManager;

    public ReaderEventsManager(String magName, String issueDate) {

        this.contentName = magName;
        this.contentDate = issueDate;
        pagesNumbers = new ArrayList<Integer>();
        pageTagDataArray = new ArrayList<PageTagData>();

        // From here until destroyEventsManager, the default bus delivers every posted
        // EnrichementEvent to onEvent.
        EventBus.getDefault().register(this);


        GenericMagDataHolder genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        googleAnalyticsManager = genericMagDataHolder.getGoogleAnalyticsManager();

    }

    /**
     * Only ENRICHEMENT_STARTED events produce a tag; every other event type is ignored.
     */
    @Subscribe
    public void onEvent(EnrichementEvent eventData) {

        if (eventData.getEnrichementEventType() == EnrichementEvent.EnrichementEventType.ENRICHEMENT_STARTED) {
            StatisticManager.getStatisticManagerSingelton().sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI)
                    .flurryMessage("interactivityDisplayed")
                    .xityMessage("contentPubName::interactivityType::interactivityPubName")
                    .contentName(contentName)
                    .contentDate(contentDate)
                    .interactivityName(eventData.getEnrichementId())
                    .xitiType(StatisticConstants.XitiType.action)
                    .xityLevel2(2)
                    .build());
        }
    }


    /*************************************************************/
    /****************************TAGS/****************************/
    /*************************************************************/

    public void startCountingTimeForPages(List<Integer> pagesNumbersList) {

        // Any pages not yet reported are dropped here, so tagMovedOffPages must run first if their
        // reading time should be sent.
        pagesNumbers.clear();
        pageTagDataArray.clear();

        pagesNumbers.addAll(pagesNumbersList);

        for (Integer pageNumber : pagesNumbersList) {
            PageTagData readerPageData = new PageTagData();
            readerPageData.pageNumber = pageNumber;
            // The pages in one call get start times only milliseconds apart, so they are timed as
            // shown together.
            readerPageData.timestamp = System.currentTimeMillis();
            // contains relies on PageTagData.equals, which compares page numbers only, so a list
            // such as [3, 3, 4] yields two entries and the first 3 keeps its timestamp.
            if (!pageTagDataArray.contains(readerPageData)) {
                pageTagDataArray.add(readerPageData);
            }
        }
    }

    /**
     * The list is not cleared here, so a second call before startCountingTimeForPages reports the
     * same pages again with longer durations.
     */
    public void tagMovedOffPages() {

        for (PageTagData readerPageData : pageTagDataArray) {

            // Skips entries still at the default page number of -1.
            if (readerPageData.pageNumber >= 0) {

                // For example, a start at 10000 ms and a current time of 12500 ms give 2500 ms,
                // which toSeconds truncates to 2; both reports add 1 to the page number, so page 0
                // is sent as "Page:1".
                long timeSpend = System.currentTimeMillis() - readerPageData.timestamp;

                //GOOGLE ANALYTICS DATA COLLECTOR
                googleAnalyticsManager.sendEventWithValue("Navigation", "Read Page", String.format("%s:%d", "Page", readerPageData.pageNumber + 1), TimeUnit.MILLISECONDS.toSeconds(timeSpend));

                //XITI ANALYTICS DATA COLLECTOR
                StatisticManager.getStatisticManagerSingelton().sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI)
                        .flurryMessage("readPages")
                        .xityMessage("contentPubName::lecture::pageNumber")
                        .contentName(contentName)
                        .contentDate(contentDate)
                        .pageNumber(String.valueOf(readerPageData.pageNumber + 1))
                        .xityLevel2(2)
                        .xitiType(StatisticConstants.XitiType.navigation)
                        .build());

            }
        }
    }

    /**
     * Sent to XITI only, with no content name or date.
     */
    public void sendPageOpenedFromCheminDeFerTag() {
        StatisticManager.getStatisticManagerSingelton().sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.XITI)
                .xityMessage("menu::navigation::clic_page")
                .xityLevel2(2)
                .xitiType(StatisticConstants.XitiType.action)
                .build());
    }

    public void sendMenuOpenedTag() {
        StatisticManager.getStatisticManagerSingelton().sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI)
                .flurryMessage("openMenuEdition")
                .xityMessage("menu::ouverture_menu")
                .xitiType(StatisticConstants.XitiType.action)
                .xityLevel2(2)
                .build());
    }

    /**
     * Unlike the opening tag, the closing tag goes to XITI only.
     */
    public void sendMenuClosedTag() {
        StatisticManager.getStatisticManagerSingelton().sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.XITI)
                .xityMessage("menu::fermeture_menu")
                .xitiType(StatisticConstants.XitiType.action)
                .xityLevel2(2)
                .build());
    }

    public void sendPreviousPageTag() {
        StatisticManager.getStatisticManagerSingelton().sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.XITI)
                .xityMessage("menu::derniere_page_lue")
                .xitiType(StatisticConstants.XitiType.action)
                .xityLevel2(2)
                .build());
    }

    public void sendCheminDeFerOpenedTag() {
        StatisticManager.getStatisticManagerSingelton().sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI)
                .flurryMessage("navigationMenu")
                .xityMessage("menu::navigation::ouverture_navigation")
                .xitiType(StatisticConstants.XitiType.action)
                .xityLevel2(2)
                .build());
    }

    /**
     * Uses the given name instead of the stored contentName and sends no content date.
     */
    public void sendReflowOpenedTag(String newContentName) {
        StatisticManager.getStatisticManagerSingelton().sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI)
                .flurryMessage("openMenuReflow")
                .xityMessage("contentPubName::reflow::ouverture_reflow")
                .contentName(newContentName)
                .xitiType(StatisticConstants.XitiType.navigation)
                .xityLevel2(2)
                .build());

    }

    /**
     * Must be called when the reader is done; otherwise the default bus keeps a reference and
     * keeps delivering events.
     */
    public void destroyEventsManager() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Inner helper whose equality depends on page number alone, which is what lets
     * startCountingTimeForPages skip duplicate pages.
     */
    private class PageTagData {

        private long timestamp;
        private int pageNumber = -1;

        @Override
        public boolean equals(Object anotherPageTagData) {
            if (((PageTagData) anotherPageTagData).pageNumber == pageNumber) {
                return true;
            } else {
                return false;
            }
        }
    }

}
