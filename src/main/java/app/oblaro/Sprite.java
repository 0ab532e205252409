/*
 * Draws a bitmap from the resource cache, either as one image, as a sub-rectangle of a
 * sprite-sheet bitmap, or as one of several separately cut frame bitmaps. The constructors pick a
 * loader, and that loader sets mode, frame size and a centred pivot. The constructors then set
 * bounds to one frame. setFrame picks the visible frame: for sheets it moves frameX/frameY inside
 * the single bitmap, and for separate frames it picks a list entry. draw either applies the layer
 * matrix or places the bitmap at getX/getY scaled by GameController.textureScale, and can copy
 * only the bounds rectangle once setClip is used. reset hands the cache keys back to
 * GameController.resources.
 */
package app.oblaro;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.Vector;

import app.pelrovio.GameController;

public class Sprite extends SpriteLayer {
	/**
	 * 0 means nothing loaded. 1 means a single bitmap in currentFrame (whole image, region, blank
	 * or sheet). 2 means one bitmap per frame in frames.
	 */
	private int mode=0;
	
	private Frame currentFrame=null;
	
	/**
	 * Stays null unless loadFrames reached mode 2. In that mode frameCount stays 1 and
	 * getFrameCount reports frames.size() instead.
	 */
	private Vector<Frame> frames=null;
	
	/**
	 * Number of frames in the sprite sheet
	 */
	private int frameCount=1;
	/**
	 * Number of frames in one row of the sprite sheet
	 */
	private int framesPerRow=1;
	
	/**
	 * Position of selected frame in x inside the sheet, updated by setFrame
	 */
	private int frameX=0;
	/**
	 * Position of selected frame in y inside the sheet, updated by setFrame
	 */
	private int frameY=0;
	
	/**
	 * Last pivot given to setPivot, kept so setFrame can re-apply it after a sheet frame change.
	 */
	private float posX=0;
	private float posY=0;
	

	private int frameIndex=0;
	
	/**
	 * Set by setClip and cleared by clearClip. While true, draw copies only the bounds rectangle
	 * of the frame.
	 */
	public boolean clipping=false;
	
	/**
	 * Frame-relative rectangle in game units. The constructors size it to one frame, and setClip
	 * narrows it.
	 */
	private Rect bounds=new Rect(0, 0, 0, 0);
	/**
	 * These rectangles are reused by every draw call instead of being allocated each time.
	 */
	protected Rect drawRect=new Rect();
	protected Rect srcRect=new Rect();
	private Rect clipRect=new Rect(0, 0, 0, 0);
	
	/**
	 * True when the constructor cut the image into separate bitmaps (loadFrames). draw then blits
	 * the whole current bitmap instead of a sheet sub-rectangle.
	 */
	private boolean tiled=false;
	
	public Sprite(String name,int w,int h, Bitmap.Config bf)
	{
		super(name);
		// w and h are game units, and createBlank allocates w*textureScale by h*textureScale
		// pixels.
		createBlank(w, h, bf);
        	bounds.bottom=h;
        	bounds.right=w;
        	// Zero clears every Paint flag, including anti-aliasing and bitmap filtering.
        	paint.setFlags(0);
	}
	
    public Sprite(String name, String image)
    {
    	super(name);
        loadImage(image, false);
        if(getBitmap()!=null)
        {
        	// Cache bitmaps are in pixels, so integer division by textureScale gives game units,
        	// e.g. 64 px at scale 2 gives 32.
        	bounds.bottom=getBitmap().getHeight()/GameController.textureScale;
        	bounds.right=getBitmap().getWidth()/GameController.textureScale;
        }

        paint.setFlags(0);
    }
    
    /**
     * A w x h region of the image at (x,y), in game units.
     */
    public Sprite(String name, String image, int x, int y, int w, int h, boolean cache)
    {
    	super(name);
    	loadRegion(image, x, y, w, h, cache);
    	// Frame size comes from the requested w and h, not from the loaded bitmap, so bounds keep
    	// the requested size even if loading returns nothing.
    	frameWidth=w;
    	frameHeight=h;
    	bounds.right=frameWidth;
    	bounds.bottom=frameHeight;
    	paint.setFlags(0);
    }

    public Sprite(String name, String image,boolean cache)
    {
    	super(name);
        loadImage(image, cache);
        if(getBitmap()!=null)
        {
        	bounds.bottom=getBitmap().getHeight()/GameController.textureScale;
        	bounds.right=getBitmap().getWidth()/GameController.textureScale;
        }
        paint.setFlags(0);
    }
    
    /**
     * Load a bitmap into the current frame
     * @param image
     */
    private void loadImage(String image,boolean cache)
    {
    	// An empty name yields a 1x1 blank frame instead of a cache lookup.
    	if(image.length()==0)
    	{
    		this.createBlank(1, 1,Bitmap.Config.ARGB_8888);
    	}else
    	{
            // mode is set before loading, so a failed load leaves mode 1 with currentFrame null.
            // getBitmap then returns null and draw does nothing.
            mode=1;
            ImageCache.BitmapResult res=GameController.resources.loadBitmap(image, cache);
            if(res!=null)
            {
            	Bitmap bp=res.bitmap;
            	String key=res.key;
            	
            	if(bp!=null)
            	{
	            	// Centre pivot in game units, e.g. a 64 px wide bitmap at scale 2 gives 16.
	            	setPivot(bp.getWidth()/GameController.textureScale/2.0F, bp.getHeight()/GameController.textureScale/2.0F);
	                currentFrame=new Frame(bp, key,0,0);
	                
	                // A whole image counts as a one-frame sheet. loadTiles overwrites these
	                // afterwards.
	                frameCount=1;
	                framesPerRow=1;
	                frameWidth=bp.getWidth()/GameController.textureScale;
	                frameHeight=bp.getHeight()/GameController.textureScale;
            	}
            }
    	}
        

    }
    /**
     * Sprite sheet version
     * @param image Filename
     * @param framesPerRow The number of frames in one row of the image
     * @param frameCount The number of frames in the image
     */
    private void loadTiles(String image,int framesPerRow,int frameCount,boolean cache)
    {
    	loadImage(image, cache);
    	this.framesPerRow=framesPerRow;
    	this.frameCount=frameCount;
    	// The row count is ceil(frameCount/framesPerRow). For example, 128x64 units with 4 per row
    	// and 6 frames gives 2 rows and 32x32 frames. framesPerRow of zero throws
    	// ArithmeticException.
    	frameWidth=frameWidth/framesPerRow;
        frameHeight=frameHeight/(int)Math.ceil((double)frameCount/framesPerRow);
    }
    @Override
    public void reset()
    {
    	// The single bitmap is dropped and its cache entry released. Blank frames have an empty
    	// key, so nothing is released for them, and clearing the key stops a second reset from
    	// releasing it again.
    	if(mode==1 && currentFrame!=null)
    	{
    		currentFrame.bitmap=null;
    		if(currentFrame.key.length()>0)
    		{

        		GameController.resources.release(currentFrame.key);
        		currentFrame.key="";   			
    		}


    	}
    	
    	// Every frame key is released and the list emptied, so afterwards getBitmap returns null
    	// and getFrameCount returns 0.
    	if(mode==2)
    	{
			for(int i=0;i<this.frames.size();i++)   	  {   			
	   			frames.get(i).bitmap=null;
	   			GameController.resources.release(frames.get(i).key);
			}
    		this.frames.clear();

    	}
    }
    
    public void clearClip()
    {
    	clipping=false;
    }
    public Bitmap getBitmap()
    {
    	if(mode==1 && currentFrame!=null)return currentFrame.bitmap;
    	if(mode==2 && frames.size()>0)
    	{
    		// Guards against an index left over from a longer frame list.
    		if(frameIndex>=0 && frameIndex < frames.size())
    		return frames.get(frameIndex).bitmap;
    	}

    	return null;
    	
    }
	/**
	 * When use Multisprite set, or sprite
	 * @return the quantity of frames
	 */
	public int getFrameCount() 
	{
		// A sheet reports its frame count only while its bitmap is loaded; a failed load reports
		// 0.
		if(mode==1)
		{
			if(currentFrame !=null && currentFrame.bitmap !=null)
			{
		    	return frameCount;				
			}else 
			{
				return 0;
			}

		}

		if(mode==2)return frames.size();
		
		return 0;
	}
	
	/**
	 * Alter the current frame for sprite sheet or Multisprite
	 * @param index
	 */
	public void setFrame(int index)
	{

			/***
			 * Sprite sheet
			 */
    	if(mode==1)
    	{
    		// Whole images, regions and blanks keep frameCount 1 and ignore the index.
    		if(frameCount==1)return;
    		// The index wraps modulo frameCount. For example, with 4 per row, 32x32 frames and
    		// index 5: column 1, row 1, so frameX 32 and frameY 32.
    		frameIndex=index%frameCount;
    		frameX=((frameIndex%framesPerRow)*frameWidth);
        	frameY=(frameIndex/framesPerRow)*frameHeight;
    		// SpriteLayer.setPivot is called directly because the overridden setPivot calls
    		// setFrame again for sheets.
    		super.setPivot(posX, posY);
    	}else
    	{
		/*
		 Multisprite (separate frames)
		 */
    		if(mode==2)
    		{ 
        		// A non-negative index wraps over the list, while a negative index or an empty
        		// list selects frame 0.
        		if(frames.size()>0 && index>=0)frameIndex=index%frames.size();
        		else frameIndex=0;		
    		}
    	}
	}

	
	private void createBlank(int w, int h,Bitmap.Config bf)
	{
		mode=1;
		frameWidth=w;
        frameHeight=h;
        // Blank frames get an empty key, which reset treats as nothing to release.
        currentFrame=new Frame(Bitmap.createBitmap(w*GameController.textureScale, h*GameController.textureScale,bf), "", 0, 0);
        setPivot(this.currentFrame.bitmap.getWidth()/GameController.textureScale/2.0F, this.currentFrame.bitmap.getHeight()/GameController.textureScale/2.0F);
	}
	private void loadRegion(String file,int sx,int sy, int w, int h,boolean cache)
	{
		if(file.equals(""))
		{
			createBlank(1, 1, Bitmap.Config.ARGB_8888);
			return;
		}else
		{
			mode=1;
	        // The region is given in game units and scaled to pixels for the cache.
	        ImageCache.BitmapResult res=GameController.resources.loadRegion(file, sx*GameController.textureScale, sy*GameController.textureScale, w*GameController.textureScale, h*GameController.textureScale, cache);
	        
	        if(res!=null)
	        {
	        	Bitmap bp=res.bitmap;
	        	String key=res.key;
	            	
	        	if(bp!=null)
	        	{
		        	setPivot(bp.getWidth()/GameController.textureScale/2.0F, bp.getHeight()/GameController.textureScale/2.0F);
		            // frameCount stays at its default of 1, so setFrame leaves a region sprite
		            // alone.
		            currentFrame=new Frame(bp, key,sx,sy);
	        	}
	        }
		}
		
	}
    
    
    public Sprite(String name, String url,int framesPerRow, int frameCount,boolean cache,boolean tiles)
    {
    	super(name);
    	// tiles true cuts separate bitmaps via loadFrames, while false keeps one sheet bitmap and
    	// selects sub-rectangles.
    	tiled=tiles;
    	if(!tiled)loadTiles(url, framesPerRow, frameCount,cache);
    	else loadFrames(url, framesPerRow, frameCount,cache);
    
        if(getBitmap()!=null)
        {
        	bounds.bottom=frameHeight;
        	bounds.right=frameWidth;
        }
        paint.setFlags(0);
    }
	

	/**
	 * A loaded bitmap and its cache key
	 */
	private class Frame
	{
		/**
		 * sx and sy are accepted but not stored.
		 */
		public Frame(Bitmap bp, String key,int sx, int sy)
		{
			bitmap=bp;
			this.key=key;
		}
        public Bitmap bitmap=null;
        public String key=null;
	}
    private void loadFrames(String fn,int framesPerRow,int frameCount,boolean cache)
    {
    	
    	if(fn.length()==0)
    	{
    		createBlank(1, 1,Bitmap.Config.ARGB_8888);
    		return;
    	}

    	mode=2;
    	frames=new Vector<Frame>();
    	
    	// Frames are only cut when framesPerRow lies between 1 and frameCount; otherwise the list
    	// stays empty and getBitmap returns null.
    	if(framesPerRow>0 && frameCount>0 && framesPerRow<=frameCount)
    	{
    		String key=null;

    		Point bmsize=GameController.resources.getBitmapSize(fn);

        	if(bmsize!=null)
        	{
        		bmsize.x=bmsize.x/GameController.textureScale;
        		bmsize.y=bmsize.y/GameController.textureScale;
        		// Despite its name this is the number of rows, ceil(frameCount/framesPerRow).
        		int remcols=(int)Math.ceil((double)frameCount/framesPerRow);
        		
        		
        		// The sheet must divide evenly into whole frames; otherwise only a log message is
        		// written and no frames are loaded.
        		if((bmsize.x%framesPerRow)==0 && (bmsize.y%remcols)==0)
        		{
	
	        		// For example, a 96x64 unit sheet with 3 per row and 5 frames gives 2 rows of
	        		// 32x32 frames. The loops visit 6 cells and load 5.
	        		int frameWidth=bmsize.x/framesPerRow;
	        		int frameHeight=bmsize.y/remcols;
	        		int sx=0;
	        		int sy=0;
	        		int cc=0;
	        		Bitmap sbp=null;
	        		
	        		for(int i=0;i<remcols;i++)
	        		{
	        		    sx=0;

	        			for(int j=0;j<framesPerRow;j++)
	        			{
	        				// cc stops loading once frameCount regions exist, which leaves the
	        				// unused cells of the last row out.
	        				if(cc < frameCount)
	        				{
		        		        ImageCache.BitmapResult res=GameController.resources.loadRegion(fn, sx*GameController.textureScale, sy*GameController.textureScale, frameWidth*GameController.textureScale, frameHeight*GameController.textureScale, cache);
			        			
				        		sbp=res.bitmap;
				        		key=res.key;
	
				        		frames.add(new Frame(sbp, key, sx, sy));
		        	        	
				    			sx+=frameWidth;
			        			
			        			cc++;
	        				}
	        				
	        			}
	        			
	        			sy+=frameHeight;
	        		}

        		}else
        		{
        			GameController.logMessage("Multisprite: wrong frame count (non-null reminder) with '"+fn+"'");
        		}
        		
        	}
    	}

    	// Frame size and pivot follow the first cut frame, in game units.
    	if(frames.size()>0)
    	{
			setPivot(frames.get(0).bitmap.getWidth()/GameController.textureScale/2.0F, frames.get(0).bitmap.getHeight()/GameController.textureScale/2.0F);
			frameWidth=frames.get(0).bitmap.getWidth()/GameController.textureScale;
			frameHeight=frames.get(0).bitmap.getHeight()/GameController.textureScale;
    	}

    }


    @Override
    public void draw(Canvas canvas) {
    	if(!isEnabled())return;
    	Bitmap bmp=getBitmap();

    	if(bmp==null)return;
    	// Transformed drawing sets the layer matrix and draws at the origin. Untransformed drawing
    	// offsets by getX/getY scaled to pixels.
    	if(!untransformed)
    	{

    		// save and restore keep setMatrix from affecting anything drawn after this sprite.
    		canvas.save();

    		canvas.setMatrix(getMatrix());


    		if(clipping)
    		{

	    		if(frameCount>1)
	    		{
	    			// The source is the bounds rectangle moved to the selected frame in the sheet,
	    			// in pixels.
	    			srcRect.left=(bounds.left+frameX)*GameController.textureScale;
	    			srcRect.top=(bounds.top+frameY)*GameController.textureScale;
	    			
	    			srcRect.right=(bounds.right+frameX)*GameController.textureScale;
	    			srcRect.bottom=(bounds.bottom+frameY)*GameController.textureScale;
	    			
	    			canvas.drawBitmap(bmp, srcRect, bounds, getPaint());
	
	    		}
	    		else
	    		{

	    			canvas.drawBitmap(bmp, bounds, bounds, getPaint());
	   		
	    		}


    		}else
    		{

	    		if(frameCount!=1 && !tiled)
	    		{

	    			// Only the selected frame's rectangle is copied to the origin. Tiled frames
	    			// and single images draw their whole bitmap instead.
	    			srcRect.left=frameX*GameController.textureScale;
	    			srcRect.top=frameY*GameController.textureScale;
	    			srcRect.right=(frameWidth+frameX)*GameController.textureScale;
	    			srcRect.bottom=(frameHeight+frameY)*GameController.textureScale;

	    			drawRect.left=0;
	    			drawRect.top=0;
	    			drawRect.right=frameWidth*GameController.textureScale;
	    			drawRect.bottom=frameHeight*GameController.textureScale;

	    			canvas.drawBitmap(bmp, srcRect, drawRect, getPaint());

	    		}
	    		else
	    		{


    				canvas.drawBitmap(bmp, 0, 0, getPaint());

    	    		}

    		}
    		canvas.restore();

    	}else
    	{

    		if(clipping)
    		{
        		// The destination is bounds shifted by the sprite position. The source is bounds,
        		// moved to the selected frame for sheets.
        		drawRect.left=(int)((bounds.left+this.getX())*GameController.textureScale);
        		drawRect.top=(int)((bounds.top+this.getY())*GameController.textureScale);
        		drawRect.right=(int)((bounds.right+this.getX())*GameController.textureScale);
        		drawRect.bottom=(int)((bounds.bottom+this.getY())*GameController.textureScale);

        		clipRect.left=bounds.left*GameController.textureScale;
        		clipRect.top=bounds.top*GameController.textureScale;
        		clipRect.right=bounds.right*GameController.textureScale;
        		clipRect.bottom=bounds.bottom*GameController.textureScale;
        		
        		
    			if(frameCount!=1 && !tiled)
    			{

	    			srcRect.left=(bounds.left+frameX)*GameController.textureScale;
	    			srcRect.top=(bounds.top+frameY)*GameController.textureScale;
	    			
	    			srcRect.right=(bounds.right+frameX)*GameController.textureScale; 
	    			srcRect.bottom=(bounds.bottom+frameY)*GameController.textureScale;
        			
        			canvas.drawBitmap(bmp, srcRect, drawRect, paint);
    			}
    			else
    			{
    				canvas.drawBitmap(bmp, clipRect, drawRect, paint);
    			}


    		}else
    		{


    			if(frameCount!=1 && !tiled)
    			{

	        		drawRect.left=(int)(this.getX()*GameController.textureScale);
	        		drawRect.top=(int)(this.getY()*GameController.textureScale);
	        		drawRect.right=(int)((frameWidth+this.getX())*GameController.textureScale);
	        		drawRect.bottom=(int)((frameHeight+this.getY())*GameController.textureScale);
	        		
	        		// clip to the frame area and shift the whole sheet so the selected frame lands in it
	        		canvas.save();
	        		canvas.clipRect(drawRect);
	        		canvas.drawBitmap(bmp, drawRect.left-(frameX*GameController.textureScale),drawRect.top-(frameY*GameController.textureScale), paint);
	        		canvas.restore();
        			
    			}
    			else
    			{
    				canvas.drawBitmap(bmp, this.getX()*GameController.textureScale, this.getY()*GameController.textureScale, paint);
    			}



    		}
    	}

        
    }
    /**
     * For sprite sheets the pivot is stored and re-applied by setFrame
     */
	@Override
	public void setPivot(float cx, float cy) 
	{
		// Only sheets loaded by loadTiles with more than one frame take the stored path; every
		// other sprite forwards immediately.
		if(frameCount==1)
		{	
			posX=cx;
			posY=cy;
			super.setPivot(cx, cy);
		}else {posX=cx;posY=cy;setFrame(frameIndex);}

	}

	public void setClip(int x, int y, int w, int h)
	{
		if(!clipping)clipping=true;
		// -1 keeps the existing edge. w and h set the right and bottom edges, not widths. For
		// example, setClip(-1,-1,20,-1) on a 32x32 frame gives 0,0,20,32.
		if(x!=-1)bounds.left=x;
		if(y!=-1)bounds.top=y;
		if(w!=-1)bounds.right=w;
		if(h!=-1)bounds.bottom=h;
		// Edges are clamped to the frame so the source rectangle stays inside it.
		if(bounds.left<0)bounds.left=0;
		if(bounds.top<0)bounds.top=0;
		if(bounds.right>getFrameWidth())bounds.right=getFrameWidth();
		if(bounds.bottom>getFrameHeight())bounds.bottom=getFrameHeight();
	}
	

}
