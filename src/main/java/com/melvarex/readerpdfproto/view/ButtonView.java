package com.melvarex.readerpdfproto.view;

import android.content.Context;
import android.graphics.Color;
import android.widget.Checkable;

import com.melvarex.readerpdfproto.model.PlacementZone;
import com.melvarex.readerpdfproto.muPDF.AsyncTask;
import com.melvarex.readerpdfproto.utils.BitmapWorkerTask;
import com.melvarex.readerpdfproto.view.widget.ShapedImageView;

/**
 * La classe {@link ButtonView} permet de créer un layout de style bouton
 * avec une image par état et une forme de zone de placement ({@link PlacementZone}).
 * 
 */

public class ButtonView extends BaseEnrichementView implements Checkable{

	/**
	 *  Variables de mise en forme d'un layout type bouton
	 *  @see #setDefaultStateImagePath(String)
	 *  @see #setZoneShape(PlacementZone.ZoneShape)
	 *  @see #setClickedStateImagePath(String)
	 *  @see #setCheckable(boolean)
	 *  @see #setChecked(boolean)
	 */
	private String defaultStateImagePath,clickedStateImagePath;
	private ShapedImageView shapedImageView;
	private PlacementZone.ZoneShape zoneShape;
	private boolean checked,isCheckable;
	
	/**
	 *  Ecoute d'évènement de clcik de la View
	 */
	private OnButtonViewEventListener onButtonViewEventListener;

    /**
     * Constructeur de la classe, Ajoute une nouvelle instance de {@link ShapedImageView} à la liste des vues enfants de cette vue.
     * <p>
     * <code>shapedImageView = new ShapedImageView(getContext());</code>
     * @param context
     */
	public ButtonView(Context context) {
		super(context);
		// Built here, after super() has already run initView(), so the field is not overwritten by
		// an initializer.
		shapedImageView = new ShapedImageView(getContext());
		addView(shapedImageView);
	}

	public void setOnButtonViewEventListener(OnButtonViewEventListener onButtonViewEventListener) {
		this.onButtonViewEventListener=onButtonViewEventListener;
	}

    /**
     * Si le bouton est cochable, inverse son état, sinon signale le clic au listener
     * <p>
     * <code>
     *  if(isCheckable) 
     *  <p>   setChecked(!checked);
     *  else
     *  <p>  onButtonViewEventListener.onButtonClicked(getTag().toString());
     * </code>
     */  
    @Override
    void onSingleTapOccured() {
        if(isCheckable) {
            // Checkable buttons report through onButtonChecked only, never through
            // onButtonClicked.
            setChecked(!checked);
        }
        else if(onButtonViewEventListener!=null) {
            // getTag() must be non-null here, or toString() throws.
            onButtonViewEventListener.onButtonClicked(getTag().toString());
        }
    }
    
    public ShapedImageView getShapedImageView() {
        return shapedImageView;
    }

    /**
     *  Contôle la gestion des états normal et celle du contôle cliqué 
     */
    public void setDefaultStateImagePath(String defaultStateImagePath) {
        this.defaultStateImagePath = defaultStateImagePath;

        BitmapWorkerTask bitmapWorkerTask = new BitmapWorkerTask(shapedImageView);
        // The image is decoded on the thread pool and applied to shapedImageView when the task
        // finishes.
        bitmapWorkerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this.defaultStateImagePath);
    }

    /**
     *  Contôle la forme de la <code>shapedImageView</code>
     *  @see PlacementZone.ZoneShape
     */
    public void setZoneShape(PlacementZone.ZoneShape zoneShape) {
        this.zoneShape=zoneShape;
		shapedImageView.setZoneShape(zoneShape);	
    }

    /**
     * Contrôle la gestion de cliqué
     */
	public void setClickedStateImagePath(String clickedStateImagePath) {
		this.clickedStateImagePath=clickedStateImagePath;
	}

	/* (non-Javadoc)
	 * @see com.melvarex.readerpdfproto.view.BaseEnrichementView#activate()
	 */
	@Override
	public void activate() {
		super.activate();
		// A null zoneShape also takes this branch, since only RECTANGLE is excluded.
		if (zoneShape!=PlacementZone.ZoneShape.RECTANGLE) {
			shapedImageView.drawShapeWithBackgroundColor(enrichementViewAdapter.backgroundColor);
			// The shape draws the background colour itself; the view's own rectangle is made
			// transparent so only the shape shows.
			setBackgroundColor(Color.TRANSPARENT);
		}
	}
	
    /**
     * Définit si un clic inverse l'état coché du bouton au lieu de signaler un clic simple
     */
	public void setCheckable(boolean isCheckable) {
	    this.isCheckable=isCheckable;
	}
	
	@Override
	public boolean isChecked() {
		return checked;
	}

 
    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        // A new task is started on each change, so rapid toggles may load images in parallel.
        BitmapWorkerTask bitmapWorkerTask = new BitmapWorkerTask(shapedImageView);
        if (this.checked) {
            bitmapWorkerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this.clickedStateImagePath);
        } else {
            bitmapWorkerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this.defaultStateImagePath);
        }
        if(onButtonViewEventListener!=null) {
            // The listener receives the new state, after the image load has been started.
            onButtonViewEventListener.onButtonChecked(getTag().toString(),this.checked);
        }
    }

	/**
	 * Reports a click regardless of checkable state; does nothing without a listener.
	 */
	public void activateAsSlave()
	{if( onButtonViewEventListener!=null)
		onButtonViewEventListener.onButtonClicked(getTag().toString());
	}
	
	@Override
	public void toggle() {

	}
	
	/* (non-Javadoc)
	 * @see com.melvarex.readerpdfproto.view.BaseEnrichementView#isLayoutMaskable()
	 */
	@Override
	public boolean isLayoutMaskable() {
		return false;
	}
	
	public interface OnButtonViewEventListener {
		public void onButtonClicked(String name);
		public void onButtonChecked(String name,boolean checked);
	}
}
