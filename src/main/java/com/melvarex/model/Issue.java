/*
 * Holds the catalogue record of one publication issue: identity and purchase data, cover and
 * document locations, optional enrichment and reflow archives, reader settings and any
 * supplements. fillObjectFromJSON copies a JSON object into the fields. For keys that are absent
 * it uses defaults, or file names and URLs built from contentId. parseToJSON writes the record
 * back under the key spellings fillObjectFromJSON reads, so saved output can be read in again.
 * Supplements are Issues of their own, read and written recursively and linked to their parent
 * through parentContentId; the parts still to download can be snapshotted in a memento and
 * restored.
 */
package com.melvarex.model;

import android.text.TextUtils;

import com.melvarex.billing.BillingManager;
import com.melvarex.mozzo.data.MozzoIssue;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances are ordered by the static sortOption shared by all issues, and two issues are equal
 * when their contentId strings match.
 */
public class Issue implements Comparable<Issue> {

    /**
     * The key compareTo switches on; LATEST_UPDATE is handled by its default branch, which orders
     * by localStorageTimestamp.
     */
    public enum SortOption {

        NAME, PUBLICATION_DATE, LATEST_UPDATE
    }


    // Local storage path
    private String localStoragePath;

    // Purchase id global
    public String productId;

    // Content id
    public String contentId;

    // Associated rubrique id
    public String associatedRubriqueId;

    // Preview duration
    public int previewDurationInSeconds;

    // Purchase type
    public BillingManager.PurchaseItemType purchaseItemType;

    // Free issue
    public boolean isFree;


    // Description
    public String description;


    // Publication date
    public String publicationDate;

    // Reading direction
    public MozzoIssue.ReadingDirection readingDirection;

    // Name
    public String issueName;


    // Cover timestamp
    public long coverTimestamp;

    // Cover url
    public String coverURL;

    // Cover url HD
    public String coverURLHD;

    // Document timestamp
    public long documentTimestamp;

    // Document file size
    public long documentSize;

    // Document name
    public String documentName;

    // Document url
    public String documentURL;


    // One page mode
    public String onePageMode;

    // Flip mode
    public String flipPageMode;


    // Has Enrichments
    public boolean hasEnrichments;

    // Enrichement timestamp
    public long enrichmentsTimestamp;

    // Enrichment_zip name
    public String enrichementsFileName;

    // Enrichement url
    public String enrichementsURL;

    // Enrichement size
    public long enrichmentsSize;


    // Has Reflow
    public boolean hasReflow;

    // Reflow timestamp
    public long reflowTimestamp;

    // Reflow file size
    public long reflowFileSize;

    // Reflow name
    public String reflowFileName;

    // Reflow url
    public String reflowURL;


    // Local storage timestamp
    public long localStorageTimestamp;


    // Supplements of the issue
    public boolean isSupplement;
    /**
     * Set only on supplements: read from the JSON of a supplement entry, or assigned the parent's
     * contentId when the parent reads its supplements array.
     */
    public String parentContentId;
    /**
     * Filled from the JSON "supplements" array; setLocalStoragePath places each supplement
     * directly under the base path, beside its parent rather than inside the parent's folder.
     */
    public List<Issue> supplementsList = new ArrayList<>();


    /**
     * Zero when the JSON has no "pages" key; parseToJSON writes it only when it is above zero.
     */
    public int pagesCount;
    /**
     * Read from and written to the JSON key "code"; it is omitted on output when empty.
     */
    public String idForPublisher;
    /**
     * True unless the JSON holds an "enabled" integer other than 1.
     */
    public boolean isEnabled;


    // Encryption
    public String pdfDecryptionKey;


    // Reflows type
    public ReflowType reflowType;

    // Parts to be downloaded
    public enum PartToDownload {
        DOCUMENT, ENRICHEMENT, REFLOW
    }

    /**
     * Keeps insertion order; addPartToBeDownloaded skips duplicates, while the JSON read appends
     * each listed entry as given.
     */
    private List<PartToDownload> partsToDownload = new ArrayList<>();


    // List of properties the reader will use
    private Map<String, String> readerPropertiesMap = new HashMap<>();


    // Issue sort order
    public static SortOption sortOption;


    /**
     * Save the part of the issue in the content to be downloaded
     *
     * @param addedPartToDownload the part of the issue in the content to be downloaded
     */
    public void addPartToBeDownloaded(PartToDownload addedPartToDownload) {
        // The contains check keeps each part at most once when parts are added through this
        // method.
        if (!partsToDownload.contains(addedPartToDownload)) {
            partsToDownload.add(addedPartToDownload);
        }
    }

    /**
     * Check if the partToDownload is going to be downloaded
     *
     * @param partToDownload the part of the issue in the content to be downloaded
     * @return true if the specified part is going to be downloaded
     */
    public boolean isPartGoingToBeDownloaded(PartToDownload partToDownload) {
        return partsToDownload.contains(partToDownload);
    }

    /**
     * After this, issueHasPartsToBeDownloaded returns false until a part is added again.
     */
    public void clearToBeDownloadedParts() {
        partsToDownload.clear();
    }

    public boolean issueHasPartsToBeDownloaded() {
        return !partsToDownload.isEmpty();
    }

    public String getLocalStoragePath() {
        return localStoragePath;
    }

    /**
     * Set the local storage path of the issue on the harddrive
     *
     * @param baseStoragePath
     *            the base storage path of the issue
     */
    public void setLocalStoragePath(String baseStoragePath) {
        // The path ends with contentId, so contentId must be set first. Example: base "/x" and
        // contentId "42" give "/x/42" on a platform whose separator is "/".
        localStoragePath = baseStoragePath + File.separator + contentId;

        // Supplements use the same base storage path
        for (Issue currentSupplement : supplementsList) {
            // Supplements get base path plus their own contentId, not a subfolder of the parent's
            // path.
            currentSupplement.localStoragePath = baseStoragePath + File.separator
                    + currentSupplement.contentId;
        }
    }

    /**
     * Get the map of values holding the properties the reader will use
     * @return the ready-to give map contaning all properties
     */
    public Map<String, String> getReaderProperties() {
        // Returns the field itself, not a copy, so entries a caller adds show up in later
        // parseToJSON output.
        return readerPropertiesMap;
    }

    /**
     * The keys contentId, productId and publicationDate are required, and so is a document size
     * and time under one of three key pairs. A missing one throws JSONException, and the fields
     * already read stay set. Optional keys without a default leave their field as it was, so
     * reusing an instance keeps earlier values for them. Numeric strings are parsed with parseInt
     * or parseLong and throw NumberFormatException when not numeric.
     */
    public void fillObjectFromJSON(JSONObject jsonObject) throws JSONException {

        contentId = jsonObject.getString("contentId");
        productId = jsonObject.getString("productId");
        if (jsonObject.has("associatedRubriqueId")) {
            associatedRubriqueId = jsonObject.getString("associatedRubriqueId");
        } else {
            // Empty rather than null when the key is absent.
            associatedRubriqueId = "";
        }

        // "free" and "supplement" only set a flag and leave purchaseItemType as it was (null on a
        // new instance); an unrecognised value changes nothing.
        if (jsonObject.has("productType")) {
            // Get the product Type
            String productTypeName = jsonObject.getString("productType");
            if (TextUtils.equals(productTypeName, "consumable")) {
                purchaseItemType = BillingManager.PurchaseItemType.CONSUMABLE;
            } else if (TextUtils.equals(productTypeName, "non-consumable")) {
                purchaseItemType = BillingManager.PurchaseItemType.MANAGED;
            } else if (TextUtils.equals(productTypeName, "free")) {
                isFree = true;
            } else if (TextUtils.equals(productTypeName, "supplement")) {
                isSupplement = true;
            }
        } else if (jsonObject.has("type")) {
            // Older "type" key: any value other than "non-consumable" counts as consumable, and a
            // productId of exactly "F" marks the issue free.
            purchaseItemType = TextUtils.equals(jsonObject.getString("type"), "non-consumable") ? BillingManager.PurchaseItemType.MANAGED : BillingManager.PurchaseItemType.CONSUMABLE;
            isFree = TextUtils.equals(productId, "F");
        } else {
            // With neither key, the issue is treated as a managed product.
            purchaseItemType = BillingManager.PurchaseItemType.MANAGED;
        }

        if (jsonObject.has("pdfDecryptionKey")) {
            pdfDecryptionKey = jsonObject.getString("pdfDecryptionKey");
        }

        if (jsonObject.has("code")) {
            idForPublisher = jsonObject.getString("code");
        }
        if (jsonObject.has("pages")) {
            pagesCount = jsonObject.getInt("pages");
        }
        if (jsonObject.has("enabled")) {
            // Only the integer 1 enables the issue; 0 or any other number disables it.
            isEnabled = (jsonObject.getInt("enabled") == 1);
        } else {
            isEnabled = true;
        }

        publicationDate = jsonObject.getString("publicationDate");
        // && binds tighter than ||. So either "readingDirection" equal to "RL" or
        // "ReadingDirection" equal to "RightToLeft" selects right-to-left, and every other case is
        // left-to-right.
        if (jsonObject.has("readingDirection") && TextUtils.equals(jsonObject.getString("readingDirection"), "RL")
                || jsonObject.has("ReadingDirection") && TextUtils.equals(jsonObject.getString("ReadingDirection"), "RightToLeft")) {
            readingDirection = MozzoIssue.ReadingDirection.RIGHT_TO_LEFT;
        } else {
            readingDirection = MozzoIssue.ReadingDirection.LEFT_TO_RIGHT;
        }

        // The name comes from "name" first, then from "description". Failing both, the publication
        // date is reformatted from yyyy-MM-dd to dd/MM/yyyy; a date that fails to parse only
        // prints the stack trace and leaves issueName unchanged.
        if (jsonObject.has("name")) {
            issueName = jsonObject.getString("name");
        } else if (jsonObject.has("description")) {
            issueName = jsonObject.getString("description");
        } else {
            SimpleDateFormat jsonDatePattern = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            SimpleDateFormat readableDatePattern = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            try {
                Date jsonPublicationDate = jsonDatePattern.parse(publicationDate);
                issueName = readableDatePattern.format(jsonPublicationDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        if (jsonObject.has("description")) {
            description = jsonObject.getString("description");
        }

        // Read preview seconds value
        if (jsonObject.has("previewDurationInSeconds")) {
            // Both capitalisations of the key are accepted, and 0 means no preview.
            previewDurationInSeconds = Integer.parseInt(jsonObject.getString("previewDurationInSeconds"));
        } else if (jsonObject.has("PreviewDurationInSeconds")) {
            previewDurationInSeconds = Integer.parseInt(jsonObject.getString("PreviewDurationInSeconds"));
        } else {
            previewDurationInSeconds = 0;
        }

        if (jsonObject.has("coverTimestamp")) {
            coverTimestamp = Long.parseLong(jsonObject.getString("coverTimestamp"));
        }
        if (jsonObject.has("coverURL")) {
            coverURL = jsonObject.getString("coverURL");
        } else {
            // Default cover URLs append contentId straight after AppParameters.HTTP_DOMAIN with no
            // separator inserted, using .png for the normal cover and .jpg for HD.
            coverURL = String.format(Locale.US, "%s%s.png",
                    AppParameters.HTTP_DOMAIN, contentId);
        }
        if (jsonObject.has("coverURLHD")) {
            coverURLHD = jsonObject.getString("coverURLHD");
        } else {
            coverURLHD = String.format(Locale.US, "%s%s.jpg",
                    AppParameters.HTTP_DOMAIN, contentId);
        }

        // A "pdfFileSize" key makes the document <contentId>.pdf, timed by the required
        // "pdfFileTime". Otherwise it is <contentId>.mz, read from "mzFileSize"/"mzFileTime" or
        // else from the required "documentMZSize"/"documentMZDate".
        if (jsonObject.has("pdfFileSize")) {
            documentSize = jsonObject.getLong("pdfFileSize");
            documentName = String.format("%s.pdf", contentId);
            documentTimestamp = Long.parseLong(jsonObject.getString("pdfFileTime"));
        } else {
            documentName = String.format("%s.mz", contentId);

            if (jsonObject.has("mzFileSize")) {
                documentSize = jsonObject.getLong("mzFileSize");
                documentTimestamp = Long.parseLong(jsonObject.getString("mzFileTime"));
            } else {
                documentSize = jsonObject.getLong("documentMZSize");
                documentTimestamp = Long.parseLong(jsonObject.getString("documentMZDate"));
            }
        }


        if (jsonObject.has("documentURL")) {
            documentURL = jsonObject.getString("documentURL");
        } else {
            // The default URL reuses documentName, so it carries the .pdf or .mz extension chosen
            // above.
            documentURL = String.format(Locale.US, "%s%s",
                    AppParameters.HTTP_DOMAIN, documentName);
        }

        if (jsonObject.has("onePageMode")) {
            onePageMode = jsonObject.getString("onePageMode");
        }
        if (jsonObject.has("flipPageMode")) {
            flipPageMode = jsonObject.getString("flipPageMode");
        }
        // hasEnrichments becomes true only when a time key is present; the size, file name and URL
        // below are filled even without one.
        if (jsonObject.has("enrichmentFileTime")) {
            enrichmentsTimestamp = Long.parseLong(jsonObject.getString("enrichmentFileTime"));
            hasEnrichments = true;
        } else if (jsonObject.has("enrichmentsDate")) {
            enrichmentsTimestamp = Long.parseLong(jsonObject.getString("enrichmentsDate"));
            hasEnrichments = true;
        }
        // The archive name is always <contentId>_1.zip, whatever the JSON contains.
        enrichementsFileName = String.format("%s_1.zip", contentId);
        if (jsonObject.has("enrichmentFileSize")) {
            enrichmentsSize = jsonObject.getLong("enrichmentFileSize");
        } else if (jsonObject.has("enrichmentsSize")) {
            enrichmentsSize = jsonObject.getLong("enrichmentsSize");
        }

        if (jsonObject.has("enrichementsURL")) {
            enrichementsURL = jsonObject.getString("enrichementsURL");
        } else {
            enrichementsURL = String.format(Locale.US, "%s%s",
                    AppParameters.HTTP_DOMAIN, enrichementsFileName);
        }

        // As with enrichments, only a time key sets hasReflow; the type, name, size and URL below
        // are filled regardless.
        if (jsonObject.has("reflowFileTime")) {
            reflowTimestamp = Long.parseLong(jsonObject.getString("reflowFileTime"));
            hasReflow = true;
        } else if (jsonObject.has("reflowDate")) {
            reflowTimestamp = Long.parseLong(jsonObject.getString("reflowDate"));
            hasReflow = true;
        }

        if (jsonObject.has("reflowType")) {
            // Any reflowType other than "web" is native, and a missing key defaults to web.
            reflowType = TextUtils.equals(jsonObject.getString("reflowType"), "web") ? ReflowType.WEB : ReflowType.NATIVE;
        } else {
            reflowType = ReflowType.WEB;
        }

        reflowFileName = String.format("%s_reflow.zip", contentId);

        if (jsonObject.has("reflowFileSize")) {
            reflowFileSize = jsonObject.getLong("reflowFileSize");
        } else if (jsonObject.has("reflowSize")) {
            reflowFileSize = jsonObject.getLong("reflowSize");
        }

        if (jsonObject.has("reflowURL")) {
            reflowURL = jsonObject.getString("reflowURL");
        } else {
            reflowURL = String.format(Locale.US, "%s%s",
                    AppParameters.HTTP_DOMAIN, reflowFileName);
        }


        // Read supplements
        if (isSupplement && jsonObject.has("parentContentId")) { // Supplement
            // A supplement that names its parent skips the "supplements" array, so supplements do
            // not nest further on this path.
            parentContentId = jsonObject.getString("parentContentId");
        } else if (jsonObject.has("supplements")) { // One or more supplements
            // Cleared first so that reading into an existing instance replaces its supplements
            // instead of appending to them.
            supplementsList.clear();
            JSONArray supplementsJsonArray = jsonObject.getJSONArray("supplements");
            for (int i = 0; i < supplementsJsonArray.length(); i++) {
                Issue issue = new Issue();
                // Recursive read; a supplement that throws aborts the parent's read and leaves the
                // list partly filled.
                issue.fillObjectFromJSON(supplementsJsonArray.getJSONObject(i));

                // Link the supplement to its parent issue
                issue.parentContentId = contentId;

                supplementsList.add(issue);
            }
        }

        // Parts to be downloaded
        if (jsonObject.has("partsToDownload")) {
            // Cleared so the JSON list replaces any parts already queued.
            partsToDownload.clear();

            JSONArray partsToDownloadJsonArray = jsonObject.getJSONArray("partsToDownload");
            for (int i = 0; i < partsToDownloadJsonArray.length(); ++i) {
                // valueOf needs the exact enum names, as parseToJSON writes them; any other string
                // throws IllegalArgumentException, which is not a JSONException.
                partsToDownload.add(PartToDownload.valueOf(partsToDownloadJsonArray.getString(i)));
            }
        }

        // Runs after contentId and the supplements are read, so the parent and every supplement
        // get a path ending in their own contentId.
        setLocalStoragePath(AppParameters.ISSUE_FILES_PATH);

        /*
        Get properties and store them
         */
        addReaderProperty(jsonObject, "readerOrientation");
        // Only the keys present are copied; the map is never cleared, so a second read keeps
        // properties from the first.
        addReaderProperty(jsonObject, "zoomEnabled");
        addReaderProperty(jsonObject, "landscapeMode");
        addReaderProperty(jsonObject, "singlePageScaleMode");
        addReaderProperty(jsonObject, "pdfLinksDisplayed");
        addReaderProperty(jsonObject, "pdfLinksColor");
    }

    public void setAssociatedRubriqueId(String rubriqueId) {
        associatedRubriqueId = rubriqueId;
    }

    /**
     * Stores the value under the same key, so parseToJSON writes it back where this method will
     * find it again.
     */
    private void addReaderProperty(JSONObject jsonObject, String propertyName) throws JSONException {
        if (jsonObject.has(propertyName)) {
            readerPropertiesMap.put(propertyName, jsonObject.getString(propertyName));
        }
    }

    /**
     * Uses the primary spelling of each key fillObjectFromJSON accepts, so the result can be read
     * back in. Any JSONException is printed and turns the result into null instead of a partial
     * object.
     */
    public JSONObject parseToJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("contentId", contentId);
            // Purchase type is tested before the flags, so "free" or "supplement" is written only
            // when purchaseItemType is null, as fillObjectFromJSON leaves it for those two types.
            if (purchaseItemType == BillingManager.PurchaseItemType.MANAGED) {
                jsonObject.put("productType", "non-consumable");
            } else if (purchaseItemType == BillingManager.PurchaseItemType.CONSUMABLE) {
                jsonObject.put("productType", "consumable");
            } else if (isFree) {
                jsonObject.put("productType", "free");
            } else if (isSupplement) {
                jsonObject.put("productType", "supplement");
            }

            if (isSupplement) {
                jsonObject.put("parentContentId", parentContentId);
            }

            jsonObject.put("productId", productId);
            jsonObject.put("pdfDecryptionKey", pdfDecryptionKey);
            jsonObject.put("associatedRubriqueId", associatedRubriqueId);

            if (!TextUtils.isEmpty(idForPublisher)) {
                jsonObject.put("code", idForPublisher);
            }
            if (pagesCount > 0) {
                jsonObject.put("pages", pagesCount);
            }

            jsonObject.put("publicationDate", publicationDate);

            if (previewDurationInSeconds > 0) {
                // Written as a string to match the parsing on input; zero is omitted and reads
                // back as zero.
                jsonObject.put("previewDurationInSeconds", String.valueOf(previewDurationInSeconds));
            }

            // Left-to-right is omitted because reading defaults to it.
            if (readingDirection == MozzoIssue.ReadingDirection.RIGHT_TO_LEFT) {
                jsonObject.put("readingDirection", "RL");
            }
            jsonObject.put("name", issueName);
            jsonObject.put("description", description);
            jsonObject.put("coverURL", coverURL);
            jsonObject.put("coverURLHD", coverURLHD);

            // The extension is tested by substring: a name containing "pdf" wins, then "mz"; a
            // name with neither writes no size or time keys.
            if (!TextUtils.isEmpty(documentName) && documentName.contains("pdf")) {
                jsonObject.put("pdfFileTime", documentTimestamp);
                jsonObject.put("pdfFileSize", documentSize);
            } else if (!TextUtils.isEmpty(documentName) && documentName.contains("mz")) {
                jsonObject.put("mzFileTime", documentTimestamp);
                jsonObject.put("mzFileSize", documentSize);
            }

            jsonObject.put("documentURL", documentURL.toString());
            jsonObject.put("onePageMode", onePageMode);
            jsonObject.put("flipPageMode", flipPageMode);

            if (hasEnrichments) {
                // The time key is written only when hasEnrichments is true, and its presence is
                // what sets that flag again on reading.
                jsonObject.put("enrichmentFileTime", enrichmentsTimestamp);
            }

            jsonObject.put("enrichementsURL", enrichementsURL);
            jsonObject.put("enrichmentFileSize", enrichmentsSize);

            if (hasReflow) {
                jsonObject.put("reflowFileTime", reflowTimestamp);
                // The type is written only with reflow; without it, reading back defaults to web.
                jsonObject.put("reflowType", (reflowType == ReflowType.WEB)?"web":"native");
            }

            jsonObject.put("reflowURL", reflowURL);
            jsonObject.put("reflowFileSize", reflowFileSize);

            if (!supplementsList.isEmpty()) {
                JSONArray supplementsJsonArray = new JSONArray();
                for (Issue supplement : supplementsList) {
                    // Each supplement is serialised by the same method, so its own supplements and
                    // parts lists are included.
                    supplementsJsonArray.put(supplement.parseToJSON());
                }
                jsonObject.put("supplements", supplementsJsonArray);
            }

            if (!partsToDownload.isEmpty()) {
                JSONArray partsToDownloadJsonArray = new JSONArray();
                for (PartToDownload partToDownload : partsToDownload) {
                    // An enum's toString is its name, which PartToDownload.valueOf accepts on
                    // reading.
                    partsToDownloadJsonArray.put(partToDownload.toString());
                }
                jsonObject.put("partsToDownload", partsToDownloadJsonArray);
            }

            // Reader properties go at the top level under their own names, where addReaderProperty
            // looks for them on reading.
            for (Map.Entry<String, String> entry: readerPropertiesMap.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();

                jsonObject.put(key, value);
            }


        } catch (JSONException e) {
            e.printStackTrace();
            jsonObject = null;
        }
        return jsonObject;
    }

    @Override
    public String toString() {
        return String
                .format(Locale.getDefault(),
                        "ContentId = %s\nPreview = %d\nProductId = %s\nLocalStoragePath = %s\nPurchaseItemType = %s\nIsFree = %s\nDescription = %s\nPublicationDate = %s\nReadingPage = %s\nPartToDownload = %s",
                        contentId, previewDurationInSeconds, productId, localStoragePath,
                        purchaseItemType, isFree, issueName, publicationDate,
                        readingDirection.toString(), partsToDownload.toString());
    }

    @Override
    public int compareTo(Issue anotherIssue) {

        int compareResult;
        // The static sortOption must be set before sorting. Name and date compare as strings, so
        // dates in yyyy-MM-dd form sort chronologically.
        switch (sortOption) {
            case NAME:
                compareResult = this.issueName.compareTo(anotherIssue.issueName);
                break;

            case PUBLICATION_DATE:
                compareResult = this.publicationDate.compareTo(anotherIssue.publicationDate);
                break;

            default: // Last updated
                // Earlier localStorageTimestamp values sort first.
                compareResult = Long.valueOf(this.localStorageTimestamp).compareTo(anotherIssue.localStorageTimestamp);
                break;
        }
        return compareResult;
    }

    @Override
    public boolean equals(Object anotherIssue) {
        // Identity rests on contentId alone; TextUtils.equals also treats two null ids as equal.
        return TextUtils.equals(((Issue) anotherIssue).contentId, this.contentId);
    }

    /**
     * Snapshot of the download-related sizes, times, flags and parts only; names, URLs and other
     * fields are not saved.
     */
    private Memento issueMemento;

    /**
     * The parts are copied into a new list so that later changes to the issue's list leave the
     * snapshot alone; each call replaces the previous snapshot.
     */
    public void saveStateToInternalMemento() {
        issueMemento = new Memento();
        issueMemento.documentSize = this.documentSize;
        issueMemento.documentTimestamp = this.documentTimestamp;
        issueMemento.hasEnrichments = this.hasEnrichments;
        issueMemento.enrichmentsSize = this.enrichmentsSize;
        issueMemento.enrichmentsTimestamp = this.enrichmentsTimestamp;
        issueMemento.hasReflow = this.hasReflow;
        issueMemento.reflowFileSize = this.reflowFileSize;
        issueMemento.reflowTimestamp = this.reflowTimestamp;
        issueMemento.partsToDownload = new ArrayList<>();
        issueMemento.partsToDownload.addAll(this.partsToDownload);
    }

    /**
     * Does nothing if no snapshot has been saved; otherwise it restores the snapshotted fields and
     * leaves the others as they are.
     */
    public void restoreStateFromInternalMemento() {
        if (issueMemento != null) {
            this.documentSize = issueMemento.documentSize;
            this.documentTimestamp = issueMemento.documentTimestamp;
            this.hasEnrichments = issueMemento.hasEnrichments;
            this.enrichmentsSize = issueMemento.enrichmentsSize;
            this.enrichmentsTimestamp = issueMemento.enrichmentsTimestamp;
            this.hasReflow = issueMemento.hasReflow;
            this.reflowFileSize = issueMemento.reflowFileSize;
            this.reflowTimestamp = issueMemento.reflowTimestamp;
            this.partsToDownload = issueMemento.partsToDownload;
        }
    }

    /**
     * Chosen from the JSON "reflowType" key, with WEB when the key is absent.
     */
    public enum ReflowType {NATIVE, WEB}

    /**
     * Plain holder for the values copied by saveStateToInternalMemento.
     */
    private class Memento {
        public long documentSize;
        public long documentTimestamp;
        public boolean hasEnrichments;
        public long enrichmentsSize;
        public long enrichmentsTimestamp;
        public boolean hasReflow;
        public long reflowFileSize;
        public long reflowTimestamp;
        private List<PartToDownload> partsToDownload;
    }
}
