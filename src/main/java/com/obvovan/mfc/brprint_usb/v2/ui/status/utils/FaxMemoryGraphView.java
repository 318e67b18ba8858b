/*
 * Draws a horizontal bar gauge: a gray track across the full width, with a fill in graphColor
 * whose width is a 0–100 percentage of the view's width. setGraph clamps the value into memoryPph
 * and schedules a redraw. onDraw reads memoryPph, graphColor and thicknessPphOfHight on every
 * pass, so a color set through setGraphColor shows at the next redraw.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.status.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class FaxMemoryGraphView extends View {
	
	private int graphColor = Color.BLUE;
	private int thicknessPphOfHight = 80;
	private int memoryPph = 0;
	private Paint paint = new Paint();
	private Path basePath = new Path();
	private Path graphPath = new Path();
	private RectF baseRect = new RectF();
	private RectF graphRect = new RectF();
	
	public FaxMemoryGraphView(Context context) {
		super(context);
	}
	public FaxMemoryGraphView(Context context,AttributeSet attrs) {
		super(context,attrs);
	}
	
	public void setGraphColor(int color){
		graphColor = color;
	}
	
	/**
	 * Clamps into 0..100, so 150 becomes 100 and -5 becomes 0.
	 */
	private void setMemory(int memory){
		if(memory>100){
			memoryPph = 100;
		}
		else if(memory>0){
			memoryPph = memory;
		}
		else{
			memoryPph = 0;
		}
	}
	
	@SuppressWarnings("unused")
	private void setThickness(int thickness){
		if(thickness>100){
			thicknessPphOfHight = 100;
		}
		else if(thickness>0){
			thicknessPphOfHight = thickness;
		}
		else{
			thicknessPphOfHight = 0;
		}
	}
	
	public void setGraph(int memory){
		setMemory(memory);
		postInvalidate();
	}

	@Override
	public void onDraw(Canvas canvas){
		if(canvas==null){
			canvas = new Canvas();
		}
		canvas.drawColor(0);
		paint.setAntiAlias(true);
		// The bar height is thicknessPphOfHight percent of the view height, centred vertically, so
		// each margin is half the remainder: at 80 and height 50 the gap is 0.1*50 = 5 and the bar
		// spans y 5..45.
		final float gap = ((100-thicknessPphOfHight)/(float)200) * getHeight();
		paint.setColor(Color.GRAY);
		//Base
		baseRect.set(0, gap, getWidth(), getHeight()-gap);
		basePath.reset();
		basePath.addRect(baseRect, Path.Direction.CW);
		canvas.drawPath(basePath, paint);
		
		paint.setColor(graphColor);
		// The fill width is proportional to memoryPph, so 40 on a 200 px wide view fills x 0..80
		// over the same vertical band as the track.
		graphRect.set(0, gap, ((memoryPph)/(float)100)*getWidth(), getHeight()-gap);
		graphPath.reset();
		graphPath.addRect(graphRect, Path.Direction.CW);
		canvas.drawPath(graphPath, paint);
	}
}
