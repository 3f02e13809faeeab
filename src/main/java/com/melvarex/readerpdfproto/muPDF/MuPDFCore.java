/*
 * Wraps the native MuPDF library. Loading the class loads the native code, and the constructor
 * opens a file into a native handle, caching its format and encryption state. Most page calls act
 * on a native "current page" chosen by gotoPage, which also refreshes pageWidth and pageHeight.
 * For that reason the size and draw methods move to a page and then read or draw in one
 * synchronized call. With displayPages set to 2, a display index stands for a spread: display 0
 * shows page 0 alone, and display n shows pages 2n-1 and 2n. drawPage and updatePage render each
 * half into its own bitmap and composite the halves, swapping sides when readingInverted is set.
 */
package com.melvarex.readerpdfproto.muPDF;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import java.io.File;

public class MuPDFCore
{
    /**
     * Becomes true only when the native gprf check passes and the "gs" library then loads without
     * UnsatisfiedLinkError.
     */
    private static boolean gs_so_available = false;

	/* load our native library */
	static {
		System.loadLibrary("mupdf_java");
		// gprfSupportedInternal is native, so it can only be called after mupdf_java has loaded.
		if (gprfSupportedInternal()) {
			try {
				System.loadLibrary("gs");
				gs_so_available = true;
			} 
			catch (UnsatisfiedLinkError e) {
				gs_so_available = false;
			}
		}
	}

	/**
	 * -1 means not yet counted. countPages fills it lazily, and gotoPage and the spread logic read
	 * it.
	 */
	private int numPages = -1;
	/**
	 * Size of the current native page as read by the last gotoPage. These act as shared scratch
	 * state, which is why callers hold the lock from gotoPage to the read.
	 */
	private float pageWidth;
	private float pageHeight;
	/**
	 * Native document handle returned by openFile. 0 means the open failed, and onDestroy also
	 * sets it to 0.
	 */
	private long globals;
	private byte fileBuffer[];
	private String file_format;
	private boolean isUnencryptedPDF;
	private final boolean wasOpenedFromBuffer;

	/* The native functions */
	private native long openFile(String filename);
	private native long openBuffer(String magic);
	private native String fileFormatInternal();
	private native boolean isUnencryptedPDFInternal();
	private native int countPagesInternal();
	private native void gotoPageInternal(int localActionPageNum);
	private native float getPageWidth();
	private native float getPageHeight();
	public native boolean javascriptSupported();
	private native void drawPage(Bitmap bitmap,
			int pageW, int pageH,
			int patchX, int patchY,
			int patchW, int patchH, long cookiePtr);
	private native void updatePageInternal(Bitmap bitmap,
                                          int page,
                                          int pageW, int pageH,
                                          int patchX, int patchY,
                                          int patchW, int patchH, long cookiePtr);
	private native long createCookie();
	private native void destroyCookie(long cookie);
	private native void abortCookie(long cookie);
	private native void destroying();
	private native boolean needsPasswordInternal();
	private native boolean authenticatePasswordInternal(String password);
	private native LinkInfo [] getPageLinksInternal(int page);
	private native int getNumSepsOnPageInternal(int page);
	private native int controlSepOnPageInternal(int page, int sep, boolean disabled);
	private native Separation getSepInternal(int page, int sep);
	private native boolean hasChangesInternal();
	private native void saveInternal();
	private native String startProofInternal(int resolution);
	private native void endProofInternal(String filename);
	private native void startAlertsInternal();
	private native void stopAlertsInternal();
	private static native boolean gprfSupportedInternal();
	/**
	 * Owns one native cookie pointer used to abort or track a render. A 0 pointer from
	 * createCookie is reported as OutOfMemoryError. It is an inner class so it can reach the outer
	 * instance's native methods.
	 */
	public class Cookie {
		private final long cookiePtr;

        public Cookie() {
			cookiePtr = createCookie();
			if (cookiePtr == 0)
				throw new OutOfMemoryError();
		}

        public void abort() {
			abortCookie(cookiePtr);
		}

        public void destroy() {
			destroyCookie(cookiePtr);
		}
	}

    private String mFileName;
	private Cookie cookie;
	/**
	 * In two-page mode, swaps which document page of a spread is drawn on the left and which on
	 * the right.
	 */
	private boolean readingInverted = false;

	/**
	 * Both the "gs" library load at class init and the native capability check must succeed.
	 */
	public static boolean gprfSupported() {
		if (!gs_so_available)
			return false;
		return gprfSupportedInternal();
	}

	/**
	 * Throws if the native open returns 0. Otherwise it creates the shared cookie that the
	 * synchronized draw methods pass to native code.
	 */
	public MuPDFCore(String filename) throws Exception {
   	 	mFileName = filename;
	    globals = openFile(filename);
	    if (globals == 0) {
            throw new Exception(String.format("Cannot open file: %s", filename));
	    }
	    cookie = new Cookie();
        file_format = fileFormatInternal();
	    isUnencryptedPDF = isUnencryptedPDFInternal();
        wasOpenedFromBuffer = false;
	}

	public String getFileName() {
		return mFileName;
	}

    public String getFileDirectory() {
        File file=new File(getFileName());
        return file.getParent();
    }

    public void setReadingInverted(boolean readingInverted) {
        this.readingInverted = readingInverted;
    }

    /**
     * In single-page mode this returns the page count. In two-page mode it returns the number of
     * spreads, and both branches reduce to numPages/2+1 in integer division. For example, 10 pages
     * give 6 displays (0, 1-2, 3-4, 5-6, 7-8, 9), and 9 pages give 5.
     */
    public int countPages() {
		if (numPages < 0)
			numPages = countPagesSynchronized();
        int toReturn;
        if (displayPages==1){
            toReturn=numPages;
        }else{
            if(numPages%2==0){
                toReturn=numPages/2+1;
            }else{
                int pages=numPages/2;
                toReturn=pages+1;
            }

        }
		return toReturn;
	}


	public String fileFormat() {
		return file_format;
	}

    public boolean isUnencryptedPDF() {
        return isUnencryptedPDF;
    }

    public boolean wasOpenedFromBuffer() {
        return wasOpenedFromBuffer;
    }

	public synchronized int countPagesSynchronized() {
		return countPagesInternal();
	}

	private Config getBitmapConfig() {
		return Config.ARGB_8888;
	}

	/* Shim function */
	private void gotoPage(int localActionPageNum) {
		// The clamp uses the cached numPages, so it expects countPages to have run first. With it,
		// an index of -1 from the spread math becomes page 0.
		if (localActionPageNum > numPages-1)
			localActionPageNum = numPages-1;
		else if (localActionPageNum < 0)
			localActionPageNum = 0;
		gotoPageInternal(localActionPageNum);
        // Re-read on every jump, since sizes can differ per page.
        pageWidth = getPageWidth();
        pageHeight = getPageHeight();

	}

    /**
     * Either 1 or 2 pages per display; setDisplayPages rejects anything else.
     */
    private int displayPages=1;
    /**
     * Holds the last spread or page size built by getPageSize; setDisplayPages clears it.
     */
    private PointF pageSize;
	public synchronized PointF getPageSize(int pageIndex) {
        if(displayPages==1){
            gotoPage(pageIndex );
            pageSize = new PointF(pageWidth, pageHeight);
        }else{

            // Display n maps to pages 2n-1 and 2n. For example, display 2 covers pages 3 and 4,
            // and display 0 gives -1 and 0.
            int leftPageIndex=pageIndex*2-1;
            int rightPageIndex=leftPageIndex+1;

            gotoPage(leftPageIndex );
            float leftPageWidth=pageWidth;
            float leftPageHeight=pageHeight;
            float rightPageWidth=0;
            float rightPageHeight=0;
            // Display 0, or a final display whose left page is the last page of an even-length
            // document, holds one page. Its size is that page's width doubled at its own height.
            // For example, with 10 pages, display 5 has a left page of 9, so it returns twice page
            // 9's width.
            if(rightPageIndex==0 || ((numPages%2)==0 && (leftPageIndex)==numPages-1)){
                return new PointF(leftPageWidth*2, leftPageHeight);
            }else{
                gotoPage(rightPageIndex );
                rightPageWidth=pageWidth;
                rightPageHeight=pageHeight;
            }
            float displayWidth=leftPageWidth+rightPageWidth;
            // A spread is as tall as its taller page.
            float displayHeight=Math.max(leftPageHeight,rightPageHeight);

            pageSize = new PointF(displayWidth, displayHeight);

        }
		return pageSize;
	}

    /**
     * Renders one patch into a new bitmap through the synchronized shim, which moves to the page
     * first. A fresh Cookie is made for each call.
     */
    public Bitmap extractZonePage(int pageIndex,int pageW,int pageH,int patchX,int patchY,int patchW,int patchH){

        Bitmap bp = Bitmap.createBitmap(patchW, patchH, Config.ARGB_8888);

        drawPage(bp, pageIndex, pageW, pageH, patchX, patchY, patchW, patchH, new Cookie());
        return  bp;
    }

    /**
     * Height follows the page's aspect ratio. In two-page mode the spread width is halved to get
     * one page's ratio. For example, a 600×800 page at width 150 gives a ratio of 0.75 and a
     * height of 200.
     */
    public Bitmap thumbOfPageAtPosition(int pageIndex, int width){
        int thumbWidth=width;
        PointF pageSize=getPageSize(pageIndex);
        if(displayPages==2){
            pageSize.x=pageSize.x/2;
        }
        float pageSideRatio=pageSize.x/pageSize.y;
        int thumbHeight=(int)(thumbWidth/pageSideRatio);
        Bitmap bp = Bitmap.createBitmap(thumbWidth, thumbHeight, Config.ARGB_8888);
        drawPage(bp, pageIndex, thumbWidth, thumbHeight, 0, 0,thumbWidth, thumbHeight, new Cookie());
        return bp;
    }

	public synchronized PointF getSinglePageSize(int pageIndex) {
		gotoPage(pageIndex);
		return new PointF(pageWidth, pageHeight);
	}

	public void stopAlerts() {
		stopAlertsInternal();
	}

	public void startAlerts() {
		startAlertsInternal();
	}

	/**
	 * Releases native document state and zeroes the handle under the lock, so no synchronized draw
	 * runs at the same time.
	 */
	public synchronized void onDestroy() {
		destroying();
		globals = 0;
	}

	public synchronized void drawPageSynchronized(int page,
							Bitmap bitmap,
							int pageW, int pageH,
							int patchX, int patchY,
							int patchW, int patchH) {

		gotoPage(page);
        // Uses the shared cookie, which is different from extractZonePage's fresh one.
        drawPage(bitmap, pageW, pageH, patchX, patchY, patchW, patchH, cookie.cookiePtr);
	}

	public synchronized void drawSinglePage(int page,Bitmap bitmap,int pageW, int pageH){
        drawPageSynchronized(page, bitmap, pageW, pageH, 0,0,pageW,pageH);
	}

	/**
	 * Returns a patchW×patchH bitmap holding the requested region of a display. In two-page mode,
	 * pageW is split into a left half and a right half. leftRealWidth counts the patch columns
	 * that fall in the left half, and the rest go to the right. For example, with pageW 1000,
	 * patchX 300 and patchW 400, each half is 500 wide and each side gets 200 columns. With patchX
	 * 600 instead, the left count is clamped from -100 to 0, and the right half is drawn from x
	 * 100.
	 */
	public synchronized Bitmap drawPage(int index,
                                        int pageW, int pageH,
                                        int patchX, int patchY,
                                        int patchW, int patchH) {
        Canvas canvas=null;
        Bitmap bm=null;
        try{
            bm = Bitmap.createBitmap(patchW, patchH, Config.ARGB_8888);
            canvas = new Canvas(bm);
            canvas.drawColor(Color.TRANSPARENT);
            if(displayPages == 1){
                gotoPage(index);
                drawPage(bm, pageW, pageH, patchX, patchY, patchW, patchH, cookie.cookiePtr);

            }else{
                int pageIndex;
                if(index==0){
                    pageIndex=0;
                }else{
                    pageIndex=index*2-1;
                }
                int leftPageWidth;
                int rightPageWidth;
                int leftRealWidth;
                int rightRealWidth;

                leftPageWidth=pageW/2;
                rightPageWidth=pageW-leftPageWidth;
                leftRealWidth=Math.min(leftPageWidth, leftPageWidth-patchX);
                if(leftRealWidth<0){
                    leftRealWidth=0;
                }
                rightRealWidth=patchW-leftRealWidth;

                // Without inversion, page 0 sits alone on the right; with inversion, the last page
                // does. The other side stays white.
                if(!readingInverted && pageIndex==0 || readingInverted && pageIndex==numPages-1){
                    //patch is right page only
                    canvas.drawColor(Color.WHITE);
                    if(rightRealWidth>0){
                        Bitmap rightPatchBitmap = Bitmap.createBitmap(rightRealWidth, patchH, getBitmapConfig());
                        gotoPage(pageIndex);
                        // The half's height is derived from the page's own aspect ratio at half
                        // the display width, not from pageH. For example, a 600×800 page at width
                        // 500 gives a height of 666.
                        float pageSideRatio=pageHeight/pageWidth;
                        int pageH2 = (int) (rightPageWidth * pageSideRatio);
                        // When the patch starts inside the right half, the offset into that page
                        // is patchX minus the left half's width; otherwise the right page is drawn
                        // from its x of 0.
                        drawPage(rightPatchBitmap, rightPageWidth, pageH2, 0==leftRealWidth?patchX-leftPageWidth:0, patchY, rightRealWidth, patchH, cookie.cookiePtr);
                        Paint paint=new Paint(Paint.FILTER_BITMAP_FLAG);
                        canvas.drawBitmap(rightPatchBitmap, leftRealWidth, 0, paint);
                        recycleBitmap(rightPatchBitmap);
                    }
                }else if(!readingInverted && pageIndex==numPages-1 || readingInverted && pageIndex==0){
                    //patch is left page only
                    canvas.drawColor(Color.WHITE);
                    if(leftRealWidth>0){
                        Bitmap leftPatchBitmap = Bitmap.createBitmap(leftRealWidth, patchH, getBitmapConfig());

                        gotoPage(pageIndex);
                        float pageSideRatio=pageHeight/pageWidth;
                        int pageH2=(int) (leftPageWidth*pageSideRatio);

                        drawPage(leftPatchBitmap, leftPageWidth, pageH2, patchX, patchY, leftRealWidth, patchH, cookie.cookiePtr);
                        Paint paint=new Paint(Paint.FILTER_BITMAP_FLAG);
                        canvas.drawBitmap(leftPatchBitmap, 0, 0,paint);
                        recycleBitmap(leftPatchBitmap);
                    }
                }else{
                    Paint paint=new Paint(Paint.FILTER_BITMAP_FLAG);
                    if(leftRealWidth>0){
                        Bitmap leftPatchBitmap = Bitmap.createBitmap(leftRealWidth, patchH, getBitmapConfig());
                        // With inversion, the later page of the pair goes on the left.
                        if(readingInverted){
                            gotoPage(pageIndex+1);
                        }else{
                            gotoPage(pageIndex);
                        }
                        float pageSideRatio=pageHeight/pageWidth;
                        int pageH2=(int) (leftPageWidth*pageSideRatio);

                        drawPage(leftPatchBitmap, leftPageWidth, pageH2, patchX, patchY, leftRealWidth, patchH, cookie.cookiePtr);
                        canvas.drawBitmap(leftPatchBitmap, 0, 0, paint);
                        recycleBitmap(leftPatchBitmap);
                    }
                    if(rightRealWidth>0){
                        Bitmap rightPatchBitmap = Bitmap.createBitmap(rightRealWidth, patchH, getBitmapConfig());
                        if(readingInverted){
                            gotoPage(pageIndex);
                        }else{
                            gotoPage(pageIndex+1);
                        }
                        float pageSideRatio=pageHeight/pageWidth;
                        int pageH2=(int) (rightPageWidth*pageSideRatio);
                        drawPage(rightPatchBitmap, rightPageWidth, pageH2, 0==leftRealWidth?patchX-leftPageWidth:0, patchY, rightRealWidth, patchH, cookie.cookiePtr);
                        canvas.drawBitmap(rightPatchBitmap, leftRealWidth,0,paint );
                        recycleBitmap(rightPatchBitmap);
                    }
                }

            }
        }catch (OutOfMemoryError e){
            if(canvas!=null){
                canvas.drawColor(Color.TRANSPARENT);
            }
        }

		return bm;
	}

	/**
	 * Returns null when the holder has no usable bitmap. Otherwise it copies that bitmap and lets
	 * the native side redraw changed areas into the copy, leaving the holder's bitmap untouched.
	 * In two-page mode, each half is cut from the copy at its offset, updated, and drawn back at
	 * the same offset.
	 */
	public synchronized Bitmap updatePage(BitmapHolder h, int page,
						  int pageW, int pageH,
						  int patchX, int patchY,
						  int patchW, int patchH) {

        Bitmap old_bm = h.getBm();

        if(old_bm == null || old_bm.isRecycled()){
            return null;
        }

		Bitmap bm = old_bm.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas=null;
        try{
            canvas = new Canvas(bm);

            canvas.drawColor(Color.TRANSPARENT);
            if(displayPages == 1){
                updatePageInternal(bm, page, pageW, pageH, patchX, patchY, patchW, patchH, cookie.cookiePtr);
            }else{
                int pageIndex;
                if(page==0){
                    pageIndex=0;
                }else{
                    pageIndex=page*2-1;
                }
                int leftPageWidth;
                int rightPageWidth;
                int leftRealWidth;
                int rightRealWidth;

                leftPageWidth=pageW/2;
                rightPageWidth=pageW-leftPageWidth;
                leftRealWidth=Math.min(leftPageWidth, leftPageWidth-patchX);
                if(leftRealWidth<0){
                    leftRealWidth=0;
                }
                rightRealWidth=patchW-leftRealWidth;
                // The one-page cases test the last page before page 0, do not consult
                // readingInverted, and pass pageH through unchanged.
                if(pageIndex==numPages-1){
                    //patch is left page only
                    if(leftRealWidth>0){
                        // The width is capped at the copy's width so the cut stays inside it.
                        Bitmap leftPatchBitmap = Bitmap.createBitmap(bm, 0, 0, leftRealWidth<bm.getWidth()?leftRealWidth:bm.getWidth(), patchH);
                        updatePageInternal(leftPatchBitmap, pageIndex, leftPageWidth, pageH, patchX, patchY, leftRealWidth, patchH, cookie.cookiePtr);
                        Paint paint=new Paint(Paint.FILTER_BITMAP_FLAG);
                        canvas.drawBitmap(leftPatchBitmap, 0, 0, paint);
                        recycleBitmap(leftPatchBitmap);


                    }
                }else if(pageIndex==0){
                    //patch is right only
                    if(rightRealWidth>0){
                        Bitmap rightPatchBitmap = Bitmap.createBitmap(bm, leftRealWidth, 0,rightRealWidth,patchH);
                        gotoPage(pageIndex);
                        updatePageInternal(rightPatchBitmap, pageIndex, rightPageWidth, pageH, 0==leftRealWidth?patchX-leftPageWidth:0, patchY, rightRealWidth, patchH, cookie.cookiePtr);
                        Paint paint=new Paint(Paint.FILTER_BITMAP_FLAG);
                        canvas.drawBitmap(rightPatchBitmap, leftRealWidth, 0, paint);
                        recycleBitmap(rightPatchBitmap);
                    }

                }else{
                    Paint paint=new Paint(Paint.FILTER_BITMAP_FLAG);
                    if(leftRealWidth>0){

                        Bitmap leftPatchBitmap = Bitmap.createBitmap(bm, 0, 0,leftRealWidth<bm.getWidth()?leftRealWidth:bm.getWidth(),patchH);
                        updatePageInternal(leftPatchBitmap, readingInverted?pageIndex+1:pageIndex, leftPageWidth, pageH, patchX, patchY, leftRealWidth, patchH, cookie.cookiePtr);
                        canvas.drawBitmap(leftPatchBitmap, 0, 0, paint);
                        recycleBitmap(leftPatchBitmap);

                    }
                    if(rightRealWidth>0){
                        Bitmap rightPatchBitmap = Bitmap.createBitmap(bm, leftRealWidth, 0,rightRealWidth,patchH);
                        updatePageInternal(rightPatchBitmap, readingInverted?pageIndex:pageIndex+1, rightPageWidth, pageH, 0==leftRealWidth?patchX-leftPageWidth:0, patchY, rightRealWidth, patchH, cookie.cookiePtr);
                        canvas.drawBitmap(rightPatchBitmap, leftRealWidth, 0, paint);
                        recycleBitmap(rightPatchBitmap);
                    }
                }
            }
        }catch (OutOfMemoryError e){
            if(canvas!=null){
                canvas.drawColor(Color.TRANSPARENT);
            }
        }

		return bm;
	}

    /**
     * Skips bitmaps that are already recycled, so calling it twice has no further effect.
     */
    private void recycleBitmap(Bitmap bitmap){
        if(!bitmap.isRecycled()){
            bitmap.recycle();
        }
    }
	/* Shim function */
	public synchronized void drawPage(Bitmap bm, int pageIndex,
						int pageW, int pageH,
						int patchX, int patchY,
						int patchW, int patchH, Cookie cookie) {
        gotoPage(pageIndex);
        drawPage(bm, pageW, pageH, patchX, patchY, patchW, patchH, cookie.cookiePtr);
	}

    /**
     * Passes the page index straight to native code without calling gotoPage.
     */
    public synchronized void updatePage(Bitmap bm,int pageIndex,
                          int pageW, int pageH,
                          int patchX, int patchY,
                          int patchW, int patchH, Cookie cookie) {
        updatePageInternal(bm, pageIndex, pageW, pageH, patchX, patchY, patchW, patchH, cookie.cookiePtr);
    }

	public synchronized boolean needsPassword() {
		return needsPasswordInternal();
	}

	public synchronized boolean authenticatePassword(String password) {
		return authenticatePasswordInternal(password);
	}

	public synchronized LinkInfo [] getPageLinks(int page) {
		return getPageLinksInternal(page);
	}

	public synchronized boolean hasChanges() {
		return hasChangesInternal();
	}

	public synchronized void save() {
		saveInternal();
	}

	public synchronized String startProof(int resolution) {
		return startProofInternal(resolution);
	}

	public synchronized void endProof(String file) {
		endProofInternal(file);
	}

	/**
	 * True when the native format name contains "PDF".
	 */
	public boolean canProof()
	{
		return fileFormat().contains("PDF");
	}

    public synchronized int getNumSepsOnPage(int page) {
		return getNumSepsOnPageInternal(page);
	}

	public synchronized int controlSepOnPage(int page, int sep, boolean disabled) {
		return controlSepOnPageInternal(page, sep, disabled);
	}

	public synchronized Separation getSep(int page, int sep) {
		return getSepInternal(page, sep);
	}

    /**
     * Builds on countPages, which already returns displays in two-page mode. For example, 6 gives
     * 4 and 5 gives 2.
     */
    public int countDisplays(){
        int numDisplays;
        int pages=countPages();
        if(pages%2==0){
            numDisplays=pages/2+1;
        }else{
            numDisplays=pages/2;
        }
        return numDisplays;
    }
    public int getDisplayPages() {
        return displayPages;
    }

    /**
     * Only 1 or 2 is accepted, and any other value throws. The cached pageSize is cleared because
     * its meaning depends on the mode.
     */
    public void setDisplayPages(int displayPages) throws IllegalStateException {
        if (displayPages <= 0 || displayPages > 2) {
            throw new IllegalStateException("MuPDFCore can only handle 1 or 2 pages per screen!");
        } else {
            this.displayPages = displayPages;
        }
        pageSize=null;
    }
}
