/*
 * Vertical ink gauge that draws a gray frame inset from its edges, fills it from the bottom in the
 * ink's color up to a 0–100 level, and may overlay an alert or error icon. The state fields are
 * set by setGraph, dispAlert, dispError and setNoDevice. The first three call postInvalidate,
 * while setNoDevice waits for some later redraw. InkColor pairs each ink with an ARGB fill color
 * and a short cartridge code, which InkLevelBox uses as a gauge's label and tag.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.status.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.obvovan.mfc.brprint_usb.R;

public class InkLevelGraphView extends View {
    
    public static enum InkColor {
        Black(0xff000000,"BK"),
        Cyan(0xff00ffff,"C"),
        Magenta(0xffff00ff,"M"),
        Yellow(0xffffff00,"Y"),
        /**
         * Unknown fills in black and carries the code "N/A".
         */
        Unknown(Color.BLACK,"N/A");
        
        private final int rgb;
        private String code ;
        
        InkColor(int rgb,String code){
            this.rgb = rgb;
            this.code = code;
        }
        
        public int getRGB(){
            return rgb;
        }
        
        /**
         * Enum constants are single shared instances, so changing a code here changes it for every
         * gauge and caller using that constant.
         */
        private void setCartridgeCode(String code) {
            this.code = code;
        }
        
        public String getCartridgeCode() {
            return this.code;
        }
    
    }
    private InkColor mInkColor = InkColor.Black;
    private int mInkLife = 0;
    /**
     * isLow drives the small alert icon, isError the big error icon, and hasDevice allows the
     * error icon when the level is 0.
     */
    private boolean isLow = false;
    private boolean isError = false;
    private boolean hasDevice = false;
    private int graphBaseColor = Color.GRAY;
    private Paint paint = new Paint();
    private RectF baseRect = new RectF();
    private Path basePath = new Path();
	private Context mContext;

    public InkLevelGraphView(Context context) {
        super(context);
        mContext = context;
    }

    public InkLevelGraphView(Context context, AttributeSet attrs) {
        super(context,attrs);
        mContext = context;
    }

    private void setInkColor(InkColor color){
        mInkColor = color;
    }

    /**
     * Only values above 100 are capped; lower values, including negatives, are stored as given.
     */
    private void setInkLife(int life){
        if( life>100 ){
            mInkLife = 100;
        }else
            mInkLife = life;
    }

    public void dispAlert(boolean isAlert) {
        this.isLow = isAlert;
        postInvalidate();
    }

    public void dispError(boolean isAlert) {
        isError = isAlert;
        postInvalidate();
    }
    
    /**
     * No invalidate here, so the change appears on the next draw triggered by something else.
     */
    public void setNoDevice(boolean trueOrFalse){
        hasDevice = trueOrFalse;
    }

    @Override
    public void onDraw(Canvas canvas){
        if(canvas==null){
            canvas = new Canvas();
        }
        canvas.drawColor(Color.TRANSPARENT);
        paint.setAntiAlias(true);
        final float xCenter = getWidth()/2f;
        
        /**
         * Setting border
         */
        paint.setColor(graphBaseColor);
        // In case square
        float gapX = (float) ((3.0/51.0)*getWidth());
        float gapY = (float) (getWidth()*0.02);
        
        
        baseRect.set(gapX, gapY, getWidth()-gapX, getHeight()-gapY);
        basePath.addRect(baseRect, Path.Direction.CW);
        canvas.drawPath(basePath, paint);
        paint.reset();
        for(int i=0;i<2;i++){
            basePath.reset();
            
            if(i==0){
                paint.setColor(mInkColor.getRGB());
                if( mInkLife > 100 ){
                    mInkLife = 100;
                }
                // create color graph
                float top = gapY;
                if(mInkLife==100){
                    top = gapY;
                }
                else{
                    // The fill top is the empty fraction of the inner height. For height 100, gapY
                    // 1.02 and level 40, top = 0.6*97.96 ≈ 58.8, so the fill spans 58.8 down to
                    // 98.98. Values under 3 are raised to 3.
                    top = (float) ((100-mInkLife)/100.0) * (getHeight()-gapY*2.0f);
                    if(top<3.0f){
                        top = 3.0f;
                    }
                }
                
                if(mInkLife!=0){
                    baseRect.set(gapX, top, getWidth()-gapX, getHeight()-gapY);
                }else{
                    // if mInkLife==0
                    baseRect.set(gapX, getHeight()-gapY, getWidth()-gapX, getHeight()-gapY);
                }
            }
            
            basePath.addRect(baseRect, Path.Direction.CW);
            canvas.drawPath(basePath, paint);
        }
        // The alert icon is centred horizontally at 8% of the height, and only when low, not in
        // error, and not empty.
        if(isLow && !isError && mInkLife!= 0){
            paint.reset();
            paint.setAntiAlias(true);
            paint.setColor(Color.BLUE);
            
            Bitmap bitmapSmall=BitmapFactory.decodeResource(getResources(), R.drawable.status_ic_alert);
            canvas.drawBitmap(bitmapSmall,xCenter-bitmapSmall.getWidth()/2f,(float) (0.08*getHeight()),paint);
        }
        // The error icon also appears for an empty gauge when hasDevice is true, even without an
        // error flag.
        if(isError || (mInkLife== 0&&hasDevice)){
            paint.reset();
            paint.setAntiAlias(true);
            paint.setColor(Color.BLUE);
            
            Bitmap bitMapBig=BitmapFactory.decodeResource(getResources(), R.drawable.status_ic_error_big);
            //img position
            float bitMapPixels = ( mContext.getResources().getDisplayMetrics().density);
            // The icon height in px is divided by the density to get dp, plus 0.5; the top is then
            // (96 − that value)% of the view height. A 60 px icon at density 2 gives 30.5, so the
            // top sits at 0.655 of the height.
            float bitMapDpi =  (0.5f +bitMapBig.getHeight() / bitMapPixels);
            final double canvasTop=(96.0-bitMapDpi)/100.0;
            canvas.drawBitmap(bitMapBig,xCenter-bitMapBig.getWidth()/2f,(float) (canvasTop*getHeight()),paint);
        }
        
    }

    
    /**
     * All setGraph overloads end here, so each one clamps the level and schedules a redraw.
     */
    public void setGraph(int inkLife){
        setInkLife(inkLife);
        postInvalidate();
    }
    public void setGraph(InkColor inkColor, int inkLife){
        setInkColor(inkColor);
        setGraph(inkLife);
    }
    // The thickness argument is not used.
    public void setGraph(InkColor inkColor, int inkLife, int graphThickness){
        setGraph(inkColor,inkLife);
    }
    /**
     * Writes into the current color's shared enum constant, so it renames that cartridge code for
     * every user of the constant.
     */
    public void setCartridgeName(String cartridgeName) {
        mInkColor.setCartridgeCode(cartridgeName);
    }

}
