/*
 * An immutable record of one statistics event. It can only be made through the nested builder,
 * whose build copies the builder's current values into final fields. The builder can then be
 * changed and built again without touching tags already made. The one exception is the backend
 * array, which is passed along by reference rather than copied. Getters return the stored values
 * as they are, null included, and which ones a backend reads is left to the StatisticManager.
 */
package com.melvarex.model;

/**
 * One statistics event, built with StatisticTagBuilder and read by the StatisticManager. Values
 * not given to the builder stay null (0 for the XITI level 2).
 */
public class StatisticTag
{
    /**
     * The same array instance the builder received, not a copy. Changing it through
     * getStatisticTypes also changes the tag and the builder.
     */
    private final StatisticConstants.StatisticType[] statisticTypes;
    private final String flurryMessage;
    private final String xityMessage;
    private final StatisticConstants.XitiType xitiType;
    /**
     * An int, so a tag built without xityLevel2 reports 0 rather than null.
     */
    private final int xityLevel2;
    private final String categoryName;
    private final String contentName;
    private final String contentDate;
    private final String pageNumber;
    private final String interactivityName;
    private final String interactivityType;
    private final String bundleId;
    private final String appName;
    private final String subscriptionType;
    private final String productId;
    private final String url;
    private final String fcadCampaignName;
    private final String fcadBannerName;
    /**
     * Not final and not set by the constructor, unlike every other field.
     */
    private String idPush;

    /**
     * Private: a tag exists only through StatisticTagBuilder.build, so every field except idPush
     * is fixed once built.
     */
    private StatisticTag(StatisticTagBuilder builder)
    {
        statisticTypes = builder.statisticTypes;
        flurryMessage = builder.flurryMessage;
        xityMessage = builder.xityMessage;
        xitiType = builder.xitiType;
        xityLevel2 = builder.xityLevel2;
        categoryName = builder.categoryName;
        contentName = builder.contentName;
        contentDate = builder.contentDate;
        pageNumber = builder.pageNumber;
        interactivityName = builder.interactivityName;
        interactivityType = builder.interactivityType;
        bundleId = builder.bundleId;
        appName = builder.appName;
        subscriptionType = builder.subscriptionType;
        productId = builder.productId;
        url = builder.url;
        // The builder's campaignName and bannerName are stored under the fcad names returned by
        // getFcadCampaignName and getFcadBannerName.
        fcadCampaignName = builder.campaignName;
        fcadBannerName = builder.bannerName;
    }

    /**
     * Returns the shared array itself. It is empty, not null, when the builder was made with no
     * arguments.
     */
    public StatisticConstants.StatisticType[] getStatisticTypes() { return statisticTypes; }
    public String getFlurryMessage() { return flurryMessage; }
    public String getXityMessage() { return xityMessage; }
    public StatisticConstants.XitiType getXitiType() { return xitiType; }
    public int getXityLevel2() { return xityLevel2; }
    public String getCategoryName() { return categoryName; }
    public String getContentName() { return contentName; }
    public String getContentDate() { return contentDate; }
    public String getPageNumber() { return pageNumber; }
    public String getInteractivityName() { return interactivityName; }
    public String getInteractivityType() { return interactivityType; }
    public String getBundleId() { return bundleId; }
    public String getAppName() { return appName; }
    public String getSubscriptionType() { return subscriptionType; }
    public String getProductId() { return productId; }
    public String getUrl() { return url; }
    public String getFcadCampaignName() { return fcadCampaignName; }
    public String getFcadBannerName() { return fcadBannerName; }
    /**
     * No builder method sets it, so it is always null.
     */
    public String getIdPush() { return idPush; }

    /**
     * Fluent builder: the constructor takes the backends the tag is meant for, each setter returns
     * the builder, and build() gives the tag.
     */
    public static class StatisticTagBuilder
    {
        /**
         * Fixed at construction. It is the only value no setter can change.
         */
        private final StatisticConstants.StatisticType[] statisticTypes;
        private String flurryMessage;
        private String xityMessage;
        private StatisticConstants.XitiType xitiType;
        /**
         * Stays 0 unless xityLevel2 is called.
         */
        private int xityLevel2;
        private String categoryName;
        private String contentName;
        private String contentDate;
        private String pageNumber;
        private String interactivityName;
        private String interactivityType;
        private String bundleId;
        private String appName;
        private String subscriptionType;
        private String productId;
        private String url;
        private String campaignName;
        private String bannerName;

        /**
         * With varargs, new StatisticTagBuilder(FLURRY, XITI) stores a two-element array, and a
         * call with no arguments stores an empty one.
         */
        public StatisticTagBuilder(StatisticConstants.StatisticType... statisticTypes)
        {
            this.statisticTypes = statisticTypes;
        }

        /**
         * Each setter overwrites the previous value, so the last call wins, and passing null
         * clears it. The order of the calls does not matter.
         */
        public StatisticTagBuilder flurryMessage(String flurryMessage) { this.flurryMessage = flurryMessage; return this; }
        public StatisticTagBuilder xityMessage(String xityMessage) { this.xityMessage = xityMessage; return this; }
        public StatisticTagBuilder xitiType(StatisticConstants.XitiType xitiType) { this.xitiType = xitiType; return this; }
        public StatisticTagBuilder xityLevel2(int xityLevel2) { this.xityLevel2 = xityLevel2; return this; }
        public StatisticTagBuilder categoryName(String categoryName) { this.categoryName = categoryName; return this; }
        public StatisticTagBuilder contentName(String contentName) { this.contentName = contentName; return this; }
        public StatisticTagBuilder contentDate(String contentDate) { this.contentDate = contentDate; return this; }
        public StatisticTagBuilder pageNumber(String pageNumber) { this.pageNumber = pageNumber; return this; }
        public StatisticTagBuilder interactivityName(String interactivityName) { this.interactivityName = interactivityName; return this; }
        public StatisticTagBuilder interactivityType(String interactivityType) { this.interactivityType = interactivityType; return this; }
        public StatisticTagBuilder bundleId(String bundleId) { this.bundleId = bundleId; return this; }
        public StatisticTagBuilder appName(String appName) { this.appName = appName; return this; }
        public StatisticTagBuilder subscriptionType(String subscriptionType) { this.subscriptionType = subscriptionType; return this; }
        public StatisticTagBuilder productId(String productId) { this.productId = productId; return this; }
        public StatisticTagBuilder url(String url) { this.url = url; return this; }
        public StatisticTagBuilder campaignName(String campaignName) { this.campaignName = campaignName; return this; }
        public StatisticTagBuilder bannerName(String bannerName) { this.bannerName = bannerName; return this; }

        /**
         * Every call makes a new tag from the values set so far. Building twice gives two equal
         * but separate tags that share one statisticTypes array.
         */
        public StatisticTag build()
        {
            return new StatisticTag(this);
        }
    }
}
