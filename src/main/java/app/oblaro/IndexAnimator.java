/*
 * Steps an integer frame index through an inclusive range at a fixed rate in frames per second.
 * The caller sets the range, starts a run with play, then feeds elapsed seconds to advance each
 * tick and reads getIndex. A run goes up, goes down or bounces, and either loops forever or stops
 * after a set number of passes.
 */
package app.oblaro;

public class IndexAnimator
{
	public final static int STOP = 0;
	public final static int FORWARD = 1;
	public final static int BACKWARD = 2;	
	public final static int FORWARD_BACKWARD = 3;
	
	private int index;
	private int step;
	private int length;
	
	private float rate;
	private int lowerBound, upperBound;
	private float accumulator;
	
	private int loopMode;

	private int repeatsLeft;
	private boolean playing;

	
	public IndexAnimator(int length)
	{
		this.length = length;
		
		rate = 25;
		lowerBound = 0;
		upperBound = this.length-1;
		accumulator = length;
		loopMode = STOP;
		
		repeatsLeft = 1;
		playing = false;
	}

	public void setRange(int lower, int upper)
	{
		if (upper < lower)
		{
			int x = upper;
			upper = lower;
			lower = x;
		}
		
		// Only the top is clamped to length-1; both bounds are inclusive.
		lowerBound = Math.min(length-1, lower);
		upperBound = Math.min(length-1, upper);
	}
	
	public void play(int mode, int reps)
	{
		if (length == 0)
		{
			stop();
			return;
		}
		
		// switch to selected mode:
		
		accumulator = 0;

		// STOP returns after zeroing the accumulator, leaving index, loop mode and the playing
		// flag as they were.
		if (mode == STOP)
			return;
		else if ((mode == FORWARD) ||
		         (mode == FORWARD_BACKWARD))
		{
			// FORWARD and FORWARD_BACKWARD start at lowerBound going up; BACKWARD starts at
			// upperBound going down.
			index = lowerBound;
			step = 1;
		}
		else
		{
			index = upperBound;
			step = -1;
		}
		
		loopMode = mode;
		// reps 0 loops forever; reps n plays the range n times, e.g. FORWARD over 0..2 with reps 2
		// shows 0,1,2,0,1,2 and stops at 2.
		repeatsLeft = reps;
		
		playing = true;
	}
	
	public void stop()
	{
		playing = false;
	}
	
	public void setRate(float r)
	{
		if (r >= 0)
			rate = r;
	}
	
	public int getIndex()
	{
		return index;
	}
	
	public void advance(float elapsedSeconds)
	{
		if (!playing)
			return;
		
		accumulator += elapsedSeconds;
		float t = 1.0f / rate;    // frame update interval in seconds...
		
		// loop update:
		
		int tempIndex = index;
		
		// Strict comparison: at rate 25 the interval is 0.04 s, so advance(0.1) moves two frames
		// and carries 0.02 s into the next call.
		while (accumulator > t)
		{
			// advance one #frame:
			tempIndex = index + step;
			
			// check bounds condition:
			
			if (loopMode == FORWARD)
			{
				if (tempIndex > upperBound)
				{
					if (repeatsLeft == 0)
					{
						index = lowerBound;       // non-terminating loop...
					}
					else
					{
						if (repeatsLeft-1 == 0)
							stop();
						else
						{
							index = lowerBound;
							repeatsLeft--;     // one more loop passed!
						}
					}
				}
				else
				{
					index = tempIndex;
				}
			}

			if (loopMode == BACKWARD)
			{
				if (tempIndex < lowerBound)
				{
					if (repeatsLeft == 0)
					{
						index = upperBound;         // non-terminating loop...
					}
					else
					{
						if (repeatsLeft-1 == 0)
							stop();
						else
						{
							index = upperBound;
							repeatsLeft--;     // one more loop passed!
						}
					}
				}
				else
				{
					index = tempIndex;
				}
			}
			
			if (loopMode == FORWARD_BACKWARD)
			{
				// Only the bounce off lowerBound uses up a repeat, while the turn at upperBound is
				// free; over 0..3 the sequence is 0,1,2,3,2,1,0,1 with no turn frame shown twice.
				if (tempIndex < lowerBound)
				{
					step = 1;
					if (repeatsLeft == 0)
					{
						index = Math.min(lowerBound+1, upperBound);
					}
					else if (repeatsLeft-1 == 0)
					{
						stop();
					}
					else
					{
						index = Math.min(lowerBound+1, upperBound);   // skip 'bounce' frame...
						repeatsLeft--;
					}
				}
				else
				if (tempIndex > upperBound)
				{
					step = -1;
					index = Math.max(lowerBound, upperBound-1);      // skip 'bounce' frame...
				}
				else
				{
					index = tempIndex;
				}
			}
						
			accumulator -= t;
		}
	}
	
	public boolean isStopped()
	{
		return playing == false;
	}
}
