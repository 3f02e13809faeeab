/*
 * Collects the enrichments of one page in insertion order; the getter returns the live list, so
 * changes made by callers affect the page.
 */
package com.melvarex.readerpdfproto.model;

import java.util.ArrayList;
import java.util.List;

public class DocumentPage {
    private List<Enrichement> enrichementsList;

    public DocumentPage(){
        this.enrichementsList = new ArrayList<>();
    }


    public void addAnEnrichementToList(Enrichement mEnrichement) {
        this.enrichementsList.add(mEnrichement);
    }

    public List<Enrichement> getEnrichementsList(){
        return this.enrichementsList;
    }

}
