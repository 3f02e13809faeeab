/*
 * Renders a thumbnail of every page of a PDF into a "thumbCache" folder beside the PDF, skipping
 * pages whose file is already there. The document is opened with MuPDFCore and unlocked first if
 * it needs a password. The width is picked from the device type, and each bitmap is written
 * through FileProxy's encrypted save. Any exception is printed and swallowed.
 */
package com.melvarex.reader;

import android.content.Context;
import android.graphics.Bitmap;

import com.melvarex.iledelareunion.MainActivity;
import com.melvarex.readerpdfproto.muPDF.MuPDFCore;
import com.melvarex.utils.FileProxy;
import com.melvarex.utils.Utils;

import java.io.File;
import java.util.Locale;

public class ThumbnailExtractor {

    public static void extractThumbnailsFromDocument(Context context, String mPDFPath, String pdfPassword){
        try {
            File inputFile = new File(mPDFPath);
            File thumbnailDir = inputFile.getParentFile();
            MuPDFCore muPDFCore = new MuPDFCore(inputFile.getPath());

            // A protected document whose password fails stops here, before the cache folder or any
            // file is created.
            if (muPDFCore.needsPassword() && !muPDFCore.authenticatePassword(pdfPassword)) {
                return;
            }

            //Create "thumbCache/" directory if it doesn't exists
            File thumbCacheDir =new File(String.format(Locale.US,"%s/thumbCache/", thumbnailDir.getPath()));
            if(!thumbCacheDir.exists()){
                thumbCacheDir.mkdirs();
            }

            //Get thumbnail width
            int newWidth;
            // Width is in pixels, converted from 300 dp on tablets and 100 dp elsewhere.
            if(MainActivity.DEVICE_IS_A_TABLET){
                newWidth = Utils.convertDpIntoItsEquivalentPx(context, 300);
            } else {
                newWidth = Utils.convertDpIntoItsEquivalentPx(context, 100);
            }

            //Extract thumbnails
            for(int i=0; i<muPDFCore.countPages(); i++){
                //Create outputFile
                String ouputPath = String.format(Locale.US, "%s/thumbCache/%d.bin", thumbnailDir.getPath(), i);
                // Files are named by zero-based page index, so page 0 goes to thumbCache/0.bin.
                File outputFile = new File(ouputPath);

                Bitmap bitmap = null;

                //Crypt and save
                if(!outputFile.exists()){
                    bitmap = muPDFCore.thumbOfPageAtPosition(i, newWidth);
                    FileProxy.saveEncyptedBitmapToFile(bitmap, outputFile);
                }
            }

            //Close MuPDFCore
            muPDFCore.onDestroy();

        } catch (Exception e){
            // An exception stops the loop, and files already written stay on disk.
            e.printStackTrace();
        }
    }


}
