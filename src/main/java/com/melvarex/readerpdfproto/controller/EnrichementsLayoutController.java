/*
 * Builds and lays out the interactive overlay views for one document page, and keeps track of the
 * views that play media. placeEnrichementsOnPageAtIndex reads the page and the enrichments
 * directory from ReaderDataHolder and creates a fresh EnrichementsBehaviourHandler. For each
 * enrichment not marked fullscreen-only, it then builds a type-specific view, copies the placement
 * factors onto it, adds it to the layout and applies the shared lifecycle settings. Video, audio
 * and embedded web views are collected so pauseMediaViews can pause them together, and
 * clearEnrichements removes the views and empties that collection. hideNonPermanentViews finds
 * each view through its tag, which holds the enrichment id, then deactivates it and posts a stop
 * event on the default EventBus.
 */
package com.melvarex.readerpdfproto.controller;

import android.text.TextUtils;
import android.view.View;
import android.webkit.URLUtil;

import com.melvarex.readerpdfproto.model.AudioProperties;
import com.melvarex.readerpdfproto.model.ButtonProperties;
import com.melvarex.readerpdfproto.model.DocumentPage;
import com.melvarex.readerpdfproto.model.Enrichement;
import com.melvarex.readerpdfproto.model.EnrichementEvent;
import com.melvarex.readerpdfproto.model.MaskProperties;
import com.melvarex.readerpdfproto.model.PlacementZone;
import com.melvarex.readerpdfproto.model.SlideshowProperties;
import com.melvarex.readerpdfproto.model.VideoProperties;
import com.melvarex.readerpdfproto.model.WebProperties;
import com.melvarex.readerpdfproto.muPDF.AsyncTask;
import com.melvarex.readerpdfproto.utils.BitmapExtractor;
import com.melvarex.readerpdfproto.view.AudioView;
import com.melvarex.readerpdfproto.view.BaseEnrichementView;
import com.melvarex.readerpdfproto.view.ButtonView;
import com.melvarex.readerpdfproto.view.EnrichementsLayout;
import com.melvarex.readerpdfproto.view.FileVideoView;
import com.melvarex.readerpdfproto.view.HTMLView;
import com.melvarex.readerpdfproto.view.MaskView;
import com.melvarex.readerpdfproto.view.PausableMedia;
import com.melvarex.readerpdfproto.view.PlaceableView;
import com.melvarex.readerpdfproto.view.SlideshowView;
import com.melvarex.readerpdfproto.view.WebMediaView;
import com.melvarex.readerpdfproto.view.widget.ShapedImageView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class EnrichementsLayoutController
{
	/**
	 * Index of the page last placed; BitmapExtractor receives it so that extracted zones are taken
	 * from that page.
	 */
	private int pageNumber;
	/**
	 * Parent of every created view; its context is also used to construct them.
	 */
	private EnrichementsLayout enrichementsLayout;
	/**
	 * Prefix joined directly to resource names with no separator added, so it must already end
	 * where a file name can follow.
	 */
	private String enrichementsPath;
	/**
	 * Stays null until a page is found; hideNonPermanentViews does nothing while it is null.
	 */
	private DocumentPage documentPage;
	/**
	 * Media views of the placed page, in creation order; only clearEnrichements empties it.
	 */
	private List<PausableMedia> pausableMediasList;
	/**
	 * Rebuilt on each placement; the create methods read its listener fields, so it must exist
	 * before any view is built.
	 */
	private EnrichementsBehaviourHandler enrichementsBehaviourHandler;

	/**
	 * Only stores the layout and an empty media list; nothing is drawn until a page is placed.
	 */
	public EnrichementsLayoutController(EnrichementsLayout enrichementsLayout)
	{
		this.enrichementsLayout = enrichementsLayout;
		pausableMediasList = new ArrayList<>();
	}

	/**
	 * Existing children and media entries are not removed here; clearEnrichements is what removes
	 * them. pageNumber and enrichementsPath are overwritten even when the holder returns no page.
	 */
	public void placeEnrichementsOnPageAtIndex(int pageIndex)
	{
		// Instantiate view for each enrichement and place it on the layout
		documentPage = ReaderDataHolder.getReaderDataHolder().getDocumentPageAtIndex(pageIndex);
		pageNumber = pageIndex;
		enrichementsPath = ReaderDataHolder.getReaderDataHolder().getEnrichementsPath();
		if (documentPage != null)
		{
			// Created before the loop because every create method wires this handler's listeners
			// into its view.
			enrichementsBehaviourHandler = new EnrichementsBehaviourHandler(documentPage, enrichementsLayout, enrichementsPath);
			for (Enrichement enrichement : documentPage.getEnrichementsList())
			{
				placeOneEnrichement(enrichement);
			}
			
			// One layout and redraw request after all views are added, instead of one per view.
			enrichementsLayout.requestLayout();
			
			enrichementsLayout.invalidate();
		}
	}

	/**
	 * Chooses a builder by enrichment type, sets the zone factors, attaches the view and then
	 * applies the common adapter values; FULLSCREEN_ONLY enrichments get no view on the page.
	 */
	private void placeOneEnrichement(Enrichement enrichement)
	{
		if (enrichement.displayType != Enrichement.DisplayType.FULLSCREEN_ONLY) // don't display it on page
		{
			PlaceableView placeableView = null;
			// Instantiate views of each enrichement with all the respective properties
			switch (enrichement.enrichementType)
			{
				case BUTTON:
					placeableView = createButtonView(enrichement);
					break;
				case SLIDESHOW:
					placeableView = createSlideshowView(enrichement);
					break;
				case WEB:
					// EMBED sources become a WebMediaView, which is registered as pausable media;
					// every other source type becomes an HTMLView, which is not registered.
					WebProperties webProperties = (WebProperties) enrichement.specificProperties;
					if (webProperties.sourceType == WebProperties.SourceType.EMBED)
					{
						placeableView = createMediaWebView(enrichement);
					}
					else
					{
						placeableView = createWebView(enrichement);
					}
					break;
				case VIDEO:
					placeableView = createVideoView(enrichement);
					break;
				case AUDIO:
					placeableView = createAudioView(enrichement);
					break;
				case MASK:
					placeableView = createMaskView(enrichement);
					break;
				default:
					break;
			}
			
			// Specific settings at enrichement initialization for enrichement displaying in zone only mode
			if (enrichement.displayType == Enrichement.DisplayType.ZONE_ONLY)
			{
				((BaseEnrichementView) placeableView).disableDoubleTap();
			}

			// Place the view on the layout
			placeableView.getEnrichementLayoutZone().setOriginXFactor(enrichement.placementZone.originXFactor);
			placeableView.getEnrichementLayoutZone().setOriginYFactor(enrichement.placementZone.originYFactor);
			placeableView.getEnrichementLayoutZone().setWidthFactor(enrichement.placementZone.widthFactor);
			placeableView.getEnrichementLayoutZone().setHeightFactor(enrichement.placementZone.heightFactor);
			// The four zone factors are stored on the view's layout zone before it joins the
			// layout, so they are present at its first layout pass.
			enrichementsLayout.addView((View) placeableView);

			// Configure the enrichement zone with the common properties from
			// placement Zone and life cycle
			configureEnrichementLayoutProperties((BaseEnrichementView) placeableView, enrichement);
		}
	}

	/**
	 * Both state images are enrichementsPath plus the configured names; only the SWITCH type makes
	 * the button checkable, so other types act as momentary presses.
	 */
	private PlaceableView createButtonView(Enrichement enrichement)
	{
		ButtonProperties buttonProperties = (ButtonProperties) enrichement.specificProperties;
		ButtonView buttonView = new ButtonView(enrichementsLayout.getContext());
		buttonView.setTag(enrichement.id);
		ShapedImageView shapedImageView = buttonView.getShapedImageView();

		// Pass the shape drawing instruction to the shapedImageView
		shapedImageView.setDrawShapeDirection(ShapedImageView.DrawDirection.INSIDE);
		buttonView.setZoneShape(enrichement.placementZone.zoneShape);
		// The points list must be non-null; an empty list leaves the shape with its default
		// points.
		if (!enrichement.placementZone.pointsList.isEmpty())
		{
			shapedImageView.addPointFactorsList(enrichement.placementZone.pointsList);
		}
		buttonView.setDefaultStateImagePath(enrichementsPath + buttonProperties.imageOffName);
		buttonView.setClickedStateImagePath(enrichementsPath + buttonProperties.imageOnName);
		buttonView.setCheckable(buttonProperties.buttonType == ButtonProperties.ButtonType.SWITCH);
		buttonView.setOnButtonViewEventListener(enrichementsBehaviourHandler.onButtonViewEventListener);
		// View.setRotation takes degrees, so the angle is applied as degrees around the view's
		// pivot.
		buttonView.setRotation(buttonProperties.angle);

		return buttonView;
	}

	/**
	 * Slides keep the order of slideshowChildrenList; each one gets enrichementsPath prefixed to
	 * its resource.
	 */
	private PlaceableView createSlideshowView(Enrichement enrichement)
	{
		SlideshowProperties slideshowProperties = (SlideshowProperties) enrichement.specificProperties;
		SlideshowView slideshowView = new SlideshowView(enrichementsLayout.getContext());
		slideshowView.setTag(enrichement.id);
		slideshowView.setOnSlideshowViewEventListener(enrichementsBehaviourHandler.onDiapoViewEventListener);

		// Create each slide of the slideshow with its own properties and add it
		// to the slides list
		List<SlideshowView.SlideshowPageAdapter> slideshowPageAdaptersList = new ArrayList<>();
		for (SlideshowProperties.SlideshowChild currentChild : slideshowProperties.slideshowChildrenList)
		{
			SlideshowView.SlideshowPageAdapter slideshowPageAdapter = new SlideshowView.SlideshowPageAdapter();
			slideshowPageAdapter.resourcePath = enrichementsPath + currentChild.resource;
			slideshowPageAdapter.childType = currentChild.childType;
			slideshowPageAdapter.scaleType = currentChild.scaleType;
			slideshowPageAdapter.legend = currentChild.legend;
			slideshowPageAdaptersList.add(slideshowPageAdapter);
		}

		// The loop flag is handed over together with the slide list at initialisation rather than
		// set separately.
		slideshowView.initSlideshowView(slideshowPageAdaptersList, slideshowProperties.loop);
		slideshowView.setShowPageIndicator(slideshowProperties.slideMarksShown);

		// If slideshow has activated the auto slide, set it.
		if (slideshowProperties.durationBeforeAutomaticSlide > 0)
		{
			// Reached only for a positive duration; zero or a negative value leaves the slideshow
			// to manual swiping.
			slideshowView.setAutoSlideWithPeriod(slideshowProperties.durationBeforeAutomaticSlide);
		}

		return slideshowView;
	}

	private PlaceableView createVideoView(Enrichement enrichement)
	{
		VideoProperties videoProperties = (VideoProperties) enrichement.specificProperties;
		FileVideoView fileVideoView = new FileVideoView(enrichementsLayout.getContext());
		fileVideoView.setTag(enrichement.id);
		fileVideoView.setOnFileVideoViewEventListener(enrichementsBehaviourHandler.onFileVideoViewEventListener);
		if (URLUtil.isValidUrl(videoProperties.source))
		{
			fileVideoView.initMediaPlayerWithURL(videoProperties.source, videoProperties.loop, videoProperties.playerVisible);
		}
		else
		{
			fileVideoView.initMediaPlayerWithLocalPath(enrichementsPath + videoProperties.source, videoProperties.loop, videoProperties.playerVisible);
		}
		// Registered so that pauseMediaViews can pause it later. The list is emptied by
		// clearEnrichements when the views are removed.
		pausableMediasList.add(fileVideoView);

		return fileVideoView;
	}

	private PlaceableView createMediaWebView(Enrichement enrichement)
	{
		WebProperties webProperties = (WebProperties) enrichement.specificProperties;
		WebMediaView webMediaView = new WebMediaView(enrichementsLayout.getContext());
		webMediaView.setTag(enrichement.id);
		webMediaView.setOnWebMediaViewEventListener(enrichementsBehaviourHandler.onWebMediaViewEventListener);
		// The source is loaded as given, with no enrichementsPath prefix.
		webMediaView.launchUrl(webProperties.source);
		pausableMediasList.add(webMediaView);

		return webMediaView;
	}

	private PlaceableView createWebView(Enrichement enrichement)
	{
		WebProperties webProperties = (WebProperties) enrichement.specificProperties;
		HTMLView htmlView = new HTMLView(enrichementsLayout.getContext());
		htmlView.setTag(enrichement.id);

		if (webProperties.sourceType == WebProperties.SourceType.WEB)
		{
			htmlView.setUrl(webProperties.source);
		}
		else
		{
			// Fichier sur la tablette
			htmlView.setUrl("file:///" + enrichementsPath + webProperties.source);
		}
		htmlView.setOnHTMLViewEventListener(enrichementsBehaviourHandler.onHTMLViewEventListener);

		return htmlView;
	}

	private PlaceableView createAudioView(Enrichement enrichement)
	{
		AudioProperties audioProperties = (AudioProperties) enrichement.specificProperties;
		AudioView audioView = new AudioView(enrichementsLayout.getContext());
		audioView.setTag(enrichement.id);
		// In the URL branch only the source is passed, so loop and playerVisible reach the player
		// only for local files.
		if (URLUtil.isValidUrl(audioProperties.source))
		{
			audioView.initMediaPlayerWithURL(audioProperties.source);
		}
		else
		{
			audioView.initMediaPlayerWithLocalPath(enrichementsPath + audioProperties.source, audioProperties.loop, audioProperties.playerVisible);
		}
		pausableMediasList.add(audioView);

		return audioView;
	}

	/**
	 * Shapes an image view like the button does. FROM_MAG content is the page area under the zone,
	 * extracted in the background; an imageName, when present, is also set on the view.
	 */
	private PlaceableView createMaskView(Enrichement enrichement)
	{
		MaskProperties maskProperties = (MaskProperties) enrichement.specificProperties;
		MaskView maskView = new MaskView(enrichementsLayout.getContext());
		maskView.setTag(enrichement.id);
		ShapedImageView shapedImageView = maskView.getShapedImageView();

		// Pass the shape drawing instruction to the shapedImageView
		shapedImageView.setDrawShapeDirection(ShapedImageView.DrawDirection.INSIDE);
		maskView.setZoneShape(enrichement.placementZone.zoneShape);
		if (!enrichement.placementZone.pointsList.isEmpty())
		{
			shapedImageView.addPointFactorsList(enrichement.placementZone.pointsList);
		}

		if (maskProperties.maskContent == MaskProperties.MaskContent.FROM_MAG)
		{
			// executeOnExecutor with the thread pool lets this extraction run alongside other
			// extractions instead of waiting in a serial queue.
			BitmapExtractor bitmapExtractor = new BitmapExtractor(shapedImageView, enrichement.placementZone, pageNumber);
			bitmapExtractor.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		// Set the image resource path to the image view
		if (maskProperties.imageName != null)
		{
			maskView.setImagePath(enrichementsPath + maskProperties.imageName);
		}

		return maskView;

	}

	private void configureEnrichementLayoutProperties(BaseEnrichementView baseEnrichementView, Enrichement enrichementProperties)
	{
		// An inner-class adapter, so it is created through the view instance it will fill.
		BaseEnrichementView.EnrichementViewAdapter enrichementViewAdapter = baseEnrichementView.new EnrichementViewAdapter();
		enrichementViewAdapter.backgroundColor = enrichementProperties.placementZone.color;
		enrichementViewAdapter.activationDelay = enrichementProperties.enrichementLifeCycle.activationDelay;
		enrichementViewAdapter.desactivationDelay = enrichementProperties.enrichementLifeCycle.desactivationDelay;
		enrichementViewAdapter.permanent = enrichementProperties.isPermanent;
		enrichementViewAdapter.entryAnimationType = enrichementProperties.enrichementLifeCycle.onShowEnrichementAnimation;
		enrichementViewAdapter.exitAnimationType = enrichementProperties.enrichementLifeCycle.onHideEnrichementAnimation;
		enrichementViewAdapter.animationEffectList = enrichementProperties.animationEffectList;
		// Double tap is handled only for DEFAULT display; ZONE_ONLY views have also had it
		// disabled directly in placeOneEnrichement.
		enrichementViewAdapter.handlesDoubleTap = enrichementProperties.displayType == Enrichement.DisplayType.DEFAULT;

		// Fill view with the new values
		baseEnrichementView.fillViewFromAdapter(enrichementViewAdapter);

		// If layout supports custom drawing, do it
		if (baseEnrichementView.isLayoutMaskable() && enrichementProperties.placementZone.zoneShape != PlacementZone.ZoneShape.RECTANGLE)
		{
			// Rectangles fill their own bounds, so only maskable views with another shape get the
			// covering overlay.
			coverLayoutWithCustomShape(baseEnrichementView, enrichementProperties);
		}
	}

	/**
	 * Draws OUTSIDE the shape, unlike the INSIDE drawing of buttons and masks. The overlay is
	 * filled with the page bitmap of the zone, so the area around the shape shows the page and the
	 * content appears cut to the shape.
	 */
	private void coverLayoutWithCustomShape(BaseEnrichementView baseEnrichementView, Enrichement enrichementProperties)
	{
		ShapedImageView shapedImageView = new ShapedImageView(enrichementsLayout.getContext());
		baseEnrichementView.addView(shapedImageView);
		// Added last and brought to front so the overlay draws above the view's own content.
		shapedImageView.bringToFront();

		// Pass the shape drawing instruction to the shapedImageView
		shapedImageView.setDrawShapeDirection(ShapedImageView.DrawDirection.OUTSIDE);
		shapedImageView.setZoneShape(enrichementProperties.placementZone.zoneShape);
		if (!enrichementProperties.placementZone.pointsList.isEmpty())
		{
			shapedImageView.addPointFactorsList(enrichementProperties.placementZone.pointsList);
		}

		// Extract zone from bitmap
		BitmapExtractor bitmapExtractor = new BitmapExtractor(shapedImageView, enrichementProperties.placementZone, pageNumber);
		// Runs off the calling thread; the overlay shows no page image until the extraction
		// completes.
		bitmapExtractor.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void pauseMediaViews()
	{
		// Pauses in creation order; views that are not media were never added and are left
		// untouched.
		for (PausableMedia pausableMedia : pausableMediasList)
		{
			pausableMedia.pauseMedia();
		}
	}

	public void hideNonPermanentViews()
	{
		if (documentPage != null)
		{
			// The child count is read once before the loops, because only the views are
			// deactivated here, and none are removed.
			int viewChildCount = enrichementsLayout.getChildCount();
			for (Enrichement enrichement : documentPage.getEnrichementsList())
			{
				if (!enrichement.isPermanent)
				{
					// Every child is compared with each non-permanent enrichment. For example, 2
					// non-permanent enrichments and 5 children give 10 tag comparisons.
					for (int i = 0; i < viewChildCount; i++)
					{
						BaseEnrichementView currentView = (BaseEnrichementView) enrichementsLayout.getChildAt(i);
						if (TextUtils.equals(currentView.getTag().toString(), enrichement.id))
						{
							currentView.desactivate();
							// Notify that the enrichement has been stopped
							EventBus eventBus = EventBus.getDefault();
							// One ENRICHEMENT_STOPPED event per matched view, carrying the id read
							// back from its tag.
							eventBus.post(new EnrichementEvent(EnrichementEvent.EnrichementEventType.ENRICHEMENT_STOPPED, currentView.getTag().toString()));
						}
					}
				}
			}
		}
	}

	/**
	 * The views are removed and pausableMediasList is emptied; the page state is kept.
	 */
	public void clearEnrichements()
	{
		// After this, the media list and the layout agree again; page fields stay set until the
		// next placement.
		enrichementsLayout.removeAllViews();
		pausableMediasList.clear();
	}
}
