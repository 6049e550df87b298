/*
 * Scales bitmaps to a fixed width or height while keeping the aspect ratio, and computes the same
 * target size without a bitmap.
 */
package com.dallanix.thenationapp.utils;

import android.graphics.Bitmap;

public class BitmapResizer {

    public static Bitmap resizeImageWidth(Bitmap source, int maxWidth){


        // Height keeps the ratio: a 1000x500 source with maxWidth 300 gives 300/1000*500 = 150.
        int hConstant = (int) ((float) maxWidth / source.getWidth() * source.getHeight());

        Bitmap resizedBitmap;

        try{
            resizedBitmap =  Bitmap.createScaledBitmap(source, maxWidth, hConstant, true);

            // The source is recycled only when a new bitmap came back, so callers must stop using
            // source after the call.
            if (resizedBitmap != source){
                source.recycle();
            }
        }catch (OutOfMemoryError e){
            e.printStackTrace();
            // Out of memory yields null, and the source is left unrecycled.
            resizedBitmap = null;
        }

        return resizedBitmap;
    }

    public static Bitmap resizeImageHeight(Bitmap source, int maxHeight){

        // A 400x800 source with maxHeight 200 gives width 200/800*400 = 100.
        int wConstant = (int) ((float) maxHeight / source.getHeight() * source.getWidth());

        Bitmap resizedBitmap;

        try{
            resizedBitmap =  Bitmap.createScaledBitmap(source, wConstant, maxHeight, true);

            if (resizedBitmap != source){
                source.recycle();
            }
        }catch (OutOfMemoryError e){
            e.printStackTrace();
            resizedBitmap = null;
        }

        return  resizedBitmap;
    }

    /**
     * Returns {maxWidth, scaled height}: 800x600 with maxWidth 400 gives {400, 300}.
     */
    public static int[] getTheCorrectWidth(int srcWidth, int srcHeight, int maxWidth){
        int h = (int) ((float) maxWidth / srcWidth * srcHeight);

        int[] dimensions = new int[2];

        dimensions[0] = maxWidth;
        dimensions[1] = h;

        return dimensions;
    }

}
