/*
 * Draws a vertical level gauge: a faint outlined box with a filled bar rising drawH pixels from
 * its bottom in the current fill colour. setDrawH and setColorDrawH use postInvalidate, so the
 * level can be set off the UI thread, and getBvHeight tells callers how tall the bar may grow.
 */
package com.garberia.qigong;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.view.View;

/**
 * 呼吸频率显示控件
 */
public class BreathView extends View {

	/** 画笔组:0-边线，1-栏 */
	private Paint[] paints = new Paint[2];
	/** 栏的高度，控件的高度和宽度 */
	private float drawH = 0, bvHeight = 0, bvWidth = 50;
	/** 栏的颜色 */
	private int bcolor = Color.BLUE;

	/**
	 * Creates a new instance of BreathView.
	 * 
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public BreathView(Context context, AttributeSet attrs, int defStyle) {
		// Every constructor ends here, so init creates both paints before setBcolor or drawing use
		// them.
		super(context, attrs, defStyle);
		init();
	}

	public BreathView(Context context) {
		this(context, null);
	}

	public BreathView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * 初始化画笔
	 */
	private void init() {
		paints[0] = new Paint();
		paints[0].setColor(Color.BLACK);
		paints[0].setAlpha(60);
		paints[0].setStyle(Style.STROKE);
		
		paints[1] = new Paint();
		paints[1].setColor(bcolor);
		paints[1].setStyle(Style.FILL);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Asks for 50 x 150 px, which resolveSize keeps, caps or replaces according to the
		// parent's measure spec.
		int size = 50;
		int height = 150;
		this.setMeasuredDimension(resolveSize(size, widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		bvHeight = getHeight();
		bvWidth = getWidth();
		
		// The 0.5 px inset puts the 1 px stroke on whole pixels; the fill sits 1 px inside and
		// rises drawH from the bottom, e.g. height 150 and drawH 50 fill y 99 to 149.
		canvas.drawRect(0.5f, 0.5f, bvWidth - 0.5f, bvHeight - 0.5f, paints[0]);// 先画一个矩形边框
		canvas.drawRect(1f, bvHeight - drawH - 1f, bvWidth - 1f, bvHeight - 1f,
				paints[1]);
	}

	public float getDrawH() {
		return drawH;
	}

	public void setDrawH(float drawH) {
		this.drawH = drawH;
		postInvalidate();
	}

	public float getBvHeight() {
		// Room for the fill, one pixel under the last drawn height; before the first onDraw
		// bvHeight is 0, so this gives -1.
		return bvHeight - 1f;
	}

	public float getBvWidth() {
		return bvWidth;
	}

	public int getBcolor() {
		return bcolor;
	}

	public void setBcolor(int bcolor) {
		// Changes the fill paint only; the colour appears at the next redraw, such as one from
		// setDrawH.
		paints[1].setColor(bcolor);
	}
	
	public void setColorDrawH(float drawH,int color){
		this.drawH = drawH;
		paints[1].setColor(color);
		postInvalidate();
	}

}
