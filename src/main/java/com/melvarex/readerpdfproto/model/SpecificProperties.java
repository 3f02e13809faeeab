/*
 * Contract for type-specific enrichment settings filled from JSON, plus the shared ScaleType.
 */
package com.melvarex.readerpdfproto.model;

import org.json.JSONObject;

public interface SpecificProperties {

    enum ScaleType {
        ASPECT_FIT, ASPECT_FILL
    }

    void fillObjectFromJSON(JSONObject specificPropertiesJSONObject);

}
