package app.oblaro;

import android.graphics.Canvas;
import android.graphics.Paint;

import app.pelrovio.GameController;

public class TextBlock 
{

	public int posX, posY;
	public String text = "";
	public Paint paint = new Paint();
	
	/**
	 * Draws the text at posX,posY (game units, the first baseline), one line per '\n'.
	 */
	public void draw(Canvas g)
	{
		float y = posY * GameController.textureScale;
		for (String line : text.split("\n"))
		{
			g.drawText(line, posX * GameController.textureScale, y, paint);
			y += paint.getFontSpacing();
		}
	}
	
}
