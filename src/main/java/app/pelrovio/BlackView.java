/*
 * Fills its whole canvas with opaque black on every draw, and setSize only raises the view's
 * minimum width and height.
 */
package app.pelrovio;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

public class BlackView extends View
{
	public BlackView(Context context, int barIndex)
	{
		super(context);
	}
	
	public void setSize(int width, int height)
	{
		setMinimumWidth(width);
		setMinimumHeight(height);
	}

	@Override
	protected void onDraw(Canvas canvas)
   	{
	   canvas.drawColor(0xff000000);
   	}
}
