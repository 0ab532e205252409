/*
 * Base for a drawable layer that keeps its position, rotation, scale, skew and color in small
 * float arrays, animates each with its own Interpolator, and turns them into an android Matrix and
 * a Paint for subclasses to draw with. Each tick, update advances the running tweens and measures
 * whether each moved enough to matter. It then applies any modifier callbacks the game code
 * attached, rebuilds the matrix if something changed and finally calls onUpdate. Setters either
 * jump a value at once through a zero-length tween or start a timed tween that later update calls
 * carry out.
 */
package app.oblaro;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import app.pelrovio.GameController;

public abstract class SpriteLayer
{
	/**
	 * Indexed by the argument of setBlendMode; MODE_NAMES lists the same modes in the same order,
	 * plus None at 16.
	 */
	private static final Xfermode[] MODES = new Xfermode[]
	                                                     {
			new PorterDuffXfermode(Mode.CLEAR),
			new PorterDuffXfermode(Mode.SRC),
			new PorterDuffXfermode(Mode.DST),
			new PorterDuffXfermode(Mode.SRC_OVER),
			new PorterDuffXfermode(Mode.DST_OVER),
			new PorterDuffXfermode(Mode.SRC_IN),
			new PorterDuffXfermode(Mode.DST_IN),
			new PorterDuffXfermode(Mode.SRC_OUT),
			new PorterDuffXfermode(Mode.DST_OUT),
			new PorterDuffXfermode(Mode.SRC_ATOP),
			new PorterDuffXfermode(Mode.DST_ATOP),
			new PorterDuffXfermode(Mode.XOR),
			new PorterDuffXfermode(Mode.DARKEN),
			new PorterDuffXfermode(Mode.LIGHTEN),
			new PorterDuffXfermode(Mode.MULTIPLY),
			new PorterDuffXfermode(Mode.SCREEN),
	                                                     };
	
	public static final String[] MODE_NAMES = {
		"Clear","Src","Dst","SrcOver","DstOver","SrcIn","DstIn",
		"SrcOut","DstOut","SrcATop","DstATop","Xor","Darken",
		"Lighten","Multiply","Screen","None"
	};
	
	// state:
	
	private boolean enabled = true;

	private PointModifier offsetModifier = null;  // coder has assigned a function by which a layer
	private ValueModifier rotationModifier = null;               // is modified in real-time
	private PointModifier scaleModifier = null;
	private PointModifier skewModifier = null;
	private QuadModifier colorModifier = null;

	private float drawOrder = -1;
	
	protected boolean untransformed = true; // true while the matrix is the identity (nothing to transform)
	
	/**
	 * The offset modifier returns a delta added to the position for one frame; the rotation, scale
	 * and skew modifiers return absolute values that replace the current ones.
	 */
	public interface PointModifier
	{
		public abstract float[] apply(float elapsed, float x, float y);
	}

	public interface ValueModifier
	{
		public abstract float[] apply(float elapsed, float v);
	}

	/**
	 * Receives and returns the four channels in the order of the color array.
	 */
	public interface QuadModifier
	{
		public abstract float[] apply(float elapsed, float f,float g,float h,float i);
	}

	// transformation data (will get written to Matrix):
	
	private float[] rotation = new float[]{0};             // rotation in degrees
	private float[] translation = new float[]{0, 0};       // location
	private float[] scale = new float[]{1, 1};             // scale x,y
	private float[] skew = new float[]{0, 0};              // x,y
	private float[] color = new float[]{1, 1, 1, 1};       // channels, passed to Paint.setARGB in this order
	private float[] pivot = new float[]{0, 0};             // pivot point for scale and rotation
	protected int frameWidth = 0;
	protected int frameHeight = 0;
	
	private Matrix matrix = new Matrix();    // transformation data derived from trans.,rot.,etc.
	
	protected Paint paint = new Paint();     // paint used for drawing; its color is set by applyColor()
	
	protected Interpolator rotationTween;  // interpolator for various transformation values.
	protected Interpolator positionTween;
	protected Interpolator scaleTween;
	protected Interpolator skewTween;
	protected Interpolator colorTween;

	/**
	 * Shared scratch: each tween check overwrites them, and the offset modifier finally uses them
	 * to hold the base position until the matrix is built.
	 */
	private float prevX = 0;               // previous values for change detection
	private float prevY = 0;
	
	private float dx0 = 0;                 // delta values for change detection
	private float dy0 = 0;
	private float dx = 0;
	private float dy = 0;
	private float dz = 0;
	private float dw = 0;
	
	/**
	 * Offset the modifier applied in this tick, cleared at the start of each update; getX and getY
	 * add it to the base position.
	 */
	private float trackDx = 0;
	private float trackDy = 0;

	private String name;                    // layer name

	/**
	 * offsetChanged marks that translation holds a temporary offset that must be undone after
	 * refreshMatrix.
	 */
	private boolean changed = false;
	private boolean offsetChanged = false;
	
	//--------------------------------------------------------------------

	public SpriteLayer(String name)
	{
		super();
		
		this.name = name;

		// initialize matrix:
		
		matrix.reset();
		
		// create/assign interpolators to 'state' objects:
		
		rotationTween = new Interpolator(rotation);
		// Each tween writes directly into the array it is given, so these arrays must stay the
		// same objects. rotationTween writes into rotation[0].
		positionTween = new Interpolator(translation);
		scaleTween = new Interpolator(scale);
		skewTween = new Interpolator(skew);
		colorTween = new Interpolator(color);
		
		// initialize color:
		
		applyColor();
	}

	//====================================================================

	public void update(float elapsed)
	{
		trackDx = 0;
		trackDy = 0;

		// OPT: update matrix only if some important fields changed...
		
		if (rotationTween.isRunning())
		{
			// Once an earlier step has set changed, the later ones skip the measurement and just
			// advance.
			if (!changed)
			{
				// measure; update;
				prevX = rotationTween.current[0];
				rotationTween.update(elapsed);
				
				dx0 = prevX - rotationTween.current[0];
				// Thresholds are 0.05 for rotation and 0.0001 for scale and skew; any position step
				// counts. Smaller steps do not mark the matrix for rebuilding.
				if ((dx0 >= 0.05) || (dx0 <= -0.05))
					changed = true;
			}
			else
			{
				rotationTween.update(elapsed);
			}
		}
		
		if (positionTween.isRunning())
		{
			if (!changed)
			{
				// measure; update;
				prevX = positionTween.current[0];
				prevY = positionTween.current[1];
				positionTween.update(elapsed);
				
				dx0 = prevX - positionTween.current[0];
				dy0 = prevY - positionTween.current[1];
				if ((dx0 != 0) || (dy0 != 0))
					changed = true;
			}
			else
			{
				positionTween.update(elapsed);
			}
		}

		if (scaleTween.isRunning())
		{
			if (!changed)
			{
				// measure; update;
				prevX = scaleTween.current[0];
				prevY = scaleTween.current[1];
				scaleTween.update(elapsed);
				
				dx0 = prevX - scaleTween.current[0];
				dy0 = prevY - scaleTween.current[1];
				if ((dx0 >= 0.0001) || (dx0 <= -0.0001))
					changed = true;
				else
					if ((dy0 >= 0.0001) || (dy0 <= -0.0001))
						changed = true;
						
			}
			else
			{
				scaleTween.update(elapsed);
			}
		}
		
		if (skewTween.isRunning())
		{
			if (!changed)
			{
				// measure; update;
				prevX = skewTween.current[0];
				prevY = skewTween.current[1];
				skewTween.update(elapsed);

				dx0 = prevX - skewTween.current[0];
				dy0 = prevY - skewTween.current[1];
				if ((dx0 >= 0.0001) || (dx0 <= -0.0001))
					changed = true;
				else
					if ((dy0 >= 0.0001) || (dy0 <= -0.0001))
						changed = true;
			}
			else
			{
				skewTween.update(elapsed);
			}
		}

		// Color is measured against the paint itself, with channels read in the order applyColor
		// writes them (alpha first) and dx0 and dy0 reused as scratch. The paint is rewritten only
		// when a channel moves by at least 0.003, just under one 8-bit step of 1/255, about
		// 0.0039.
		if (colorTween.isRunning())
		{
				// measure; update;
				prevX = paint.getAlpha() / 255f;
				prevY = Color.red(paint.getColor()) / 255f;
				dx0 = Color.green(paint.getColor()) / 255f;
				dy0 = Color.blue(paint.getColor()) / 255f;
				colorTween.update(elapsed);
				
				dx = prevX - colorTween.current[0];
				dy = prevY - colorTween.current[1];
				dz = dx0 - colorTween.current[2];
				dw = dy0 - colorTween.current[3];
				
				if ((dx >= 0.003) || (dx <= -0.003))
					applyColor();
				else if ((dy >= 0.003) || (dy <= -0.003))
					applyColor();
				else if ((dz >= 0.003) || (dz <= -0.003))
					applyColor();
				else if ((dw >= 0.003) || (dw <= -0.003))
					applyColor();
		}
		
		// apply any modifiers control logic might have attached:
		
		if (offsetModifier != null)
		{
			// Any exception, including one from a null result, is logged and the modifier is
			// dropped, so one bad callback does not fail on every later frame.
			try
			{
				// evaluate offset result...
				float[] retVal = offsetModifier.apply(elapsed, translation[0], translation[1]);
				// A zero offset counts as no change, so the matrix is not rebuilt for it.
				if (retVal.length >= 2 && !(retVal[0] == 0 && retVal[1] == 0))
				{
					changed = true;
					offsetChanged = true;
					
					// record previous values for later...
					prevX = translation[0];
					prevY = translation[1];
	
					// apply 'controlledaction' offsets...
					translation[0] = translation[0] + retVal[0];
					translation[1] = translation[1] + retVal[1];
					
					trackDx = retVal[0];
					trackDy = retVal[1];
				}
			}
			catch (Exception e)
			{
				// assume callback returned garbage or an exception!
				GameController.logError(e);
				offsetModifier = null;
			}				
		}

		if (rotationModifier != null)
		{
			try
			{
				// evaluate rotation result...
				float[] retVal = rotationModifier.apply(elapsed, rotation[0]);
				if (retVal.length >= 1 && !(retVal[0] == rotation[0]))
				{
					changed = true;
	
					// apply 'controlledaction' offsets...
					rotation[0] = retVal[0];
				}
			}
			catch (Exception e)
			{
				// assume callback has returned garbage rather than a 1 float array
				GameController.logError(e);
				rotationModifier = null;
			}
		}
		
		if (scaleModifier != null)
		{
			try
			{
				// evaluate scale result...
				float[] retVal = scaleModifier.apply(elapsed, scale[0], scale[1]);
				if (retVal.length >= 2 && !(retVal[0] == scale[0] && retVal[1] == scale[1]))
				{
					changed = true;
	
					// apply 'controlledaction' offsets...
					scale[0] = retVal[0];
					scale[1] = retVal[1];
				}
			}
			catch (Exception e)
			{
				// assume callback has returned garbage rather than a 2 float array
				GameController.logError(e);
				scaleModifier = null;
			}
		}
		
		if (skewModifier != null)
		{
			try
			{
				// evaluate skew result...
				float[] retVal = skewModifier.apply(elapsed, skew[0], skew[1]);
				if (retVal.length >= 2 && !(retVal[0] == skew[0] && retVal[1] == skew[1]))
				{
					changed = true;
	
					// apply 'controlledaction' offsets...
					skew[0] = retVal[0];
					skew[1] = retVal[1];
				}
			}
			catch (Exception e)
			{
				// assume callback has returned garbage rather than a 2 float array
				GameController.logError(e);
				skewModifier = null;
			}
		}
		
		if (colorModifier != null)
		{
			try
			{
				// evaluate color result...
				float[] retVal = colorModifier.apply(elapsed, color[0], color[1], color[2], color[3]);
				// Shorter results are ignored, and changes under 0.003 per channel leave both
				// color and paint untouched.
				if (retVal.length >= 4)
				{
					dx = retVal[0] - color[0];
					dy = retVal[1] - color[1];
					dz = retVal[2] - color[2];
					dw = retVal[3] - color[3];
					
					if ((dx >= 0.003) || (dx <= -0.003) ||
					    (dy >= 0.003) || (dy <= -0.003) ||
					    (dz >= 0.003) || (dz <= -0.003) ||
					    (dw >= 0.003) || (dw <= -0.003))
					{
						// apply 'controlledaction' result...
						for (int i=0; i<4; i++)
							color[i] = retVal[i];
						
						applyColor();
					}
				}
			}
			catch (Exception e)
			{
				// assume callback has returned garbage rather than a 4 float array
				GameController.logError(e);
				colorModifier = null;
			}
		}

		// if matrix has changed, recalculate it now, at this point in time:
		
		if (changed)
		{
			refreshMatrix();
			if (offsetChanged)
			{
				translation[0] = prevX;
				translation[1] = prevY;
				offsetChanged = false;
			}
		}
			
		// Subclass hook, run after all state for this tick has been applied.
		this.onUpdate(elapsed);
	}

	//--------------------------------------------------------------------

	public void refreshMatrix()
	{
		// Translation does not count toward identity: a layer that is only moved keeps a reset
		// matrix and untransformed stays true.
		matrix.reset();
		
		untransformed = isIdentity();
		
		if (untransformed)
			return;
		
		// Steps run in the order scale about the pivot, skew, rotation about the pivot, then
		// translation. Pivot and translation are multiplied by GameController.textureScale, e.g.
		// pivot 10 with textureScale 2 pivots at 20.
		matrix.setScale(scale[0], scale[1], pivot[0] * GameController.textureScale, pivot[1] * GameController.textureScale);
		matrix.postSkew(skew[0],skew[1]);
		matrix.postRotate(rotation[0], pivot[0] * GameController.textureScale, pivot[1] * GameController.textureScale);
		matrix.postTranslate(translation[0] * GameController.textureScale, translation[1] * GameController.textureScale);
	}
	
	//--------------------------------------------------------------------

	private boolean isIdentity()
	{
		return (scale[0] == 1 && scale[1] == 1 && rotation[0] == 0 &&
			    skew[0] == 0 && skew[1] == 0);
	}

	//--------------------------------------------------------------------

	public void applyColor()
	{
		int r;
		int g;
		int b;
		int a;

		// apply new color to the paint:

		r = (int)(color[0] * 255);
		if (r > 255) r = 255;
		if (r < 0) r = 0;

		g = (int)(color[1] * 255);
		if (g > 255) g = 255;
		if (g < 0) g = 0;

		b = (int)(color[2] * 255);
		if (b > 255) b = 255;
		if (b < 0) b = 0;

		a = (int)(color[3] * 255);
		if (a > 255) a = 255;
		if (a < 0) a = 0;
		
		paint.setARGB(r, g, b, a);
	}
	
	//--------------------------------------------------------------------
	
	public abstract void reset();
	
	public void moveTo(float x, float y, float time)
	{
		this.moveTo(x, y, time, Interpolator.LINEAR);
	}

	public void setPosition(float x, float y)
	{
		// Compares with the tween's current values, which a zero-length start sets together with
		// translation.
		if ((positionTween.current[0] != x) || (positionTween.current[1] != y))
		{
			// Zero duration writes x and y into translation at once and ends any running move.
			positionTween.start(0, x, y);
			refreshMatrix();
		}
	}

	public void setScale(float x, float y)
	{
		if ((scaleTween.current[0] != x) || (scaleTween.current[1] != y))
		{
			scaleTween.start(0, x, y);
			refreshMatrix();
		}
	}

	//====================================================================
	// getters / setters
	
	public int getFrameHeight()
	{
		return frameHeight;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
	
	public Matrix getMatrix()
	{
		return matrix;
	}

	public String getName()
	{
		return name;
	}

	public Paint getPaint()
	{
		return paint;
	}

	public int getFrameWidth()
	{
		return frameWidth;
	}
	
	public float getX()
	{
		return translation[0] + trackDx;
	}
	
	public float getBaseX()
	{
		return translation[0];
	}
	
	public float getY()
	{
		return translation[1] + trackDy;
	}
	
	public float getBaseY()
	{
		return translation[1];
	}
	
	public final float getDrawOrder()
	{
		return drawOrder;
	}

	public boolean isColorAnimating()
	{
		return colorTween.isRunning();
	}

	public boolean isUntransformed()
	{
		return untransformed;
	}
	
	//====================================================================
	// draw and animation

	public abstract void draw (Canvas c);
	
	public void onUpdate(float elapsed)
	{ }
	
	/**
	 * The move begins from the present translation and is carried out by later update calls.
	 */
	public void moveTo(float x, float y, float time, int mode)
	{
		positionTween.setMode(mode);
		positionTween.start(time, x, y);
	}

	public void setPivot(float x, float y)
	{
		if ((pivot[0] != x) || (pivot[1] != y))
		{
			pivot[0] = x;
			pivot[1] = y;
			
			refreshMatrix();
		}
	}

	public void setRotation(float angle)
	{
		if (rotationTween.current[0] != angle)
		{
			rotationTween.start(0, angle);
			refreshMatrix();
		}
	}

	public void rotateTo(float angle, float time, int mode)
	{
		rotationTween.setMode(mode);
		rotationTween.start(time, angle);
	}

	public void setColor(float r, float g, float b, float a, float time)
	{
		this.setColor(r, g, b, a, time, Interpolator.LINEAR);
	}
	
	public final void setDrawOrder(float order)
	{
		this.drawOrder = order;
	}

	public void setColor(float r, float g, float b, float a, float time, int mode)
	{
		colorTween.setMode(mode);
		colorTween.start(time, r, g, b, a);
	}

	public void setColor(float r, float g, float b, float a)
	{

		if ((this.color[0] != r) ||
		    (this.color[1] != g) ||
		    (this.color[2] != b) ||
		    (this.color[3] != a))
		{
			// The zero-length start writes straight into color, and applyColor then pushes it into
			// the paint, since update touches the paint only while a tween is running.
			colorTween.start(0, r, g, b, a);
			applyColor();
		}
	}

	/**
	 * 0 to 15 choose an entry of MODES and 16 clears the transfer mode; any other value falls
	 * outside MODES and throws.
	 */
	public void setBlendMode(int mode)
	{
		if (mode == 16)
			paint.setXfermode(null);
		else
			paint.setXfermode(MODES[mode]);
	}

}
