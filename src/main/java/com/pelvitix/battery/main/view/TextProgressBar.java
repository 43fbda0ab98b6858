/*
 * A progress bar that draws a text label at the edge of its filled part. The label moves to the
 * other side of the edge at progress 50 so it stays inside the bar. setProgress keeps a fill
 * fraction in step for onDraw, and drawing can run from the left or mirrored from the right.
 */
package com.pelvitix.battery.main.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class TextProgressBar extends ProgressBar {
	private boolean drawFromLeftToRight=true;
	private Paint mPaint;  
	private String text;  
	private float rate;

	public TextProgressBar(Context context) {  
		super(context);  
		initView();  
	}  

	public TextProgressBar(Context context, AttributeSet attrs) {  
		super(context, attrs);  
		initView();  
	}  

	private void initView(){  
		mPaint = new Paint(); 
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.BLUE);  
	}  

	@Override  
	public synchronized void setProgress(int progress) {  
		setRate(progress);
		super.setProgress(progress);  

	}  


	/**
	 * rate is progress as a fraction of getMax(), so 30 of 100 gives 0.3. With a max of 0, the
	 * float division gives Infinity or NaN instead of throwing.
	 */
	private void setRate(int progress) {  
		rate=1.0f*progress/getMax();
	}  

	public void setText(String text){
		this.text=text;
	}
	
	public void setDrawFromLeftToRight(boolean drawFromLeftToRight){
		this.drawFromLeftToRight=drawFromLeftToRight;
	}
	
	@Override  
	protected synchronized void onDraw(Canvas canvas) {  
		super.onDraw(canvas); 
		// setText must be called before the first draw, since text.length() is read below.
		if(drawFromLeftToRight){
			Rect rect=new Rect();  
			mPaint.setTextSize(26);
			mPaint.getTextBounds(text, 0, text.length(), rect);  
			// The label ends at the fill edge: width 400, rate 0.8 and a label 60 wide give x 260.
			// Under 50 the label starts at the edge instead, so rate 0.3 gives x 120. The test
			// uses raw progress, so it marks the midpoint only when max is 100.
			int x=(int) (rate*getWidth())-rect.width();  
			if(getProgress()<50){
				x=(int) (rate*getWidth());  
			}
			// rect.top is negative (above the baseline), so this moves the baseline down by half
			// the text height to centre the label.
			int  y=getHeight()/2-rect.top/2;  
			canvas.drawText(text, x, y, mPaint);
		}else{
			Rect rect=new Rect();  
			mPaint.setTextSize(26);
			mPaint.getTextBounds(text, 0, text.length(), rect);  
			// This mirrors the left branch, measuring the fill edge from the right side.
			int x=(int) ((1-rate)*getWidth());  
			if(getProgress()<50){
				x=(int) ((1-rate)*getWidth())-rect.width();  
			}
			int  y=getHeight()/2-rect.top/2;  
			canvas.drawText(text, x, y, mPaint);
		}	
	}   


	public void setColor(int color) {
		if(mPaint!=null){
			mPaint.setColor(color);
			// Forces a redraw so the label takes the new colour.
			invalidate();
		}
	} 
}
