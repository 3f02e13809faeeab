/*
 * Anything that can return a zone telling EnrichementsLayout where to place it.
 */
package com.melvarex.readerpdfproto.view;

public interface PlaceableView {
    EnrichementViewZone getEnrichementLayoutZone();
}
