/*
 * Composite status box for ink levels. It holds four InkLevelGraphView gauges for a color model,
 * with slots 0–3 bound to the K, C, M and Y views, and one gauge for a mono model, plus a
 * cartridge-number bar and a buy-cartridge bar. Callers choose the model with setModel, and
 * setOnlineView or setOfflineView then applies the background and shows only the matching gauge
 * group. setGraph and setMonoGraph push levels; the CMYK overloads also write the cartridge code
 * into the slot's label and store it as the gauge's tag. dispAlertByTag and dispErrorByTag later
 * match colors against that tag.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.status.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.v2.supply.SupplyUtil;
import com.obvovan.mfc.brprint_usb.v2.ui.status.StatusActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.status.utils.InkLevelGraphView.InkColor;
import com.obvovan.mfc.mfcpcontrol.mib.brim.CMYK;

public class InkLevelBox extends LinearLayout{
  /**
   * These two values are what callers pass as the type argument and to setModel; any other value
   * matches neither branch, so the type-based methods do nothing.
   */
  private static final int MODEL_TYPE_MONO = 1;
  private static final int MODEL_TYPE_COLOR = 4;
  
    /**
     * The index order is K, C, M, Y as bound in initBox; the index argument of setGraph and
     * dispAlert addresses this array.
     */
    private InkInfo[] inkLevelViewArray = {null,null,null,null};
    private InkInfo[] monoInkLevelViewArray = {null};
    /**
     * Each box keeps its own arrays. Cartridge codes go to the text views of this box.
     */
    private TextView[] inkTypeArray = new TextView[4];
    private TextView[] monoInkTypeArray = new TextView[1];
        
    /**
     * Written only during construction from the supply check, so later supply changes do not
     * update it.
     */
    private boolean canBuyCartridgeBar = false;
    /**
     * Read only by setColorMonoLayout, so a new value shows only after setOnlineView or
     * setOfflineView runs.
     */
    private int inkBoxType = MODEL_TYPE_COLOR;
    private TextView inkTypeName;
    // display Cartridge No. and name
    private RelativeLayout cartridgeBar ;
    private RelativeLayout buyCartridgeBar ;
    private TextView status_cartridge_name ;
    
    public InkLevelBox(Context context) {
        super(context);
        initBox(context);
    }

    public InkLevelBox(Context context, AttributeSet attr) {
        super(context, attr);
        initBox(context);
    }

    private void initBox(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.status_box_corneroffice, this);
        // The InkInfo constructor starts each gauge at Unknown color and level 0 and gives it the
        // bar background.
        inkLevelViewArray[0] = new InkInfo(InkColor.Unknown, 0,(InkLevelGraphView)view.findViewById(R.id.C_k_box));
        inkLevelViewArray[1] = new InkInfo(InkColor.Unknown, 0,(InkLevelGraphView)view.findViewById(R.id.C_c_box));
        inkLevelViewArray[2] = new InkInfo(InkColor.Unknown, 0,(InkLevelGraphView)view.findViewById(R.id.C_m_box));
        inkLevelViewArray[3] = new InkInfo(InkColor.Unknown, 0,(InkLevelGraphView)view.findViewById(R.id.C_y_box));
        monoInkLevelViewArray[0] = new InkInfo(InkColor.Unknown, 0,(InkLevelGraphView)view.findViewById(R.id.only_k_box));
        
        inkTypeArray[0] = (TextView)view.findViewById(R.id.C_k_num);
        inkTypeArray[1] = (TextView)view.findViewById(R.id.C_c_num);
        inkTypeArray[2] = (TextView)view.findViewById(R.id.C_m_num);
        inkTypeArray[3] = (TextView)view.findViewById(R.id.C_y_num);
        monoInkTypeArray[0] = (TextView)view.findViewById(R.id.only_k_num);
        
        cartridgeBar = (RelativeLayout) view.findViewById(R.id.status_cartridge_number);
        buyCartridgeBar = (RelativeLayout) view.findViewById(R.id.status_buy_cartridge);
        inkTypeName= (TextView)view.findViewById(R.id.ink_level_title);
        status_cartridge_name = (TextView)view.findViewById(R.id.status_cartridge_name);
        
        // The context must be a StatusActivity, because any other context makes this cast throw
        // ClassCastException.
        StatusActivity start = (StatusActivity) context;
        
        // Only an Exist result shows the buy bar, with a white background; every other result
        // hides it.
        if(start.getApplicationContext().getSupplyInfo().getResult()== SupplyUtil.CheckerResult.Exist){
            buyCartridgeBar.setVisibility(View.VISIBLE);
            buyCartridgeBar.setBackgroundColor(Color.WHITE);
            canBuyCartridgeBar = true;
        }else {
            buyCartridgeBar.setVisibility(View.GONE);
            canBuyCartridgeBar = false;
        }
        // The box starts gray until a caller applies the online or offline view.
        setNullDeviceView();
    }
    public boolean getCanBuyCartridgeBar(){
        return canBuyCartridgeBar;
    }
    /**
     * The index must be 0..3, since other values throw ArrayIndexOutOfBoundsException; this
     * overload changes only the level and keeps the gauge's color, label and tag.
     */
    public void setGraph(int index,int inkLife){
        InkLevelGraphView graphView = inkLevelViewArray[index].graphView;
        if(graphView!=null){
            graphView.setGraph(inkLife);
        }
    }
    
    public void setMonoGraph(int inkLife){
        InkLevelGraphView onlyKbox = monoInkLevelViewArray[0].graphView;
        if(onlyKbox!=null){
            onlyKbox.setGraph(inkLife);
        }
    }
    
    /**
     * For CMYK.Cyan the gauge turns cyan, the label reads "C" and the tag becomes "C". The tag is
     * the key the ByTag methods match on, and label and tag are set only when the gauge view
     * exists.
     */
    public void setGraph(int index,int inklife,CMYK color){
        InkLevelGraphView graphView = inkLevelViewArray[index].graphView;
        if(graphView!=null){
            InkColor mInkColor = InkInfo.colorConverter(color);
            graphView.setGraph(mInkColor, inklife);
            inkTypeArray[index].setText(mInkColor.getCartridgeCode());
            graphView.setTag(mInkColor.getCartridgeCode());
        }
    }

    
    public void setMonoGraph(int inkLife,CMYK color){
        InkLevelGraphView onlyKbox = monoInkLevelViewArray[0].graphView;
        if(onlyKbox!=null){
            InkColor mInkColor = InkInfo.colorConverter(color);
            onlyKbox.setGraph(mInkColor, inkLife);
            monoInkTypeArray[0].setText(mInkColor.getCartridgeCode());
            onlyKbox.setTag(mInkColor.getCartridgeCode());
        }
    }
    
    /**
     * Both array slots are read before the type check, so index must be valid even for a mono
     * call; the color branch targets the slot, while the mono branch ignores index.
     */
    public void dispAlert(int index,boolean isAlert,int type){
        InkLevelGraphView graphView = inkLevelViewArray[index].graphView;
        InkLevelGraphView MonoGraphView = monoInkLevelViewArray[0].graphView;
        if(type == MODEL_TYPE_COLOR){
            if(graphView!=null){
                graphView.dispAlert(isAlert);
            }
        }
        else if(type == MODEL_TYPE_MONO){
            if(MonoGraphView!=null){
                MonoGraphView.dispAlert(isAlert);
            }
        }
    }
    
    /**
     * Passes the flag unchanged to all five gauges, which store it without a redraw, so it shows
     * on their next draw. True together with a level of 0 shows the error icon.
     */
    public void sethasDevice(boolean hasDeviceError){
        for(int i=0;i<4;i++){
            InkLevelGraphView graphView = inkLevelViewArray[i].graphView;
            if(graphView!=null){
                graphView.setNoDevice(hasDeviceError);
            }
        }
        InkLevelGraphView MonoGraphView = monoInkLevelViewArray[0].graphView;
        if(MonoGraphView!=null){
            MonoGraphView.setNoDevice(hasDeviceError);
        }
    }
    
    /**
     * Gauges that never received a CMYK overload have a null tag and never match. Unknown maps to
     * "N/A", so every slot tagged "N/A" is updated.
     */
    public void dispErrorByTag(CMYK color,boolean isAlert,int type){
        InkColor mInkColor = InkInfo.colorConverter(color);
        if(type == MODEL_TYPE_COLOR){
            for(int i=0;i<inkLevelViewArray.length;i++){
                InkLevelGraphView graphView = inkLevelViewArray[i].graphView;
                if(graphView!=null){
                    String tag = (String)graphView.getTag();
    
                    if(mInkColor.getCartridgeCode().equals(tag)){
                        graphView.dispError(isAlert);
                    }
                }
            }
        }else if(type == MODEL_TYPE_MONO){
            InkLevelGraphView MonoGraphView = monoInkLevelViewArray[0].graphView;
            if(MonoGraphView!=null){
                String tag = (String)MonoGraphView.getTag();
                if(mInkColor.getCartridgeCode().equals(tag)){
                    MonoGraphView.dispError(isAlert);
                }
            }
        }
    }
    
    /**
     * Same matching as dispErrorByTag, but toggles the low-ink alert icon instead of the error
     * icon.
     */
    public void dispAlertByTag(CMYK color,boolean isAlert,int type){
        InkColor mInkColor = InkInfo.colorConverter(color);
        if(type == MODEL_TYPE_COLOR){
            for(int i=0;i<inkLevelViewArray.length;i++){
                InkLevelGraphView graphView = inkLevelViewArray[i].graphView;
                if(graphView!=null){
                    String tag = (String)graphView.getTag();
    
                    if(mInkColor.getCartridgeCode().equals(tag)){
                        graphView.dispAlert(isAlert);
                    }
                }
            }
        }else if(type == MODEL_TYPE_MONO){
            InkLevelGraphView MonoGraphView = monoInkLevelViewArray[0].graphView;
            if(MonoGraphView!=null){
                String tag = (String)MonoGraphView.getTag();
                if(mInkColor.getCartridgeCode().equals(tag)){
                    MonoGraphView.dispAlert(isAlert);
                }
            }
        }
    }
    
    /**
     * Online and offline differ only in the box drawable; both re-apply the color or mono layout,
     * so setModel must come first for a model change to show.
     */
    public void setOnlineView(){
        setBackgroundHelper(getContext().getResources().getDrawable(R.drawable.status_box));
        if(cartridgeBar!=null){
            cartridgeBar.setBackgroundColor(getResources().getColor(R.color.status_box_color));
        }
        setColorMonoLayout();
    }
    
    public void setOfflineView(){
        setBackgroundHelper(getContext().getResources().getDrawable(R.drawable.status_box_gray));
        if(cartridgeBar!=null){
            cartridgeBar.setBackgroundColor(getResources().getColor(R.color.status_box_color));
        }
        setColorMonoLayout();
    }
    
    /**
     * Views are found under this box; an inkBoxType other than the two constants leaves both
     * groups' visibility as it was.
     */
    private void setColorMonoLayout(){
        LayoutInflater inflater = LayoutInflater.from(this.getContext());
        View view = this;
        LinearLayout mColorLayout= (LinearLayout)view.findViewById(R.id.color_ink_box_layout);
        LinearLayout mMonoLayout= (LinearLayout)view.findViewById(R.id.mono_ink_box_layout);
        
        if ( inkBoxType == InkLevelBox.MODEL_TYPE_MONO){
            mColorLayout.setVisibility(View.GONE);
            mMonoLayout.setVisibility(View.VISIBLE);
        }else if(inkBoxType == InkLevelBox.MODEL_TYPE_COLOR){
            mColorLayout.setVisibility(View.VISIBLE);
            mMonoLayout.setVisibility(View.GONE);
        }
    }
    
    /**
     * Only records the type, with no layout change until setOnlineView or setOfflineView runs.
     */
    public void setModel(int model){
        inkBoxType = model;
    }
    
    public void setNullDeviceView(){
        setBackgroundHelper(getContext().getResources().getDrawable(R.drawable.status_box_gray));
    }
    
    /**
     * Passing null both clears the listener and disables the bar.
     */
    public void setOnClickListenerToCartridgeNumBar(OnClickListener onClickListener){
        if(cartridgeBar!=null){
            cartridgeBar.setOnClickListener(onClickListener);
            cartridgeBar.setEnabled(onClickListener!=null);
        }
    }
    
    /**
     * Passing null both clears the listener and disables the buy bar, whether or not the bar is
     * visible.
     */
    public void setOnClickListenerToBuyCartridgeBar(OnClickListener onClickListener){
        
        if(buyCartridgeBar!=null){
            buyCartridgeBar.setOnClickListener(onClickListener);
            buyCartridgeBar.setEnabled(onClickListener!=null);
        }
    }
    
    public void setInkLevelTitle(String title){
        inkTypeName.setText(title);
    }
    
    public void setCartridge_name(String cartridge_name){
        status_cartridge_name.setText(cartridge_name);
    }
    
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setBackgroundHelper(Drawable drawable){
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN){
            setBackgroundDrawable(drawable);
        }
        else{
            setBackground(drawable);
        }
    }


/**
 * Binds a gauge to its starting color and level; elsewhere in the box only graphView is read back.
 */
private static class InkInfo {
        public final InkColor inkColor;
        public final int inkLevel;
        public final InkLevelGraphView graphView;
        private int defaultThickness = 30;
        
        InkInfo(InkColor color,int inkLevel,InkLevelGraphView graphView){
            this.inkColor = color;
            this.inkLevel = inkLevel;
            this.graphView = graphView;
            if(graphView!=null){
                // Initialises the gauge immediately, so each gauge draws as an empty Unknown bar
                // before any data arrives.
                graphView.setGraph(inkColor, this.inkLevel,defaultThickness);
                graphView.setBackgroundResource(R.drawable.status_box_bar);
            }
        }
        
        /**
         * A null color is treated as UNKNOWN; Black, Cyan, Magenta and Yellow map to the
         * same-named InkColor, and every other constant maps to Unknown.
         */
        public static InkColor colorConverter(CMYK color){
            if(color == null){
                color = CMYK.UNKNOWN;
            }
            InkColor mInkColor;
            
            switch(color){
                case Black:
                    mInkColor = InkColor.Black;
                    break;
                
                case Cyan:
                    mInkColor = InkColor.Cyan;
                    break;
                
                case Magenta:
                    mInkColor = InkColor.Magenta;
                    break;
                
                case Yellow:
                    mInkColor = InkColor.Yellow;
                    break;
                
                default:
                    mInkColor = InkColor.Unknown;
                    break;
            }
            return mInkColor;
        }
    }
}
