/*
 * Paints a background-colored cover over the whole view with a circular hole in the middle, so
 * only the circle shows what lies beneath. While the view is visible, a background scheduler
 * widens the hole step by step until it reaches the largest circle the view fits. Above the hole
 * it can draw a centered tip text, and around it an optional ring made of a grey track plus a
 * gradient arc whose length startCountDown sets. The constructor reads XML attributes, builds the
 * paints and starts the scheduler, and onMeasure fixes the center, largest radius and ring bounds
 * that drawing uses. The radius and visible flag are written on the scheduler thread and read
 * while drawing.
 */
package com.ai.face.base.view;

import device.DeviceUtils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.SweepGradient;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.ai.face.lib.R;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
	 define a view for show face validation perspective<br/>
 */
public class FaceCoverView extends View{
	public final String tag = "FaceVerifyView";

	/** indicate if the view is visible */
	public boolean visible = false;
	/** the radius of filled circle  */
	public float radius = 0;
	/** the width of this view  */
	public int viewWidth = 400;
	/** the height of this view */
	public int viewHeight = 400;
	/** the margin of the view's container */
	public int circleMargin = 4;
	public Paint textPaint;

	/**
	 * Null or empty means no tip is drawn.
	 */
	public String tipText;
	public Paint trackPaint;
	public Paint progressPaint;
	public Point center = new Point();
	public RectF arcRect = new RectF();
	
	/**
	 * Degrees of the gradient arc, set by startCountDown and capped at maxSweep.
	 */
	public float sweepAngle;

	public int tipTextColor;
	public int tipTextSize;
	public int backgroundColor;
	public float strokeWidth;

	public int progressStartColor;
	public int progressEndColor;

	public boolean showProgress;

	/**
	 * ensure the circle when face detected reach <br/>
	 * 定位脸部时的圆形最大半径，由view大小决定<br/>
	 **/
	public int maxRadius;
	/** 进度圆环的起始角度 **/
	public int startAngle = 270;
	/** 最大扫过的角度 **/
	public int maxSweep = 360;

	/**
	 * Created in startAnimation and shut down in onDetachedFromWindow.
	 */
	public ScheduledExecutorService scheduler;
	public int[] gradientColors = new int[] {0xFFFFFFFF, 0xFF13534C, 0xFFF44336, 0xFFFFEB3B, 0xFF2196F3, 0xFF009688, };

	public SweepGradient sweepGradient;

    public FaceCoverView(Context context) {
        this(context, null);
    }

    public FaceCoverView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FaceCoverView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Each attribute falls back to the default given in its call, and the array is recycled
        // before initPaints runs.
        TypedArray typedArray = context.obtainStyledAttributes(attrs,R.styleable.FaceView);
        /* 像素大小 */
        circleMargin = typedArray.getDimensionPixelSize(R.styleable.FaceView_circle_margin, 10);
        tipTextColor = typedArray.getColor(R.styleable.FaceView_tip_text_color, 0xFF000000);
        tipTextSize = typedArray.getDimensionPixelSize(R.styleable.FaceView_tip_text_size, DeviceUtils.dpToPixelSize(context, 22.0f));

        tipText = typedArray.getString(R.styleable.FaceView_tip_text);
        backgroundColor = typedArray.getColor(R.styleable.FaceView_background_color, this.getResources().getColor(R.color.white));
        progressStartColor = typedArray.getColor(R.styleable.FaceView_progress_start_color, this.getResources().getColor(R.color.half_grey));
        progressEndColor = typedArray.getColor(R.styleable.FaceView_progress_end_color, this.getResources().getColor(R.color.half_grey));
        // When false, the ring is never drawn and startCountDown posts no redraw.
        showProgress = typedArray.getBoolean(R.styleable.FaceView_show_progress, true);
		typedArray.recycle();
        // Must follow the attribute reads, since the text paint takes the color and size read
        // above.
        initPaints(context);
	}

	/**
	 * sets the progress of the arc as a fraction of the full circle.<br/>
	 * the arc is only redrawn when the progress is shown. <br/>
	 *
	 * @param progress
	 *            fraction of the full circle to sweep
	 */
	public void startCountDown(float progress) {
        // A fraction maps to degrees, so 0.25 gives 90; anything past 360 is cut to maxSweep only
        // when the ring is shown, and the redraw is posted so any thread may call this.
        this.sweepAngle = 360 * progress;
		if (showProgress) {
			if (sweepAngle >= maxSweep)
				this.sweepAngle = maxSweep;
			this.postInvalidate();
		}
	}

	/**
	 * Only exact sizes from the parent are taken; in other modes the last width or height stays,
	 * 400 by default.
	 */
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
			viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		}
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
			viewHeight = MeasureSpec.getSize(heightMeasureSpec);
		}

		setMeasuredDimension(viewWidth, viewHeight);
		center.x = viewWidth / 2;
		center.y = viewHeight / 2;
		
		// For a 400 by 400 view with a 10 px margin, the center is (200, 200) and maxRadius is
		// 190; the ring box is widened by half the stroke so the stroke's inner edge lies on the
		// hole's largest edge.
		maxRadius = Math.min(center.x, center.y) - circleMargin;
		arcRect.left = center.x - maxRadius - strokeWidth / 2;
		arcRect.top = center.y - maxRadius - strokeWidth / 2;
		arcRect.right = center.x + maxRadius + strokeWidth / 2;
		arcRect.bottom = center.y + maxRadius + strokeWidth / 2;

		sweepGradient = new SweepGradient(center.x, center.y, progressStartColor, progressEndColor);
	}

	@Override
	public void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// The scheduler grows the radius only while this is true, and clears it itself once the
		// radius peaks.
		visible = (visibility == VISIBLE);
	}

	/**
	 * Integer half of the margin, so 5 for a 10 px margin.
	 */
	public int getMargin() {
		return circleMargin / 2;
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Nothing here restarts the scheduler, so after detaching the hole no longer grows.
		scheduler.shutdownNow();
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawContent(canvas);
	}

	public void setTipText(String text) {
		tipText = text;
		this.postInvalidate();
	}

	/** 初始化paint，并启动圆的定位动画 */
	public final void initPaints(Context context) {
		//Note: As long as the window containing the view is visible to the user,
		// keep the device's screen turned on and bright.
		this.setKeepScreenOn(true);
		// Set before the first measure, which uses it for the ring bounds.
		strokeWidth = DeviceUtils.dpToPixel(context, 3.0f);

		textPaint = new Paint();
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setStrokeWidth(9);
		textPaint.setColor(tipTextColor);
		textPaint.setTextSize(tipTextSize);
		textPaint.setTextAlign(Paint.Align.CENTER);
		
		trackPaint = new Paint();
		trackPaint.setAntiAlias(true);
		trackPaint.setColor(getResources().getColor(R.color.half_grey));
		trackPaint.setStyle(Paint.Style.STROKE);
		trackPaint.setStrokeWidth(strokeWidth);
		trackPaint.setStrokeCap(Paint.Cap.ROUND);

		progressPaint = new Paint();
		progressPaint.setAntiAlias(true);
		progressPaint.setStyle(Paint.Style.STROKE);
		progressPaint.setStrokeWidth(strokeWidth);
		progressPaint.setStrokeCap(Paint.Cap.ROUND);

		startAnimation();
	}

	/** 圆形定位时的扩大动画。 */
	public final void startAnimation() {
		//创建线程池
		scheduler = Executors.newSingleThreadScheduledExecutor();
		//scheduleWithFixedDelay 以固定的延迟重复执行
		//参数分别是runnable，初始延迟，循环间隔，时间单位
		scheduler.scheduleWithFixedDelay(() -> {
			if (visible) {
				// Ticks run every 20 ms after a 100 ms delay; with maxRadius 190, the 15th tick
				// gives 195, which is cut to 190.
				radius += 13.0f;
				// Before onMeasure, maxRadius is 0, so no cut happens and the radius keeps
				// growing; clearing visible after the cut stops further growth.
				if (radius > maxRadius && maxRadius != 0) {
					radius = maxRadius;
					visible = false;
				}
			}
			//post一个runnable 进入消息队列
			postInvalidate();
		}, 100, 20, TimeUnit.MILLISECONDS);

	}

	/**
	 * Save and restore keep the clip from drawMask and the rotation from drawProgress out of later
	 * drawing; the ring goes last because its rotation would move the text.
	 */
	public final void drawContent(Canvas canvas) {
		canvas.save();
		drawMask(canvas);
		drawTipText(canvas);
		if (showProgress) {
			drawProgress(canvas);
		}
		canvas.restore();
	}

	public final void drawMask(Canvas canvas) {
		// The difference clip leaves all but the circle drawable, so drawColor fills only outside
		// the hole; the clip stays in force for the text and ring after it.
		Path circlePath = new Path();
		//添加圆
		circlePath.addCircle(center.x, center.y, radius, Path.Direction.CW);
		//指定非交集区域
		canvas.clipPath(circlePath, Region.Op.DIFFERENCE);
		//指定矩形
		canvas.clipRect(0, 0, viewWidth, viewHeight);
		//画内容
		canvas.drawColor(backgroundColor);
		
	}

	public final void drawProgress(Canvas canvas) {
		//画圆环
		canvas.rotate(startAngle, center.x, center.y);
		// After the 270 degree rotation, angle 0 points to the top, so both arcs start at twelve
		// o'clock and run clockwise, with the full grey track under the gradient arc.
		canvas.drawArc(arcRect, 0, maxSweep, false, trackPaint);
		progressPaint.setShader(sweepGradient);
		//画圆圈
		canvas.drawArc(arcRect, 0, sweepAngle, false, progressPaint);
		
	}

	/** 绘制提示语 */
	public final void drawTipText(Canvas canvas) {
		if (TextUtils.isEmpty(tipText))
			return;

		int textBoxWidth = (viewWidth - 2 * circleMargin);
		int textBoxBottom = center.y - maxRadius;

		Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
		float textHeight = fontMetrics.bottom - fontMetrics.top;
		// Only the rectangle's horizontal center is used, which works out to viewWidth / 2.
		Rect rect = new Rect(circleMargin, (int) (textBoxBottom - textHeight), circleMargin + textBoxWidth, textBoxBottom);

		// The baseline lies half a text height above the circle's top: center.y 400, maxRadius 300
		// and text height 40 put it at y 80.
		canvas.drawText(tipText, rect.centerX(), center.y - maxRadius - textHeight / 2.0f, textPaint);
	}
}
