/*
 * Turns user gestures on a page's enrichment views into actions. The handler keeps the page model,
 * the layout that hosts the views, and a base path put in front of relative resource names. Its
 * listener fields turn double taps on web, HTML, slideshow and video views into fullscreen
 * activities. Button clicks and checks run the button's actions, which can activate other
 * enrichments ("slaves"), change page, or open a URL or a mail composer. An enrichment id links
 * both sides: it finds the model entry and the child view whose tag string equals it. Inline
 * activations post start and stop events on the default EventBus.
 */
package com.melvarex.readerpdfproto.controller;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.melvarex.readerpdfproto.model.ButtonProperties;
import com.melvarex.readerpdfproto.model.DocumentPage;
import com.melvarex.readerpdfproto.model.Enrichement;
import com.melvarex.readerpdfproto.model.EnrichementEvent;
import com.melvarex.readerpdfproto.model.SlideshowProperties;
import com.melvarex.readerpdfproto.model.VideoProperties;
import com.melvarex.readerpdfproto.model.WebProperties;
import com.melvarex.readerpdfproto.view.BaseEnrichementView;
import com.melvarex.readerpdfproto.view.ButtonView;
import com.melvarex.readerpdfproto.view.EnrichementsLayout;
import com.melvarex.readerpdfproto.view.FileVideoView;
import com.melvarex.readerpdfproto.view.HTMLView;
import com.melvarex.readerpdfproto.view.SlideshowView;
import com.melvarex.readerpdfproto.view.WebMediaView;
import com.melvarex.readerpdfproto.view.fullscreen.FullScreenDiapoActivity;
import com.melvarex.readerpdfproto.view.fullscreen.FullScreenFileVideoActivity;
import com.melvarex.readerpdfproto.view.fullscreen.FullScreenHTMLActivity;
import com.melvarex.readerpdfproto.view.fullscreen.FullScreenWebMediaActivity;

import java.util.ArrayList;
import java.util.Iterator;

import org.greenrobot.eventbus.EventBus;

public class EnrichementsBehaviourHandler {

    /************************************************************************************************
     * FIELDS
     ************************************************************************************************/
    //Model
    private DocumentPage documentPage;

    //Views
    private EnrichementsLayout enrichementsLayout;

    //Miscs
    private String enrichementsPath;

    /************************************************************************************************
     * CONSTRUCTOR
     ************************************************************************************************/
    public EnrichementsBehaviourHandler(DocumentPage documentPage, EnrichementsLayout enrichementsLayout, String enrichementsPath) {
        // enrichementsPath is joined straight onto resource names with no separator added, so it
        // must end with one for plain file names to resolve.
        this.documentPage = documentPage;
        this.enrichementsLayout = enrichementsLayout;
        this.enrichementsPath = enrichementsPath;
    }

    /************************************************************************************************
     * UTILITARY METHODS
     ************************************************************************************************/
    /*************************************************************************************************
     * Return the enrichement associated with a specific enrichement's id
     *************************************************************************************************/
    private Enrichement getEnrichementsPropertiesFromId(String id){
        // Linear scan of the page's enrichment list. The first entry with an equal id wins, and
        // null comes back when none matches. The double-tap listeners use the result directly, so
        // they rely on the id being in the model.
        Iterator<Enrichement> iterator = documentPage.getEnrichementsList().iterator();
        while (iterator.hasNext()){
            Enrichement currentEnrichement = iterator.next();
            if(TextUtils.equals(currentEnrichement.id, id))
                return currentEnrichement;
        }
        return null;
    }

    /*************************************************************************************************
     * Return the actual view associated with a specific enrichement's id
     *************************************************************************************************/
    private BaseEnrichementView getBaseEnrichementViewById(String id){
        int nbOfChildren = enrichementsLayout.getChildCount();
        for(int i=0; i<nbOfChildren; i++){
            // Each child's tag is compared through toString, so every child must carry a tag whose
            // string form is its enrichment id. The first match is cast to BaseEnrichementView,
            // and null comes back when no child matches.
            if(TextUtils.equals(enrichementsLayout.getChildAt(i).getTag().toString(), id)){
                return (BaseEnrichementView)enrichementsLayout.getChildAt(i);
            }
        }
        return  null;
    }

    /*************************************************************************************************
     * Create a fullscreen activity
     *************************************************************************************************/
    private void launchFullscreenSlideshow(int startPosition, Enrichement enrichement){
        // The caller must pass an enrichment whose specific properties are slideshow properties,
        // or this cast throws.
        SlideshowProperties diapoProperties = (SlideshowProperties)enrichement.specificProperties;

        //Create list of links to slides
        ArrayList<String> slideList = new ArrayList<String>();

        for(SlideshowProperties.SlideshowChild currentSlide : diapoProperties.slideshowChildrenList){
            // Each slide is packed into one string as path#scaleType#legend, with an empty legend
            // when it is null or empty. For example, with enrichementsPath "/e/", resource
            // "s1.png", scale type X and no legend, the entry is "/e/s1.png#X#".
            slideList.add(String.format("%s#%s#%s", enrichementsPath + currentSlide.resource, currentSlide.scaleType, TextUtils.isEmpty(currentSlide.legend) ? "" : currentSlide.legend));
        }

        //Create intent
        Intent fullScreenIntent = new Intent(enrichementsLayout.getContext(), FullScreenDiapoActivity.class);
        // These extra keys are plain strings that the fullscreen activity has to read back with
        // the same spelling.
        fullScreenIntent.putStringArrayListExtra("diapo_slide_list_key", slideList);
        fullScreenIntent.putExtra("diapo_is_repeated_key", diapoProperties.loop);
        fullScreenIntent.putExtra("diapo_position_key", startPosition);
        fullScreenIntent.putExtra("diapo_show_marks_key", diapoProperties.slideMarksShown);
        fullScreenIntent.putExtra("diapo_auto_slide_key", diapoProperties.durationBeforeAutomaticSlide);
        // The background colour comes from the enrichment's placement zone, not from the slideshow
        // properties.
        fullScreenIntent.putExtra("background_color_key", enrichement.placementZone.color);

        //Start Activity
        enrichementsLayout.getContext().startActivity(fullScreenIntent);
    }

    private void launchFullscreenWebMedia(WebProperties webProperties){
        //Create intent
        Intent fullScreenIntent = new Intent(enrichementsLayout.getContext(), FullScreenWebMediaActivity.class);
        // The source is passed as stored, with no base path, unlike local HTML and video files.
        fullScreenIntent.putExtra("web_media_link_key", webProperties.source);

        //Start Activity
        enrichementsLayout.getContext().startActivity(fullScreenIntent);
    }

    private void launchFullscreenHTML(WebProperties webProperties){
        //Create intent
        Intent fullScreenIntent = new Intent(enrichementsLayout.getContext(), FullScreenHTMLActivity.class);

        // WEB sources are used as URLs. Any other source type is treated as a local file under
        // enrichementsPath and given a file scheme prefix.
        if(webProperties.sourceType == WebProperties.SourceType.WEB){
            fullScreenIntent.putExtra("url_link_key", webProperties.source);
        } else {
            fullScreenIntent.putExtra("url_link_key", "file:///" + enrichementsPath + webProperties.source);
        }

        //Start Activity
        enrichementsLayout.getContext().startActivity(fullScreenIntent);
    }

    private void launchFullscreenVideoFile(int startPosition, VideoProperties videoProperties){
        //Create intent
        Intent fullScreenIntent = new Intent(enrichementsLayout.getContext(), FullScreenFileVideoActivity.class);
        // A valid URL is streamed under one extra key, and anything else is taken as a file under
        // enrichementsPath under another key. The activity therefore receives exactly one of the
        // two.
        if(URLUtil.isValidUrl(videoProperties.source) == true){
            fullScreenIntent.putExtra("video_url_path_key", videoProperties.source);
        } else {
            fullScreenIntent.putExtra("file_video_path_key", enrichementsPath + videoProperties.source);
        }
        // Double taps pass the inline view's current position so playback resumes there, while
        // button-triggered launches pass 0.
        fullScreenIntent.putExtra("playback_position_key", startPosition);
        fullScreenIntent.putExtra("video_is_repeated_key", videoProperties.loop);

        //Start Activity
        enrichementsLayout.getContext().startActivity(fullScreenIntent);
    }

    /************************************************************************************************
     * INTERACTIVITY SPECIFIC LISTENERS
     ************************************************************************************************/

    /*************************************************************************************************
     * Web Media view event listener
     *************************************************************************************************/
    protected WebMediaView.OnWebMediaViewEventListener onWebMediaViewEventListener = new WebMediaView.OnWebMediaViewEventListener() {
        @Override
        public void onDoubleTapOccured(String id) {
            // Web media and HTML views both carry WebProperties. This cast, and the lookup before
            // it, assume the id belongs to such an enrichment in the model.
            WebProperties webProperties = (WebProperties) getEnrichementsPropertiesFromId(id).specificProperties;
            launchFullscreenWebMedia(webProperties);
        }
    };

    /*************************************************************************************************
     * HTML view event listener
     *************************************************************************************************/
    protected HTMLView.OnHTMLViewEventListener onHTMLViewEventListener = new HTMLView.OnHTMLViewEventListener() {
        @Override
        public void onDoubleTapOccured(String id) {
            WebProperties webProperties = (WebProperties)getEnrichementsPropertiesFromId(id).specificProperties;
            // Same lookup as the web media listener, but it opens the HTML activity, which works
            // out a web or local URL.
            launchFullscreenHTML(webProperties);
        }
    };

    /*************************************************************************************************
     * Slideshow view event listener
     *************************************************************************************************/
    protected SlideshowView.OnSlideshowViewEventListener onDiapoViewEventListener = new SlideshowView.OnSlideshowViewEventListener() {
        @Override
        public void onDoubleTapOccuredAtIndex(String id, int currentSlidePosition) {
            Enrichement enrichement = getEnrichementsPropertiesFromId(id);
            // The slide index shown inline is handed on, so the fullscreen slideshow opens on the
            // same slide.
            launchFullscreenSlideshow(currentSlidePosition, enrichement);
        }
    };

    /*************************************************************************************************
     * FileVideo view event listener
     *************************************************************************************************/
    protected FileVideoView.OnFileVideoViewEventListener onFileVideoViewEventListener = new FileVideoView.OnFileVideoViewEventListener() {
        @Override
        public void onDoubleTapOccuredAtTime(String id, int currentPlaybackPosition) {
            // The inline playback position is carried over as the fullscreen start position.
            VideoProperties videoProperties = (VideoProperties)getEnrichementsPropertiesFromId(id).specificProperties;
            launchFullscreenVideoFile(currentPlaybackPosition, videoProperties);
        }
    };

    /*************************************************************************************************
     * Button view event listener
     *************************************************************************************************/
    protected ButtonView.OnButtonViewEventListener onButtonViewEventListener = new ButtonView.OnButtonViewEventListener() {
        // Runs every action of the clicked button in list order, so one click can activate several
        // slaves and launch several activities in turn.
        @Override
        public void onButtonClicked(String originID) {
            //Get ButtonProperties
            Enrichement buttonEnrichement = getEnrichementsPropertiesFromId(originID);
            ButtonProperties buttonProperties = (ButtonProperties)buttonEnrichement.specificProperties;

            //Iterate through actions
            for (ButtonProperties.ButtonAction currentAction : buttonProperties.buttonActionsList){

                //Perform action
                switch (currentAction.buttonAction){
                    case ACTIVATION:

                        // A slave id missing from the model is ignored, and the loop moves on to
                        // the next action.
                        Enrichement slaveEnrichement = getEnrichementsPropertiesFromId(currentAction.slaveId);
                        if(slaveEnrichement != null){

                            // Fullscreen-only slaves have no inline view to activate, so the
                            // fullscreen activity for their property type is opened instead. The
                            // three type checks are independent, so properties of another type
                            // launch nothing.
                            if(slaveEnrichement.displayType == Enrichement.DisplayType.FULLSCREEN_ONLY){
                                if(slaveEnrichement.specificProperties instanceof SlideshowProperties){
                                    launchFullscreenSlideshow(1, slaveEnrichement);
                                }

                                if(slaveEnrichement.specificProperties instanceof VideoProperties){
                                    VideoProperties videoProperties = (VideoProperties)slaveEnrichement.specificProperties;
                                    launchFullscreenVideoFile(0, videoProperties);
                                }

                                if(slaveEnrichement.specificProperties instanceof WebProperties){
                                    WebProperties webProperties = (WebProperties)slaveEnrichement.specificProperties;
                                    // EMBED sources open the web media activity, and every other
                                    // source type opens the HTML activity.
                                    if(webProperties.sourceType == WebProperties.SourceType.EMBED){
                                        launchFullscreenWebMedia(webProperties);
                                    } else {
                                        launchFullscreenHTML(webProperties);
                                    }
                                }

                            } else {
                                // Inline button slaves are triggered through activateAsSlave, and
                                // no EventBus event is posted for them.
                                if(slaveEnrichement.enrichementType == Enrichement.EnrichementType.BUTTON){
                                    ButtonView buttonView = (ButtonView)getBaseEnrichementViewById(currentAction.slaveId);
                                    buttonView.activateAsSlave();
                                } else {
                                    // Other inline slaves are activated and then announced with
                                    // ENRICHEMENT_STARTED carrying the view's tag. This happens
                                    // even if the view was already active.
                                    BaseEnrichementView slaveView = getBaseEnrichementViewById(currentAction.slaveId);
                                    slaveView.activate();

                                    //Fire eventbus
                                    EventBus eventBus = EventBus.getDefault();
                                    eventBus.post(new EnrichementEvent(EnrichementEvent.EnrichementEventType.ENRICHEMENT_STARTED, slaveView.getTag().toString()));
                                }
                            }

                        }

                        break;
                    case GO_TO_PAGE:
                        // Page changes go through the shared ReaderViewController instance, and
                        // the stored page number is passed unchanged.
                        ReaderViewController readerViewController = ReaderViewController.getReaderViewControllerInstance();
                        readerViewController.goToPage(currentAction.destinationPageNumber);
                        break;
                    case OPEN_URL:
                        // The stored URL is parsed and handed to whichever app handles ACTION_VIEW
                        // for it.
                        Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentAction.destinationURL));
                        enrichementsLayout.getContext().startActivity(urlIntent);
                        break;
                    case OPEN_EMAIL:
                        // destinationURL is reused here as the recipient address. The
                        // message/rfc822 type steers the chooser toward mail apps.
                        Intent mailIntent = new Intent(android.content.Intent.ACTION_SEND);
                        mailIntent.setType("message/rfc822");
                        mailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{currentAction.destinationURL});
                        enrichementsLayout.getContext().startActivity(Intent.createChooser(mailIntent, "Send email"));
                        break;
                    // Action types not listed above do nothing.
                    default:
                        break;
                }
            }
        }

        // Unlike a click, the action type is never read here. Every action's slave is toggled
        // according to the new checked state.
        @Override
        public void onButtonChecked(String originID, boolean checked) {
            //Get enrichementproperties
            Enrichement buttonEnrichement = getEnrichementsPropertiesFromId(originID);
            ButtonProperties buttonProperties = (ButtonProperties)buttonEnrichement.specificProperties;

            //Iterate through actions
            for (ButtonProperties.ButtonAction currentAction : buttonProperties.buttonActionsList){
                Enrichement slaveEnrichement = getEnrichementsPropertiesFromId(currentAction.slaveId);
                if(slaveEnrichement != null){

                    //Fullscreen_only page
                    if(slaveEnrichement.displayType == Enrichement.DisplayType.FULLSCREEN_ONLY){
                        if(slaveEnrichement.specificProperties instanceof SlideshowProperties){
                            launchFullscreenSlideshow(1, slaveEnrichement);
                        }

                        if(slaveEnrichement.specificProperties instanceof VideoProperties){
                            VideoProperties videoProperties = (VideoProperties)slaveEnrichement.specificProperties;
                            launchFullscreenVideoFile(0, videoProperties);
                        }

                        if(slaveEnrichement.specificProperties instanceof WebProperties){
                            WebProperties webProperties = (WebProperties)slaveEnrichement.specificProperties;
                            if(webProperties.sourceType == WebProperties.SourceType.EMBED){
                                launchFullscreenWebMedia(webProperties);
                            } else {
                                launchFullscreenHTML(webProperties);
                            }
                        }
                        //Inline Page
                    } else {
                        // The inline view is looked up once and shared by the button and
                        // non-button branches below.
                        BaseEnrichementView slaveView = getBaseEnrichementViewById(currentAction.slaveId);
                        if(slaveEnrichement.enrichementType == Enrichement.EnrichementType.BUTTON){
                            ButtonProperties slaveProperties = (ButtonProperties)slaveEnrichement.specificProperties;

                            // PUSH slaves fire once on any toggle, and SWITCH slaves copy the
                            // master's checked state. Other button types are left alone.
                            if(slaveProperties.buttonType == ButtonProperties.ButtonType.PUSH){
                                ((ButtonView) slaveView).activateAsSlave();
                            } else if(slaveProperties.buttonType == ButtonProperties.ButtonType.SWITCH){
                                ((ButtonView) slaveView).setChecked(checked);
                            }
                        } else {
                            EventBus eventBus = EventBus.getDefault();
                            // Only real state changes act. An active view is stopped and posts
                            // ENRICHEMENT_STOPPED when unchecked, and an inactive view is started
                            // and posts ENRICHEMENT_STARTED when checked. A view already in the
                            // requested state gets no duplicate event.
                            if(slaveView.isViewActivated() == true && checked == false){
                                slaveView.desactivate();
                                eventBus.post(new EnrichementEvent(EnrichementEvent.EnrichementEventType.ENRICHEMENT_STOPPED, slaveView.getTag().toString()));
                            } else if(slaveView.isViewActivated() == false && checked == true){
                                slaveView.activate();
                                eventBus.post(new EnrichementEvent(EnrichementEvent.EnrichementEventType.ENRICHEMENT_STARTED, slaveView.getTag().toString()));
                            }
                        }

                    }

                }
            }
        }
    };
}
