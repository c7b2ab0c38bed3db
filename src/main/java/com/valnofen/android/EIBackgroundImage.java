package com.valnofen.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;

/** 
 * A custom Drawable that draws a background image for a view keeping its aspect ratio.
 */
public class EIBackgroundImage extends Drawable {
    private Drawable myDrawable;
    private View myView;
  
   public EIBackgroundImage(Context context, View view, int resource) {
      myDrawable = context.getResources().getDrawable(resource);
      myView = view;
   }
  
   @Override
   public void draw(Canvas canvas) {
      // Determine the image size
      int sourceWidth  = myDrawable.getIntrinsicWidth();
      int sourceHeight = myDrawable.getIntrinsicHeight();

      // Determine the actual visible view size
      int targetWidth  = myView.getWidth();
      int targetHeight = myView.getHeight();

      // A view with zero height gives an infinite or NaN ratio. A drawable with no intrinsic size
      // reports -1 here.
      float targetRatio   = ((float)targetWidth) / targetHeight;
      float sourceRatio   = ((float)sourceWidth) / sourceHeight;

       // if source is narrower than our view's aspect ratio, fit to width
      float drawingRatio;
      // The larger of the two scale factors is used, so the image covers the whole view and
      // overflows on one axis. For example, a 100x200 image in a 300x300 view scales by 3 to
      // 300x600.
      if(sourceRatio < targetRatio)
         drawingRatio = ((float)targetWidth) / sourceWidth;
      else
         drawingRatio = ((float)targetHeight) / sourceHeight;

      int drawingWidth  = (int)(sourceWidth * drawingRatio);
      int drawingHeight = (int)(sourceHeight * drawingRatio);

      // Determine amount of free space available on each side
      int free_width  = (targetWidth - drawingWidth) / 2;
      int free_height = (targetHeight - drawingHeight) / 2;

      // Set up drawable bounds which fit the view and draw into the canvas
      myDrawable.setBounds(free_width, free_height, targetWidth - free_width, targetHeight - free_height);
      myDrawable.draw(canvas);
   }
  
   @Override
   public int getOpacity() {
     return myDrawable.getOpacity();
   }
  
   @Override
   public void setAlpha(int alpha) {
     myDrawable.setAlpha(alpha);
   }
  
   @Override
   public void setColorFilter(ColorFilter cf) {
     myDrawable.setColorFilter(cf);
   }
}
