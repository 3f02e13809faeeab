/*
 * Carries a start or stop notice for one enrichment, identified by its id. Both values are set in
 * the constructor and exposed only through getters; there are no setters.
 */
package com.melvarex.readerpdfproto.model;

public class EnrichementEvent {

    public enum EnrichementEventType {
        ENRICHEMENT_STARTED,
        ENRICHEMENT_STOPPED
    };

    private EnrichementEventType enrichementEventType;
    private String enrichementId;

    public EnrichementEvent(EnrichementEventType enrichementEventType, String enrichementId){
        this.enrichementEventType = enrichementEventType;
        this.enrichementId = enrichementId;
    }

    public EnrichementEventType getEnrichementEventType() {
        return enrichementEventType;
    }

    public String getEnrichementId() {
        return enrichementId;
    }
}
