/*
 * Displays the fractal bitmap produced by the Engine of its hosting EngineActivity, with
 * one-finger panning and two-finger pinch zoom. While a finger moves, the last bitmap is redrawn
 * under a translate/scale matrix. When a drag ends, the live offset and scale are turned into a
 * new centre and radius in fractal coordinates and a new calculation starts. The engine listener
 * then installs the new bitmap, resets offset and scale to identity and reads back the engine's
 * region. init must run first, because touches and calculations use the engine and the progress
 * bar it stores.
 */
package nl.raltezo.android.fractals;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.math.BigDecimal;

import nl.raltezo.android.fractals.engine.BitmapPart;
import nl.raltezo.android.fractals.engine.Engine;
import nl.raltezo.android.fractals.engine.EngineListener;
import nl.raltezo.android.fractals.engine.Position;
import nl.raltezo.android.fractals.util.Progress;

public class FractalView extends View
{
	private final static String TAG = "FractalView";

	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	/**
	 * Gesture state: DRAG after the first finger goes down, ZOOM once a second finger is far
	 * enough from the first, NONE after a finger lifts.
	 */
	private int mode = NONE;

	private BigDecimal x;
	private BigDecimal y;
	private double radius;
	/**
	 * Fractal units per screen pixel, set after each result to radius*2 divided by the shorter
	 * view side. For example, radius 2 on a 1080x1920 view gives 4/1080, about 0.0037.
	 */
	private double zoom;
	private PointF start = new PointF();
	private PointF zoomMid = new PointF();

	/**
	 * mainOffset and mainScale hold the transform committed at the end of a gesture. offset and
	 * scale are the live values that onDraw and calcNewPosition read.
	 */
	private PointF mainOffset = new PointF();
	private PointF offset = new PointF();

	private double mainScale = 1;
	private double scale = 1;
	/**
	 * Finger spacing when the second pointer went down, used as the divisor of the pinch zoom
	 * factor.
	 */
	private double oldDist = 1;
	private BitmapPart bitmapPart = null;

	private Paint paint = new Paint();
	private Matrix matrix = new Matrix();

	private GestureDetector gd;

	protected Context context;
	ProgressBar progressBar = null;

	private EngineListener listener = new EngineListener()
	{
		public void result(Bitmap bitmap, long duration)
		{
			progressBar.setVisibility(View.GONE);
			// Reset to identity because the new bitmap already has the previous pan and zoom built
			// in.
			scale = mainScale = 1.0;
			mainOffset.set(0, 0);
			offset.set(0, 0);
			Engine engine = getEngine();
			x = engine.getX();
			y = engine.getY();
			radius = engine.getRadius();
			bitmapPart = new BitmapPart(bitmap, x, y, scale);
			int w = getWidth();
			int h = getHeight();
			int s = w > h ? h : w;
			getEngineActivity().updateShareIntent();
			zoom = radius * 2.0 / s;
			// Optional toast showing the calculation time, converted from milliseconds to seconds.
			if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("msg_duration", false))
				Toast.makeText(context.getApplicationContext(),
						String.format(getResources().getString(R.string.msg_seconds), duration / 1000.0),
						Toast.LENGTH_SHORT
				).show();
			invalidate();
		}

		public Progress getProgress()
		{
			return new Progress()
			{

				public synchronized void setMax(int max)
				{
					progressBar.setMax(max);
				}

				public synchronized void setProgress(int lines, Bitmap b)
				{
					progressBar.setProgress(lines);
				}
			};
		}
	};

	private Handler handler = new Handler();
	/**
	 * Hides the hosting activity's action bar when run.
	 */
	private Runnable timedHideTask = new Runnable()
	{
		public void run()
		{
			getEngineActivity().findViewById(R.id.action_bar).setVisibility(View.GONE);
		}
	};

	public FractalView(Context context)
	{
		super(context);
		this.context = context;
		initGestureDetector(context);
	}

	public FractalView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		initGestureDetector(context);
	}

	public FractalView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.context = context;
		initGestureDetector(context);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		bitmapPart = null;
	}

	private void initGestureDetector(Context context)
	{
		gd = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public void onLongPress(MotionEvent e)
			{
				getEngineActivity().properties();
			}

			@Override
			public boolean onDoubleTap(MotionEvent e)
			{
				return false;
			}
		});
	}

	private Engine getEngine()
	{
		EngineActivity engineActivity = getEngineActivity();
		if (engineActivity == null)
			return null;
		return engineActivity.getEngine();
	}

	private EngineActivity getEngineActivity()
	{
		if (context == null)
			return null;
		if (context instanceof EngineActivity)
			return (EngineActivity) context;
		else if (context instanceof ContextWrapper)
			return (EngineActivity) ((ContextWrapper) context).getBaseContext();
		return null;
	}

	public void init(final ProgressBar progressBar)
	{
		Engine engine = getEngine();
		this.progressBar = progressBar;
		x = engine.getX();
		y = engine.getY();
		radius = engine.getRadius();
		mainScale = 1.0;
		scale = 1.0;
		mainOffset.set(0, 0);
		offset.set(0, 0);
		setClickable(true);
		setOnTouchListener(new OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				// Until the first bitmap arrives, gestures are ignored, though the gesture
				// detector below still sees every event.
				if (bitmapPart != null)
					switch (event.getAction() & MotionEvent.ACTION_MASK)
					{
						case MotionEvent.ACTION_DOWN:
							start.set(event.getX(), event.getY());
							Log.d(TAG, "mode=DRAG");
							mode = DRAG;
							break;
						case MotionEvent.ACTION_POINTER_DOWN:
							oldDist = spacing(event);
							Log.d(TAG, "oldDist=" + oldDist);
							// Spacings of 10 px or less are skipped so that a tiny divisor cannot
							// produce a wild zoom ratio.
							if (oldDist > 10f)
							{
								midPoint(zoomMid, event);
								mode = ZOOM;
								Log.d(TAG, "mode=ZOOM");
							}
							break;
						case MotionEvent.ACTION_UP:
							int dx = (int) Math.abs(event.getX() - start.x);
							int dy = (int) Math.abs(event.getY() - start.y);
							// A lift within 8 px of the start on both axes counts as a click; for
							// example, a move of (5,3) is a click. Anything larger commits the
							// offset and starts a new calculation.
							if (dx < 8 && dy < 8)
								performClick();
							else
							{
								mainOffset.x = offset.x;
								mainOffset.y = offset.y;
								calcNewPosition();
								mode = NONE;
							}
							Log.d(TAG, "mode=NONE");
							mode = NONE;
							mainScale = scale;
							break;
						case MotionEvent.ACTION_POINTER_UP:
							Log.d(TAG, "mode=NONE");
							mode = NONE;
							mainOffset.set(offset.x, offset.y);
							mainScale = scale;
							break;
						case MotionEvent.ACTION_MOVE:
							cancelCalc();
							if (mode == DRAG)
							{
								// Screen movement is divided by mainScale because onDraw scales
								// after translating, so the offset is kept in unscaled bitmap
								// pixels.
								offset.set((float) (mainOffset.x + (event.getX(0) - start.x) / mainScale),
										(float) (mainOffset.y + (event.getY(0) - start.y) / mainScale)
								);
								invalidate();
							}
							else if (mode == ZOOM)
							{
								double newDist = spacing(event);
								if (newDist > 10f)
								{
									// The factor is relative to the spacing at pinch start, so
									// fingers moving from 200 to 300 px apart give 1.5 times
									// mainScale.
									zoom(zoomMid.x, zoomMid.y, newDist / oldDist);
									invalidate();
								}
							}
							break;
					}
				// Every event reaches the gesture detector, whose long press opens the activity's
				// properties.
				gd.onTouchEvent(event);
				return true;
			}
		});
	}

	/**
	 * Shifts the offset so that the point under (cx, cy) stays fixed while scaling. dx1 and dy1
	 * are the point's fraction from the view centre, between -0.5 and 0.5. For example, w=1000,
	 * mainScale 1, cx=750 and factor 2 give dx1=0.25 and move offset.x by -(1000-500)*0.25 = -125.
	 */
	protected void zoom(float cx, float cy, double zoomFactor)
	{
		double w = getWidth();
		double h = getHeight();
		double ws = w / mainScale;
		double hs = h / mainScale;
		double dx1 = cx;
		double dy1 = cy;
		dx1 /= w;
		dy1 /= h;
		dx1 -= 0.5;
		dy1 -= 0.5;
		offset.set((float) (mainOffset.x - (ws - ws / zoomFactor) * dx1),
				(float) (mainOffset.y - (hs - hs / zoomFactor) * dy1)
		);
		scale = mainScale * zoomFactor;
	}

	protected void calcNewPosition()
	{
		// The pixel offset times zoom gives the shift in fractal units. It is subtracted because
		// dragging the picture right moves the visible centre left. Dividing the radius by scale
		// narrows the region when zooming in, and the new position is recorded in the history.
		gotoPos(x.subtract(new BigDecimal(offset.x * zoom)),
				y.subtract(new BigDecimal(offset.y * zoom)),
				radius / scale, true, false
		);
	}

	private void startCalc(BigDecimal x, BigDecimal y, double radius)
	{
		// cancelCalc always returns true, so a new calculation always follows the cancel of any
		// running one.
		if (cancelCalc())
		{
			Engine engine = getEngine();
			engine.setRegion(x, y, radius);
			progressBar.setProgress(0);
			if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_progress", true))
				progressBar.setVisibility(View.VISIBLE);
			// Renders at the current view size, using RenderScript unless the "use_render_script"
			// preference is off.
			engine.calc(listener,
					getWidth(), getHeight(),
					PreferenceManager.getDefaultSharedPreferences(context).getBoolean("use_render_script", true),
					true
			);
		}
	}

	public void gotoPos(BigDecimal x, BigDecimal y, double radius, boolean history, boolean clear)
	{
		if (history)
			getEngineActivity().addHistory(new Position(x, y, radius));
		// Clearing drops the old bitmap, so nothing is drawn and touches are ignored until the new
		// result arrives.
		if (clear)
			bitmapPart = null;
		startCalc(x, y, radius);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		Log.d(TAG, "Size changed " + this);
		super.onSizeChanged(w, h, oldw, oldh);
		// Recalculates when there is no bitmap yet or the view grew on either axis; shrinking
		// keeps the existing bitmap.
		if (bitmapPart == null || w > oldw || h > oldh)
			calcNewPosition();
	}


	private double spacing(MotionEvent event)
	{
		double x = event.getX(0) - event.getX(1);
		double y = event.getY(0) - event.getY(1);
		return Math.sqrt(x * x + y * y);
	}

	private void midPoint(PointF point, MotionEvent event)
	{
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		canvas.drawColor(0xff222222);
		if (bitmapPart != null && bitmapPart.getBitmap() != null)
		{
			int w = getWidth();
			int h = getHeight();
			int bw = bitmapPart.getBitmap().getWidth();
			int bh = bitmapPart.getBitmap().getHeight();
			// s becomes the ratio of the bitmap's shorter side to the view's shorter side. The
			// translate centres the bitmap on the view, and the postScale about the view centre
			// divides by s so the bitmap fits. For example, a bitmap with a 2160 shorter side on a
			// 1080 view gives s=2, drawn at 0.5 when scale is 1.
			double bs = bw > bh ? bh : bw;
			double s = w > h ? h : w;
			s = bs / s;
			matrix.setTranslate(offset.x - (bw - w) / 2.0F, offset.y - (bh - h) / 2.0F);
			matrix.postScale((float) (scale / s), (float) (scale / s), w / 2, h / 2);
			canvas.drawBitmap(bitmapPart.getBitmap(), matrix, paint);
		}
	}

	private boolean cancelCalc()
	{
		 if (getEngine() != null)
			getEngine().cancel();
		return true;
	}

	public Bitmap getBitmap()
	{
		return bitmapPart != null ? bitmapPart.getBitmap() : null;
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig)
	{
		Log.d(TAG, "ConfigurationChanged " + this);
		super.onConfigurationChanged(newConfig);
	}
}
