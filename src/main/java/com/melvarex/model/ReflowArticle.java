/*
 * Holds one reflow article read from JSON: text metadata, the numbers of the pages it appears on,
 * and its images with optional captions. fillObjectFromJSON fills everything from one object, and
 * the getters hand out the lists themselves rather than copies.
 */
package com.melvarex.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReflowArticle {
    public String id;
    public String date;
    public String title;
    public String subtitle;
    public String auteur;
    public String theme;

    /*
    Pages on which the article is displayed
     */
    private List<Integer> accociatedPagesNumbers = new ArrayList<>();

    /**
     * Inner, non-static class; the name is required in JSON and the caption may be absent.
     */
    public class AssociatedImage {
        public String imageName;
        public String imageCaption;
    }

    /*
    Images associated with the reflow article
     */
    private List<AssociatedImage> associatedImagesList = new ArrayList<>();


    public List<Integer> getAccociatedPagesNumbers() {
        return accociatedPagesNumbers;
    }

    public List<AssociatedImage> getAccociatedImages() {
        return associatedImagesList;
    }

    /**
     * Any JSONException, such as a missing "pages" array or an image without "name", is caught and
     * printed, and the fields read before it stay set. The lists are never cleared, so a second
     * call appends to them.
     */
    public void fillObjectFromJSON(JSONObject jsonObject) {
        try {
            if (jsonObject.has("id")) {
                id = jsonObject.getString("id");
            }

            if (jsonObject.has("date")) {
                date = jsonObject.getString("date");
            }

            if (jsonObject.has("title")) {
                title = jsonObject.getString("title");
            }
            if (jsonObject.has("subtitle")) {
                subtitle = jsonObject.getString("subtitle");
            }
            if (jsonObject.has("author")) {
                // The JSON key "author" is stored in the field auteur.
                auteur = jsonObject.getString("author");
            }
            if (jsonObject.has("theme")) {
                theme = jsonObject.getString("theme");
            }


            // List of pages
            JSONArray pagesNumbersJsonArray = jsonObject.getJSONArray("pages");
            // The "pages" array is required, and each entry must be an integer.
            for (int i = 0; i < pagesNumbersJsonArray.length(); i++) {
                accociatedPagesNumbers.add(pagesNumbersJsonArray.getInt(i));
            }


            // Images are optional; without the key the list stays as it was.
            if (jsonObject.has("images")) {
                JSONArray imagesJsonArray = jsonObject.getJSONArray("images");
                for (int i = 0; i < imagesJsonArray.length(); i++) {
                    JSONObject imageJsonObject = imagesJsonArray.getJSONObject(i);
                    AssociatedImage associatedImage = new AssociatedImage();
                    // A missing name throws, stopping the loop; images added before it remain in
                    // the list.
                    associatedImage.imageName = imageJsonObject.getString("name");
                    if (imageJsonObject.has("caption")) {
                        associatedImage.imageCaption = imageJsonObject.getString("caption");
                    }
                    associatedImagesList.add(associatedImage);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
