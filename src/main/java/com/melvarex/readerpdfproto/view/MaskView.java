package com.melvarex.readerpdfproto.view;

import android.content.Context;
import android.graphics.Color;

import com.melvarex.readerpdfproto.model.PlacementZone;
import com.melvarex.readerpdfproto.muPDF.AsyncTask;
import com.melvarex.readerpdfproto.utils.BitmapWorkerTask;
import com.melvarex.readerpdfproto.view.widget.ShapedImageView;

/**
 * La classe {@link MaskView} affiche un masque image dans une zone de forme donnée.
 * <p/>
 * Si la forme n'est pas rectangulaire, la couleur de fond est dessinée par la {@link ShapedImageView}
 * et le fond de la vue devient transparent.
 */
public class MaskView extends BaseEnrichementView {

    private ShapedImageView shapedImageView;
	private PlacementZone.ZoneShape zoneShape;
	
	public MaskView(Context context) {
		super(context);
	}
    
    @Override
	void initView() {
		super.initView();
		
        // Le masque ne réagit pas aux taps
        setEnabled(false);

        shapedImageView = new ShapedImageView(getContext());
        addView(shapedImageView);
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
			// The shape draws the colour, so the rectangular background is cleared.
			setBackgroundColor(Color.TRANSPARENT);
		}
	}
	
	public ShapedImageView getShapedImageView() {
        return shapedImageView;
    }

    /* (non-Javadoc)
	 * @see com.melvarex.readerpdfproto.view.BaseEnrichementView#isLayoutMaskable()
	 */
	@Override
	public boolean isLayoutMaskable() {
		return false;
	}

    public void setImagePath(String imagePath) {
        BitmapWorkerTask bitmapWorkerTask = new BitmapWorkerTask(shapedImageView);
        bitmapWorkerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imagePath);
	}

    public void setZoneShape(PlacementZone.ZoneShape zoneShape) {
		this.zoneShape=zoneShape;
		shapedImageView.setZoneShape(zoneShape);
	}
}
