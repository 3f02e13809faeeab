package com.melvarex.readerpdfproto.view.fullscreen;

import android.os.Bundle;

import com.melvarex.readerpdfproto.model.Enrichement;
import com.melvarex.readerpdfproto.model.ReaderConst;
import com.melvarex.readerpdfproto.model.SpecificProperties;
import com.melvarex.readerpdfproto.view.BaseEnrichementView;
import com.melvarex.readerpdfproto.view.SlideshowView;

import java.util.ArrayList;
import java.util.List;

/**
 * Affiche en plein écran le diaporama d'une enrichement. Chaque diapositive arrive sous la forme
 * "chemin#ScaleType ou null#légende" ({@link ReaderConst#DIAPO_SLIDE_LIST_KEY}) ; la position de départ
 * est l'index du diaporama tel que {@link SlideshowView} le compte (avec les copies de bout en mode boucle).
 */
public class FullScreenDiapoActivity extends FullScreenActivity {

	private SlideshowView slideshowView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		List<SlideshowView.SlideshowPageAdapter> slideshowPageAdaptersList = new ArrayList<>();
		for (String slide : getIntent().getStringArrayListExtra(ReaderConst.DIAPO_SLIDE_LIST_KEY)) {
			// The legend is last, so any '#' it holds stays in it.
			String[] slideFields = slide.split("#", 3);
			SlideshowView.SlideshowPageAdapter slideshowPageAdapter = new SlideshowView.SlideshowPageAdapter();
			slideshowPageAdapter.resourcePath = slideFields[0];
			slideshowPageAdapter.scaleType = "null".equals(slideFields[1]) ? null : SpecificProperties.ScaleType.valueOf(slideFields[1]);
			slideshowPageAdapter.legend = slideFields[2];
			slideshowPageAdaptersList.add(slideshowPageAdapter);
		}
		int backgroundColor = getIntent().getIntExtra(ReaderConst.BACKGROUND_COLOR_KEY, 0);

		slideshowView = new SlideshowView(this);
		slideshowView.initSlideshowView(slideshowPageAdaptersList, getIntent().getBooleanExtra(ReaderConst.DIAPO_IS_REPEATED_KEY, false));
		slideshowView.setShowPageIndicator(getIntent().getBooleanExtra(ReaderConst.DIAPO_SHOW_MARKS_KEY, false));
		slideshowView.setAutoSlideWithPeriod(getIntent().getIntExtra(ReaderConst.DIAPO_AUTO_SLIDE_KEY, -1));
		slideshowView.setupForFullscreen();
		slideshowView.setCurrentItem(getIntent().getIntExtra(ReaderConst.DIAPO_POSITION_KEY, 0));

		// Shown at once and for good: permanent, so a resize (rotation) does not hide it.
		BaseEnrichementView.EnrichementViewAdapter enrichementViewAdapter = slideshowView.new EnrichementViewAdapter();
		enrichementViewAdapter.permanent = true;
		enrichementViewAdapter.backgroundColor = backgroundColor;
		enrichementViewAdapter.activationDelay = 0;
		enrichementViewAdapter.desactivationDelay = Enrichement.DEFAULT_TIME_INTERVAL;
		enrichementViewAdapter.animationEffectList = new ArrayList<>();
		slideshowView.fillViewFromAdapter(enrichementViewAdapter);

		setFullScreenContentView(slideshowView, backgroundColor);
	}

	@Override
	protected void onDestroy() {
		// The autoslide reposts itself until stopped.
		slideshowView.stopAutomaticAnimation();
		super.onDestroy();
	}
}
