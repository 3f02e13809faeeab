package com.melvarex.readerpdfproto.view;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.melvarex.readerpdfproto.controller.ReaderViewController;
import com.melvarex.readerpdfproto.model.Enrichement;
import com.melvarex.readerpdfproto.model.EnrichementLifeCycle;
import com.melvarex.readerpdfproto.utils.AnimationHelper;
import com.melvarex.readerpdfproto.view.widget.CenteredChildLayout;
import com.melvarex.readerpdfproto.view.widget.ShapedImageView;

import java.util.List;

/**
 * La classe {@link BaseEnrichementView} hérite de {@link CenteredChildLayout} permettant de centrer le contenu d'un layout
 * Permet de gérer la taille du layout passé en paramètre, son visibilité, son état d'activation, le déclenchement des animations
 * d'entrées et de sorties, de définir l'emplacement de la vue parmi les éléments superposés (View#bringToFront()) etc.
 *
 * @see CenteredChildLayout
 */
public abstract class BaseEnrichementView extends CenteredChildLayout implements PlaceableView {
    /**
     * Set by fillViewFromAdapter(); activate() and desactivate() dereference it, so it must be
     * filled before either runs.
     */
    protected EnrichementViewAdapter enrichementViewAdapter;
	private Handler activationHandler;
    private Handler desactivationHandler;

	private EnrichementViewZone enrichementLayoutZone = new EnrichementViewZone();
    protected boolean isDoubleTapDisabled;
	
	public BaseEnrichementView(Context context) {
		super(context);
        // The listener is added before initView() so subclasses that build children there are
        // already covered.
        addOnLayoutChangeListener(onLayoutChangeListener);

        // initView() is called from this constructor, so subclass overrides run before the
        // subclass's own field initializers.
        initView();
        activationHandler = new Handler();
        desactivationHandler = new Handler();
        isDoubleTapDisabled = false;
	}
	
	/**
	 * Transmet l'évènement aux vues enfants, signale l'appui initial et retourne toujours faux
     * @see android.view.View#dispatchTouchEvent(MotionEvent)
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		super.dispatchTouchEvent(ev);
        if(ev.getAction()==MotionEvent.ACTION_DOWN) {
            onDownOccured();
        }
        // Returning false lets the touch continue to views below, so taps can still reach the page
        // and the overlaid enrichments.
        return false;
	}

    /**
     * Cache la vue tant qu'elle n'est pas activée
     * @see #setVisibility(int)
     * @see android.view.View#GONE
     */
	void initView() {
        setVisibility(GONE);
    }

    /**
     * Rend la vue visible et lance ses animations d'entrée et ses effets
     * @see android.view.View#setVisibility(int)
     * @see android.view.View#VISIBLE
     */
	public void activate() {
		setVisibility(View.VISIBLE);
		if (enrichementViewAdapter.entryAnimationType != null) {
			// With an entry animation the helper takes over the appearance from the parent view.
			AnimationHelper.executeEntryAnimation((View) getParent(), this, enrichementViewAdapter.entryAnimationType);
		}
		if(!enrichementViewAdapter.animationEffectList.isEmpty()) {
			for(Enrichement.AnimationEffect animationEffect : enrichementViewAdapter.animationEffectList) {
				AnimationHelper.startAnimationForViewWithEffect(this,animationEffect);
			}
		}
	}

	/**
	 * @return <code>getVisibility() == View.VISIBLE;</code> si la vue est visible est vrai, false sinon
	 * @see android.view.View#getVisibility()
	 * @see android.view.View#VISIBLE
	 */
	public boolean isViewActivated(){
		return getVisibility() == View.VISIBLE;
	}

    /**
     * Desactive la vue en lançant une animation de fermete si elle est définie
     */
	public void desactivate() {
		if(enrichementViewAdapter.exitAnimationType!=null){
			// With an exit animation the helper is responsible for hiding the view; otherwise it
			// is hidden at once.
			AnimationHelper.executeExitAnimation((View) getParent(), this, enrichementViewAdapter.exitAnimationType);
		} else {
			setVisibility(View.GONE);
		}
	}
	
	/**
	 * Getter permettant de savoir si la vue peut être masquée lorsqu'elle appartient à l'une des vues masquables
	 */
	public boolean isLayoutMaskable() {
		return true;
	}
	
	public void disableDoubleTap() {
		isDoubleTapDisabled = true;
	}
	
	/**
	 * Evènement déclenché au premier clique
	 * Les enrichements non permanents de la page courante sont cachés, sauf cette vue dont le tag est vidé temporairement
	 * @return toujours faux
	 */
	
	boolean onDownOccured() {
        if(getTag() != null) {
            String tmpTag = getTag().toString();
            // Clearing the tag keeps this view out of the hide pass, which appears to identify
            // views by tag; the tag is restored right after.
            setTag("");
            ReaderViewController.getReaderViewControllerInstance().hideNonPermanentEnrichementsInCurrentPage();
            setTag(tmpTag);
        }
        return false;
	}
	
	void onSingleTapOccured() {
		
	}
	
	boolean onDoubleTapOccured() {
		// Returns true unless disableDoubleTap() was called; subclasses use it to decide whether
		// to react.
		return !isDoubleTapDisabled;
	}
    
    @Override
    public EnrichementViewZone getEnrichementLayoutZone() {
        return enrichementLayoutZone;
    }

	public void fillViewFromAdapter(EnrichementViewAdapter enrichementViewAdapter) {
		this.enrichementViewAdapter = enrichementViewAdapter;
		setBackgroundColor(enrichementViewAdapter.backgroundColor);

		// A negative delay disables delayed activation; 0 activates on the next handler turn.
		// Example: 2 gives 2000 ms.
		if(this.enrichementViewAdapter.activationDelay >= 0) {
			setVisibility(View.GONE);
			activationHandler.postDelayed(activationRunnable, this.enrichementViewAdapter.activationDelay*1000);
		}
		if(this.enrichementViewAdapter.desactivationDelay >= 0) {
			// The deactivation delay counts from activation. Example: activation 2 and
			// deactivation 3 post at 5000 ms.
			desactivationHandler.postDelayed(desactivationRunnable, (this.enrichementViewAdapter.activationDelay+this.enrichementViewAdapter.desactivationDelay)*1000);
		}
	}
	
	/**
	 * Fonction callBack appelé à la fin de la phase du positionnement du layout afin de forcer le placement de la ShapedImage au premier plan
	 * @see android.view.ViewGroup#onLayout(boolean, int, int, int, int)
	 * @see #getChildCount()
	 * @see #getChildAt(int)
	 * @see android.view.View#bringToFront()
	 * @see com.melvarex.readerpdfproto.view.widget.ShapedImageView
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		int childrenCount = getChildCount();
		for (int i = 0; i < childrenCount; i++) {
			View view = getChildAt(i);
			if(view instanceof ShapedImageView) {
				// Only the first ShapedImageView is raised, so it is drawn above the other
				// children.
				view.bringToFront();
				break;
			}
		}
	}

    /**
     * Appelé lors de la destruction du layout
     * @see  android.view.View#onDetachedFromWindow()
     */
    @Override
    protected void onDetachedFromWindow() {
        // Pending delayed runnables are removed before detaching so activate() or desactivate()
        // cannot run on a detached view.
        releaseResources();
        super.onDetachedFromWindow();
    }

    /**
     * Ce qui suit permet de liberer les resources associées
     *  @see android.os.Handler#removeCallbacks(Runnable)
     */
    void releaseResources(){
        activationHandler.removeCallbacks(activationRunnable);
        desactivationHandler.removeCallbacks(desactivationRunnable);
    }

    /**
     * Exécute l'activation de la vue à l'interieur d'un handler
     *  @see #activate()
     */
    private Runnable activationRunnable = new Runnable() {

        @Override
        public void run() {
            activate();
        }
    };

    /**
     * Permet de désactiver le layout en question
     * @see #desactivate()
     */
	private Runnable desactivationRunnable = new Runnable() {
		
		@Override
		public void run() {
            desactivate();
		}
	};


    /**
     * Écoute des changements de taille
     * Cache le layout en fonction du changement de la largeur du layout en question
     * @see android.view.View.OnLayoutChangeListener
     */
	private OnLayoutChangeListener onLayoutChangeListener = new OnLayoutChangeListener() {
		
		@Override
		public void onLayoutChange(View v, int left, int top, int right,
				int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
			if(enrichementViewAdapter != null && !enrichementViewAdapter.permanent){
				// Only a change of width hides a non-permanent view; height-only changes leave it
				// visible.
				if ((right - left)!=(oldRight - oldLeft)) {
					setVisibility(View.GONE);
				}
			}
		}
	};
	
	/**
	 * Non-static inner class, so an instance needs an enclosing BaseEnrichementView.
	 */
	public class EnrichementViewAdapter {
		public boolean permanent;
		public boolean handlesDoubleTap;
		public int backgroundColor;
		public int activationDelay;
		public int desactivationDelay;
	
		public EnrichementLifeCycle.EntryAnimationType entryAnimationType;
		public EnrichementLifeCycle.ExitAnimationType exitAnimationType;
		public List<Enrichement.AnimationEffect> animationEffectList;
	}

}
