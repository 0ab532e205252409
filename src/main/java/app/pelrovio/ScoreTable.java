/*
 * Shows an online leaderboard as a scrollable list backed by a 100-slot ring buffer of rows, which
 * are fetched in windows through GameController.loaderThread. reset and refresh call loadRows,
 * which marks the target slots as loading and sends a request. update polls the loader each frame
 * through onDataUpdate, which copies finished results into the slots, rebuilds the fixed-width
 * rowChars text, or jumps to the player's own position. Dragging calls scroll, which moves in
 * whole row heights and asks scrollRows for the next or previous window when the view reaches
 * either end of the buffer. loadResources must run before drawing or scrolling, because it creates
 * the sprites, the row objects and messageText.
 */
package app.pelrovio;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import app.oblaro.AesCipher;
import app.oblaro.GameView;
import app.oblaro.Sprite;
import app.oblaro.TextSprite;

public class ScoreTable
{
	/**
	 * Column x offsets before scaling: the right edge of the rank, the left edge of the name, and
	 * the right edge of the score.
	 */
	private static final int[] columnOffsets = {39, 54, 306};
	/**
	 * Used in order as the header, the row background, the highlighted row overlay and the loading
	 * stripe.
	 */
	private static final String[] imagePaths = {"img/sctab/title.jpg", "img/sctab/row.jpg", "img/sctab/rowhl.jpg", "img/sctab/loading_stripe.png"};
	/**
	 * Indexed by status. A status of 100 shows no message and no overlay.
	 */
	private static final String[] statusMessages = {"Can't connect to online\nScore Table.\nTry again later.",
													"\nYou can scroll Score Table\nand see the top scores\nor your position if your\nscore is more than zero",
													"In free trial version\nyou're not rated in\nonline score tables.\nIf you like this game,\nyou can purchase full version."
													};
	
	private Sprite[] sprites = new Sprite[4];
	Paint fillPaint = new Paint();
	Paint textPaint = new Paint();
	TextSprite messageText = null;
	
	private int status = 100;
	private boolean loaded = false;
	/**
	 * Starts true, so onDataUpdate sends no retry before the first reset.
	 */
	private boolean ready = true;
	
	/**
	 * Screen row i shows slot (firstRow + scrollOffset + i) % 100. A rank of -1 marks a slot that
	 * is still loading, and -2 marks a slot beyond the last result.
	 */
	Row[] rows = new Row[100];
	// 49 chars per row: rank (12), name (25), score (12)
	private char[] rowChars = new char[100 * 49];
	
	private int scrollOffset = 0;
	private int visibleRows = 0;
	private int highlightRow = -1;
	private int originX = 6;
	private int top = 0;
	private int rowHeight = 0;
	private int scrollY = 0;
	private int firstRow = 0;
	/**
	 * The 0-based rank held by slot firstRow; loadRows sets it to ranking minus offset.
	 */
	private int windowStart = 0;
	private int requestStart = -1;
	/**
	 * Number of ranks known to exist. It is cut down to loadStart + resultCount when a reply comes
	 * back short.
	 */
	private int maxRank = 100;
	float animTime = 0;
	
	/**
	 * Adds rel pixels to scrollY, which is kept between minus one row height and zero. Overflow
	 * beyond that range turns into whole-row steps: with rows 40 high, scrollY -10 and rel -75, dy
	 * is -85, delta is 2, and dy ends at -5.
	 */
	private void scroll(int rel)
	{
		int dy = scrollY + rel;
		if (dy < -sprites[1].getFrameHeight() || dy > 0)
		{
			int delta = -dy / sprites[1].getFrameHeight();
			// Dragging down gives delta 0 for a small dy (15 → 0). The decrement makes it -1, so
			// dy becomes 15 - 40 = -25, unless the view is already at the very top.
			if (dy > 0)
				if (scrollOffset > 0 || windowStart > 0)
					delta--;
			int newOffset = scrollOffset + delta;
			// number of rows requested from the server, zero when nothing could be loaded
			int shift = delta;
				
			// scrollRows returns a positive count for both directions, so it is negated when
			// moving up.
			if (newOffset < 0)
				shift = -scrollRows(newOffset);
			if (newOffset + visibleRows > 100)
			{
				shift = scrollRows(newOffset + visibleRows - 100);
			}
			// The slot of the middle visible row after the move, used to tell whether it is still
			// loading.
			int slot = (firstRow + scrollOffset + delta + visibleRows / 2) % 100;
			// The scroll is cancelled when rows were needed but none could be loaded, the middle
			// row is still loading, or the last shown row would pass maxRank.
			if (shift == 0 && delta != 0 || rows[slot].rank == -1 || delta > 0 && windowStart + newOffset + visibleRows > maxRank)
			{
				delta = 0;
				dy = scrollY;
			}
			dy += delta * sprites[1].getFrameHeight();
			scrollOffset += delta;
		}
		// Dragging past the top is clamped to zero.
		scrollY = dy > 0 ? 0 : dy;
	}
	
	/**
	 * Fetches 50 to 100 more rows after the buffer's end (positive delta) or before its start
	 * (negative delta). It rotates firstRow so the new ranks fill the freed slots and changes
	 * scrollOffset to keep the same rows on screen. It returns the number requested, or 0 when the
	 * loader is busy (status 1) or no ranks are left.
	 */
	private int scrollRows(int delta)
	{
		if (GameController.loaderThread.getStatus() == 1)
			return 0;
		boolean inverse = false;
		int offset = 0;
		if (delta > 0)
		{
			offset = windowStart + 100;
			if (delta < 50)
				delta = 50;
			if (delta > 100)
				delta = 100;
			// Example: windowStart 0 and maxRank 130 give offset 100, so a delta of 50 is cut to
			// 30.
			if (offset + delta > maxRank)
				delta = maxRank - offset;
			inverse = true;
		} else
		{
			delta = -delta;
			if (delta < 50)
				delta = 50;
			if (delta > 100)
				delta = 100;
			offset = windowStart - delta;
			// Example: windowStart 30 and a delta of 50 would give offset -20, so it becomes delta
			// 30 from offset 0.
			if (offset < 0)
			{
				delta = windowStart;
				offset = 0;
			}
		}
		if (delta == 0)
			return 0;
		int shift = inverse ? delta : -delta;
		scrollOffset -= shift;
		// The double modulo keeps firstRow in 0..99 for a negative shift: firstRow 10 with shift
		// -50 gives 60.
		firstRow = ((firstRow + shift) % 100 + 100) % 100;
		// A forward load fills the last delta slots; a backward load fills the first ones.
		loadRows(inverse ? 100 - delta : 0, offset, delta);
		return delta;
	}
	
	private void setStatus(int idx)
	{
		status = idx;
		// messageText exists only after loadResources, so any status other than 100 needs that
		// call first.
		if (status != 100)
			messageText.setText(statusMessages[status]);
	}
	
	public void loadResources(String boldFontPath)
	{
		for (int i = 0; i < sprites.length; i++)
			sprites[i] = new Sprite("sp_" + i, imagePaths[i]);
		// The list starts one header height below top.
		rowHeight = sprites[0].getFrameHeight();
		for (int i = 0; i < 100; i++)
		{
			rows[i] = new Row();
			// New rows keep rank 0, so fillRowText prints them as numbers until data arrives.
			rows[i].score = -1;
		}
		
		
		fillRowText();
		Typeface boldFont = Typeface.createFromAsset(GameController.activity.getAssets(), boldFontPath);
		textPaint.setSubpixelText(true);
		textPaint.setAntiAlias(true);
        textPaint.setDither(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setARGB(0xff, 0xff, 0xff, 0xff);
        textPaint.setTypeface(boldFont);
    	textPaint.setTextSize(20 * GameController.textureScale);
    	messageText = new TextSprite("txtRec", "abc");
	       messageText.getPaint().setSubpixelText(true);
	    	messageText.getPaint().setAntiAlias(true);
	    	messageText.getPaint().setDither(true);
	    	messageText.getPaint().setTextAlign(Paint.Align.CENTER);
	    	messageText.setColor(1, 1.0f, 1.0f, 1.0f);
	    	messageText.setTextSize(20);
	    	messageText.loadTypeface(boldFontPath);
	    	messageText.getPaint().setTextAlign(Paint.Align.CENTER);
		 fillPaint.setAntiAlias(true);
	     fillPaint.setColor(0xffffffff);
	     
	 	// visibleRows is still 0 here unless reset came first, so the stripe starts at the top of
	 	// the list.
	 	float y = top + rowHeight + scrollY;
	     int rowSize = sprites[1].getFrameHeight();
	 	sprites[3].setPosition(originX, y + rowSize * visibleRows);
	}
	
	public class Row
	{
		int rank = 0;
		int score = 0;
		String name;
	}
	
	/**
	 * Each slot owns 49 chars. Rank digits are written ofs1 chars before the name column, the name
	 * starts at char 12, and score digits are written ofs1 chars before the slot's end. Rank 57
	 * gives ofs1 = 2 + 1 = 3, so it starts at char 9.
	 */
	private void fillRowText()
	{
		for (int i = 0; i < rowChars.length; i++)
			rowChars[i] = ' ';
		
		for (int i = 0; i < 100; i++)
		{
			int slot = (firstRow + i) % 100;
			if (rows[slot].rank == -2)
				continue;
			if (rows[slot].rank == -1)
				AesCipher.writeString("...loading...", rowChars, slot * 49 + 12);
			else
			{
				int ofs1 = 2 + (int)Math.log10(Math.max(rows[slot].rank, 1));
				AesCipher.writeInt(rows[slot].rank, rowChars, slot * 49 + 12 - ofs1);
				if (rows[slot].name != null)
					AesCipher.writeString(rows[slot].name, rowChars, slot * 49 + 12);
				ofs1 = 2;
				// A score of zero or below keeps ofs1 at 2, since log10 is undefined there.
				if (rows[slot].score > 0)
					ofs1 += (int)Math.log10(rows[slot].score);
				AesCipher.writeInt(rows[slot].score, rowChars, slot * 49 + 12 + 25 + 12 - ofs1);
			}
		}
	}
	
	private float idleTime = 0;
	private String[] names = new String[100];
	private int[] scores = new int[100];
	private int loadStart = 0;
	private int loadCount = 0;
	private int loadOffset = 0;
	
	/**
	 * Loader status 1 means busy, 2 raises the connection message unless another message is
	 * showing, 11 means results are ready, and 14 means the player's position is known.
	 */
	private void onDataUpdate()
	{
		idleTime += GameController.elapsedTime;
		int state = GameController.loaderThread.getStatus();
		if (state == 1)
			return;
		if (state == 2)
		{
			if (status == 100)
				setStatus(0);
		}
		else
			if (state == 11)
			{
				idleTime = 0;
				if (status == 0)
					setStatus(100);
				int resultCount = GameController.loaderThread.getLeaderboard(scores, names);
				// Results fill slots from loadOffset on. Slots past resultCount become -2, and a
				// short reply caps maxRank: loadStart 100 with 40 results gives 140.
				for (int i = 0; i < loadCount; i++)
				{
					int slot = (firstRow + i + loadOffset) % 100;
					rows[slot].rank = loadStart + i + 1;
					rows[slot].score = scores[i];
					if (names[i] != null)
						rows[slot].name = names[i];
					else
						rows[slot].name = "???";
				}
				for (int i = resultCount; i < loadCount; i++)
				{
					int slot = (firstRow + i + loadOffset) % 100;
					rows[slot].rank = -2;
				}
				if (resultCount < loadCount)
					maxRank = loadStart + resultCount;
				loadCount = resultCount;
				updateHighlight();
				fillRowText();
			} else
				if (state == 14)
				{
					// Treated as a 0-based rank. Outside the buffered window, 100 rows are
					// reloaded from 25 above it. With 8 visible rows and rank 500, loading starts
					// at 475, scrollOffset is 21, and the player appears on screen row 4.
					highlightRow = GameController.loaderThread.getScoreCount();
					if (highlightRow < windowStart || highlightRow > windowStart + 100 - visibleRows) {
						firstRow = 0;
						scrollOffset = 25 - visibleRows / 2;
						scrollY = 0;
						loadRows(0, Math.max(highlightRow - 25, 0), 100);
					} else
					{
						scrollOffset = highlightRow - windowStart;
					}
				}
				
		// ready false means the last request was refused or not sent; it is retried on each update.
		if (!ready)
			ready = GameController.loaderThread.requestRanking(requestStart, loadStart, loadCount);
	}
	
	/**
	 * Starts a fresh table for requestStart, which is passed to every requestRanking call. maxRank
	 * is set very high so scrolling is unlimited until a short reply arrives. The help message
	 * appears only on the first reset.
	 */
	public void reset(int visibleRows, int row)
	{
		firstRow = 0;
		scrollOffset = 0;
		this.visibleRows = visibleRows;
		requestStart = row;
		maxRank = 1000000;
		scrollY = 0;
		highlightRow = -1;
		ready = false;
		loadRows(0, 0, 100);
		if (!loaded)
		{
			setStatus(1);
			loaded = true;
		}
	}
	
	public void setHighlightRow(int row)
	{
		highlightRow = row;
	}
	
	/**
	 * When shadowless is false, reloads the top 100 ranks and returns true; otherwise shows
	 * message 2 and returns false.
	 */
	public boolean refresh(boolean shadowless)
	{
		scrollY = 0;
		if (!shadowless)
		{
			firstRow = 0;
			scrollOffset = 0;
			loadRows(0, 0, 100);
			return true;
		}
		GameController.dataHolder.getProfile();
		setStatus(2);
		return false;
	}
	
	private void drawOverlay(Canvas canvas)
	{
		fillPaint.setColor(0xd0000000);
		fillPaint.setStyle(Paint.Style.FILL);
		// Draws a translucent dark box from (40,100) to (280,260) in unscaled units, then outlines
		// it in pale yellow.
		canvas.drawRect(GameController.textureScale * 40, GameController.textureScale * 100, GameController.textureScale * 280, GameController.textureScale * 260, fillPaint);
		fillPaint.setColor(0xd0ffffd0);
		fillPaint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(GameController.textureScale * 40, GameController.textureScale * 100, GameController.textureScale * 280, GameController.textureScale* 260, fillPaint);
		messageText.setPosition(160, 132);
		messageText.draw(canvas);
	}
	
	public void update(float tick)
	{
		animTime += tick;
		// Wraps animTime back to zero so it stays bounded.
		if (animTime > 10000)
			animTime = 0;
		onDataUpdate();
		// move the loading stripe while a request is running
		if (GameController.loaderThread.getStatus() == 1)
		{
			int width = sprites[1].getFrameWidth();
			// The stripe slides 100 units per tick unit, wrapping after one row width, and is
			// clipped to 2 pixels high.
			barOffset += tick * 100;
			if (barOffset > width)
				barOffset -= width;
			sprites[3].setClip(0 + (int)barOffset, 0, width + (int)barOffset, 2);
			sprites[3].setPosition(originX - barOffset, 358);
		}
	}
	
	private int lastTouchY = 0;
	private float barOffset = 0;
	
	/**
	 * Type 4 starts a drag; when a message is showing, that first touch only dismisses it. Type 5
	 * scrolls by the change in y. Every other type returns false.
	 */
	public boolean onTouch(GameView.QueuedEvent e)
	{
		if (e.type == 4)
		{
			if (status != 100)
			{
				setStatus(100);
				idleTime = 0;
				return true;
			}
			lastTouchY = e.meta;
			return true;
		} else
			if (e.type == 5)
			{
				scroll(e.meta - lastTouchY);
				lastTouchY = e.meta;
				return true;
			}
		return false;
	}
	
	
	private void loadRows(int offset, int ranking, int amount)
	{
		// Does nothing while a request with progress code 1 is in flight.
		if (GameController.loaderThread.getStatus() == 1 && 
			GameController.loaderThread.getProgressCode() == 1)
			return;
		windowStart = ranking - offset;
		// Capped at 100 because the buffer holds only 100 slots.
		amount = amount > 100  ? 100 : amount;
		loadStart = ranking;
		loadCount = amount;
		loadOffset = offset;
		for (int i = 0; i < loadCount; i++)
		{
			int slot = (firstRow + i + offset) % 100;
			rows[slot].rank = -1;
		}
		fillRowText();
		ready = false;
	
		// ready stays false while the loader is busy, so onDataUpdate retries the request later.
		if (GameController.loaderThread.getStatus() == 1)
			return;
		
		ready = GameController.loaderThread.requestRanking(requestStart, loadStart, loadCount);
	}
	/**
	 * Scans slots in array order, stopping at the profile's name or at a slot with no name yet.
	 * highlightRow becomes that slot's rank minus one, or -1 if its rank is a marker or nothing
	 * stopped the scan.
	 */
	private void updateHighlight()
	{
		int row1 = 0;
		while (row1 < rows.length && rows[row1].name != null && !rows[row1].name.equals(GameController.dataHolder.getProfile().name))
			row1++;
		if (row1 < rows.length && rows[row1].rank >= 0)
			highlightRow = rows[row1].rank - 1;
		else
			highlightRow = -1;
		
	}
	
	/**
	 * Rows are drawn before the header so that rows scrolled up are covered by it. The overlay and
	 * the stripe are drawn last.
	 */
	public void draw(Canvas canvas)
	{
		float y = top + rowHeight + scrollY;
		int rowSize = sprites[1].getFrameHeight();
		for (int i = 0; i < visibleRows; i++)
		{
			sprites[1].setPosition(originX, y + rowSize * i);
			sprites[1].draw(canvas);
			int row = (scrollOffset + i + firstRow) % 100;
			if (highlightRow >= 0 && rows[row].rank == highlightRow + 1)
			{
				sprites[2].setPosition(originX, y + rowSize * i);
				// The highlight alpha pulses between 0.4 and 1.0.
				float a = (float)(Math.sin(animTime * 20.0) * 0.3 + 0.7);
				sprites[2].setColor(a, 1.0f, 1.0f, 1.0f);
				sprites[2].draw(canvas);
			}
			float textY = y + rowSize * i + 25;
			float textX = originX + columnOffsets[0];
			
			textPaint.setTextAlign(Paint.Align.RIGHT);
			// Ranks above 999, and more so above 9999, are squeezed horizontally to fit the rank
			// column. The scale is reset after each use.
			if (rows[row].rank > 999)
				textPaint.setTextScaleX(0.8f);
			if (rows[row].rank > 9999)
			{
				textPaint.setTextScaleX(0.68f);
			}
			canvas.drawText(rowChars, row * 49, 12, textX * GameController.textureScale, textY * GameController.textureScale, textPaint);
			textPaint.setTextScaleX(1);
			textX = originX + columnOffsets[1];
			textPaint.setTextAlign(Paint.Align.LEFT);
			canvas.drawText(rowChars, row * 49 + 12, 25, textX * GameController.textureScale, textY * GameController.textureScale, textPaint);
			textX = originX + columnOffsets[2];
			textPaint.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText(rowChars, row * 49 + 12 + 25, 12, textX * GameController.textureScale, textY * GameController.textureScale, textPaint);
		}
		sprites[0].setPosition(originX, top);
		sprites[0].draw(canvas);
		if (status != 100)
			drawOverlay(canvas);
		sprites[3].draw(canvas);
	}
}
