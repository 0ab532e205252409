/*
 * Draws text through the layer's paint, either as lines split from a string or as a character
 * buffer filled from an integer. setText splits on '\n' and clears the number mode, setNumber
 * fills the buffer and sets it, and draw picks between them. Transformed drawing uses the layer
 * matrix at the origin, while untransformed drawing places the text at getX/getY scaled by
 * GameController.textureScale, and each further line moves down by the font spacing.
 */
package app.oblaro;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import app.pelrovio.GameController;

public class TextSprite extends SpriteLayer 
{
	private String[] lines=null;


	private boolean useChars=false;
	private int charCount=0;
	/**
	 * setNumber fills this buffer, and charCount says how many of its chars draw uses.
	 */
	private char[] chars=new char[11];
	
	public TextSprite(String name, String text)
	{
		super(name);
		setText(text);

        getPaint().setSubpixelText(false);

		getPaint().setAntiAlias(false);


		// Ten game units, scaled to pixels.
		getPaint().setTextSize(10*GameController.textureScale);

		getPaint().setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
		getPaint().setStyle(Paint.Style.FILL_AND_STROKE);

	}

	public void setTypeface(Typeface typeface)
	{
		getPaint().setTypeface(typeface);
	}

	
	@Override
	public void reset() {
		
	}
	/**
	 * A first pass counts '\n' to size the array and a second fills it. Empty lines become a
	 * single space, e.g. "a\n\nb" gives "a", " ", "b" and "a\n" gives "a", " ". Empty text gives
	 * no lines.
	 */
	public void setText(String text)
	{
		if(text.length()==0)
		{
			lines=new String[]{};
		}else
		{
			
			// count the lines
			int st=0;
			int rem=1;
			int aux=0;
		    while(st!=-1)
		    { 
		    	st=text.indexOf('\n', aux);
		    	if(st!=-1)
		    	{	

		    		aux=st+1;
		    		rem++;
		    	}
		    }
		    lines=new String[rem];
			
		    st=0;
			if(lines.length>1)
			{

                rem=0;
                aux=0;
                while(st!=-1)
    			{
            		st=text.indexOf('\n', aux);
    			    if(st!=-1)
    			    {	
    			    	if(st>aux) 
    			    	lines[rem]=text.substring(aux, st);
    			    	else lines[rem]=" "; //blank line
    			    	
    			    	
    			    	rem++;
    			    	aux=st+1;
    			    }
    			}
                
                if(aux<text.length())lines[rem]=text.substring(aux, text.length());
                else lines[rem]=" ";
                
			}else
			{
				lines[0]=text;
			}
		
		}
		// Any new text switches draw back from the number buffer to lines.
		useChars=false;
	}

	
	public void setTextSize(float size)
	{
		getPaint().setTextSize(size*GameController.textureScale);
	}

	public void loadTypeface(String typefacepath)
	{
		Typeface tf=null;
		// An empty path keeps the current typeface.
		if(typefacepath.length()>0)
		{
			tf=Typeface.createFromAsset(GameController.activity.getAssets(), typefacepath);
		}
		if(tf!=null)
		{
			setTypeface(tf);
		}
	}

	@Override
	public void draw(Canvas canvas) 
	{
		if(!isEnabled())return;
		
		if(!isUntransformed())

		{
			canvas.save();
			canvas.setMatrix(getMatrix());
			if(!useChars)
			{
				// Spacing is truncated to whole pixels, and the first baseline sits at the origin.
				int deltayv=(int)getPaint().getFontSpacing();
	
				for(int i=0;i<lines.length;i++)
				{
					canvas.drawText(lines[i], 0, 0+(i*deltayv), getPaint());
				}
			}else
			{
				canvas.drawText(chars, 0, charCount, 0, 0, getPaint());
				
			}
			canvas.restore();
		}else
		{

			if(!useChars)
			{	
				int deltayv=(int)getPaint().getFontSpacing();
        			for(int i=0;i<lines.length;i++)
        			{
        				canvas.drawText(lines[i], this.getX()*GameController.textureScale, 0+this.getY()*GameController.textureScale+(i*deltayv), getPaint());
        			}
			}else canvas.drawText(chars, 0, charCount, this.getX()*GameController.textureScale, this.getY()*GameController.textureScale, getPaint());

		}

	}
	
	public void setNumber(int number) {
		// The count returned by AesCipher.intToChars becomes the number of buffer chars drawn.
		this.charCount = AesCipher.intToChars(number, chars, 0);
		useChars=true;
	}

}
