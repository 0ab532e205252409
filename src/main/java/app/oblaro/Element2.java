package app.oblaro;

import android.graphics.Canvas;

public class Element2 
{

	public int posX, posY;
	
	public void draw(Canvas g)
	{
		throw null;
	}
	
}
