/*
 * Holds the two enums a StatisticTag is built from: which backends it goes to and the XITI hit
 * kind.
 */
package com.melvarex.model;

/**
 * Constants shared by the statistics tags and the StatisticManager.
 */
public class StatisticConstants
{
    /**
     * Statistics backends a tag can be sent to; each is used only once enabled by
     * StatisticManager.startSession.
     */
    public enum StatisticType {
        FLURRY, XITI, OJD
    }

    /**
     * XITI hit kind: a navigation is sent as a screen view, an action as a touch.
     */
    public enum XitiType {
        navigation, action
    }
}
