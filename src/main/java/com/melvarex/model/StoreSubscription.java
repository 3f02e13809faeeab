/*
 * Stores one subscription offer and, once bought, its dated period. The JSON methods round-trip
 * it, writing optional fields only when set. Validity and delivery checks all go through the
 * static isDateInPeriod, which EditorSubscription reuses for its own period. Dates are kept as
 * strings in GenericConst.DATE_FORMAT and are parsed again on every check.
 */
package com.melvarex.model;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Google Play subscription offered by the app (from the "subscriptions" of fetchContents) and,
 * once bought, the period it covers (saved in the secure app data).
 */
public class StoreSubscription {

    /**
     * Subscription lengths, each with its periodicity code (GenericConst.PERIODICITY_*).
     */
    public enum Periodicity {
        /**
         * Each constant carries the code found under GenericConst.PERIODICITY. parseToJSON writes
         * the code, not the enum name.
         */
        WEEKLY(GenericConst.PERIODICITY_ONE_WEEK),
        MONTHLY(GenericConst.PERIODICITY_ONE_MONTH),
        QUARTERLY(GenericConst.PERIODICITY_THREE_MONTHS),
        SEMI_ANNUALLY(GenericConst.PERIODICITY_SIX_MONTHS),
        ANNUALLY(GenericConst.PERIODICITY_ONE_YEAR);

        private final String code;

        Periodicity(String code) {
            this.code = code;
        }

        /**
         * @return the periodicity of the code, or null for an unknown code
         */
        static Periodicity fromCode(String code) {
            // A linear scan over the constants, comparing with the stored code's equals so that a
            // null argument simply matches nothing.
            for (Periodicity periodicity : values()) {
                if (periodicity.code.equals(code)) {
                    return periodicity;
                }
            }
            return null;
        }
    }

    // Google Play subscription SKU
    public String productId;

    public Periodicity periodicity;

    // Ids of the menus whose contents the subscription delivers
    public List<String> sections = new ArrayList<>();

    // Subscription period, GenericConst.DATE_FORMAT, set once bought
    public String startDate;
    public String endDate;

    /**
     * productId is required; the other keys are read when present.
     */
    public void fillObjectFromJSON(JSONObject jsonObject) throws JSONException {
        productId = jsonObject.getString(GenericConst.PRODUCT_ID);
        // An unmatched code leaves periodicity null, and parseToJSON then leaves the key out.
        periodicity = Periodicity.fromCode(jsonObject.optString(GenericConst.PERIODICITY));
        // A new list, so sections from an earlier fill do not carry over. A missing array leaves
        // it empty.
        sections = new ArrayList<>();
        JSONArray sectionsJSONArray = jsonObject.optJSONArray(GenericConst.ASSOCIATED_SECTIONS);
        if (sectionsJSONArray != null) {
            for (int i = 0; i < sectionsJSONArray.length(); i++) {
                sections.add(sectionsJSONArray.getString(i));
            }
        }
        // An absent key gives null, which isDateInPeriod treats as outside any period.
        startDate = jsonObject.has(GenericConst.START_DATE) ? jsonObject.getString(GenericConst.START_DATE) : null;
        endDate = jsonObject.has(GenericConst.END_DATE) ? jsonObject.getString(GenericConst.END_DATE) : null;
    }

    /**
     * @return the json object that fillObjectFromJSON reads back into the same subscription
     */
    public JSONObject parseToJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(GenericConst.PRODUCT_ID, productId);
        if (periodicity != null) {
            jsonObject.put(GenericConst.PERIODICITY, periodicity.code);
        }
        // Always written, even when empty, so that reading it back gives an empty list.
        jsonObject.put(GenericConst.ASSOCIATED_SECTIONS, new JSONArray(sections));
        if (startDate != null) {
            jsonObject.put(GenericConst.START_DATE, startDate);
        }
        if (endDate != null) {
            jsonObject.put(GenericConst.END_DATE, endDate);
        }
        return jsonObject;
    }

    /**
     * @return true if today is within the subscription period
     */
    public boolean isSubscriptionStillValid() {
        // Today is formatted with the same pattern as the stored dates, so the comparison has that
        // pattern's precision. Locale.US keeps the digits and names independent of the device's
        // locale.
        String today = new SimpleDateFormat(GenericConst.DATE_FORMAT, Locale.US).format(new Date());
        return isDateInPeriod(today, startDate, endDate);
    }

    /**
     * @param menuAction the menu id
     * @return true if the subscription delivers the contents of that menu
     */
    public boolean isMenuDelivred(String menuAction) {
        // An exact string match against the menu ids read from the associated-sections array.
        return sections.contains(menuAction);
    }

    /**
     * @param publicationDate a publication date in GenericConst.DATE_FORMAT
     * @return true if it is within the subscription period, both bounds included
     */
    public boolean isPublicationDateDuringSubscription(String publicationDate) {
        return isDateInPeriod(publicationDate, startDate, endDate);
    }

    /**
     * Days in GenericConst.DATE_FORMAT, bounds included; a missing or unreadable date gives false.
     */
    static boolean isDateInPeriod(String date, String startDate, String endDate) {
        // A null or empty date or bound gives false before any parsing, so an unbought offer is
        // never valid or delivering.
        if (TextUtils.isEmpty(date) || TextUtils.isEmpty(startDate) || TextUtils.isEmpty(endDate)) {
            return false;
        }
        // A new formatter for each call, because SimpleDateFormat instances are not safe to share
        // between threads.
        SimpleDateFormat dateFormat = new SimpleDateFormat(GenericConst.DATE_FORMAT, Locale.US);
        try {
            Date day = dateFormat.parse(date);
            // Uses not-before and not-after, so both bounds are inclusive: a date equal to
            // startDate or to endDate counts. If endDate comes before startDate, no date can pass.
            return !day.before(dateFormat.parse(startDate)) && !day.after(dateFormat.parse(endDate));
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }
    }
}
