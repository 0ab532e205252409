/*
 * Eases up to four float channels from a start value to an end value over a duration, writing each
 * step into current and, if set, into a caller-owned target array. Each start overload packs its
 * arguments into the shared scratch buffer and hands them to begin. update is then called with
 * elapsed seconds until isRunning turns false.
 */
package app.oblaro;

public class Interpolator
{
	public static final int LINEAR = 0;
	public static final int SINE_INOUT = 1;
	public static final int QUAD_IN = 2;
	public static final int QUAD_OUT = 3;
	public static final int QUAD_INOUT = 4;

	private int mode = LINEAR;
	/**
	 * Must hold at most 4 entries, since copies run over target.length into the 4-slot arrays.
	 */
	private float[] target = null; 
	private float duration = 0;
	private float remaining = 0;
	public float[] current = new float[4];
	public float[] start = new float[4];
	public float[] end = new float[4];
	private float[] scratch = new float[4];
	private float[] delta = new float[4];
	
	
	public Interpolator()
	{ }

	public Interpolator(float[] target)
	{
		setTarget(target);
	}
	
	public void setTarget(float[] target)
	{
		this.target = target;
	}
	
	public void setMode(int mode)
	{
		this.mode = mode;
	}

	public boolean isRunning()
	{
		return remaining > 0;
	}
	
	public void start(float dur, float x, float y)
	{
		scratch[0] = x;
		scratch[1] = y;
		begin(dur, scratch, 2);
	}

	public void start(float dur, float x)
	{
		scratch[0] = x;
		begin(dur, scratch, 1);
	}

	public void start(float dur, float r, float g, float b, float a)
	{
		scratch[0] = r;
		scratch[1] = g;
		scratch[2] = b;
		scratch[3] = a;
		begin(dur, scratch, 4);
	}
	
	private void begin (float dur, float[] vals, int n)
	{
		this.duration = dur;
		this.remaining = duration;
		
		int i;

		// Zero duration jumps straight to the values, and since remaining is 0 the interpolator is
		// not running afterwards.
		if (duration == 0)
		{
			for (i=0; i<n; i++)
				current[i] = vals[i];
			for (i=0; i<n; i++)
				start[i] = vals[i];
				for (i=0; i<n; i++)
					end[i] = vals[i];

			if (target != null)
				for (i=0; i<target.length; i++)
					target[i] = current[i];
		}
		else
		{
			// The run starts from the target's present value, so a new start in mid-run continues
			// from where the old one left off.
			if (target != null)
			{
				for (i=0; i<target.length; i++)
					start[i] = target[i];
			}
			else
			{
				for (i=0; i<current.length; i++)
					start[i] = current[i];
			}
			for (i=0; i<n; i++)
				end[i] = vals[i];
		}
		
	}

	public void update(float elapsed)
	{
		if (!isRunning())
			return;
		
		if (remaining == 0)
		{
			if (mode == QUAD_INOUT)
				return;
			
			if (target != null)
				for (int i=0; i<target.length; i++)
					current[i] = target[i];
			
			return;
		}
		
		remaining -= elapsed;
		if (remaining < 0)
			remaining = 0;
		
		// Example: duration 2 after 0.5 s gives remaining 1.5 and f 0.25, so LINEAR gives 0.25,
		// QUAD_IN 0.0625 and QUAD_OUT 0.4375.
		float f = (1.0f - remaining / duration);  // f: time passage (0 - 1)
		
		// calculate delta for interpolation:
		
		for (int i=0; i<4; i++)
			delta[i] = end[i] - start[i];
		
		float b = 0;
		
		// figure out new current[] vals fraction...
		
		switch (mode)
		{
			case SINE_INOUT:
				b = 0.5f - (float)Math.cos(f * Math.PI) / 2;
				break;
			case QUAD_IN:
				b = f * f;
				break;
			case QUAD_OUT:
				b = f * (2 - f);
				break;
			case QUAD_INOUT:
				// This curve is 1 at f 0.5 and 0 again at f 1, so the value reaches end halfway
				// and is back at start when the run ends. An unknown mode leaves b at 0 and holds
				// start.
				b = -4 * (f-0.5f) * (f-0.5f) + 1;
				break;
			case LINEAR:
				b = f;
				break;
		}
		
		for (int i=0; i<4; i++)
			current[i] = start[i] + delta[i] * b;
		
		if (target != null)
			for (int i=0; i<target.length; i++)
				target[i] = current[i];
	}
	
}
