/*
 * Models one tower gem. Its stats live in a serializable Data block of indexed arrays, and its
 * firing and animation state lives in plain fields. Sprites and paint are static and shared by
 * every gem: loadAssets must create them, and setGame must supply the monster pool before any gem
 * targets or explodes. setup seeds a gem from a ray type and level, and merge combines two gems;
 * both end in recalc, which ranks the ray types that frame, colour and projectile choice depend
 * on. update counts down the shot delay, finds and attaches a target, moves the shot along a curve
 * and lands it through fireAtTarget, and the draw methods render from the same fields. An
 * activated gem instead blinks a lamp, and explodeIfReached damages live monsters in range once
 * one reaches it.
 */
package app.pelrovio;

import android.graphics.Canvas;
import android.graphics.Paint;
import java.io.Serializable;
import app.oblaro.Sprite;
import smpxg.pelrovio_free_hd.R;

/**
 * Uses the inherited enabled flag, which setup turns on.
 */
public class Gem extends GameFlags {		

	// Constants - Gem rays stats
    static final float startsize[] = new float[] {
    	10,10, 7,7, 6,10,
		
        8,8
    };
    
    /**
     * Pairs are indexed by type*2, as in startsize. For types 1 to 3, setup copies the pair into
     * f[type+5] and f[type+9], so type 1 seeds f[6] = 90 and f[10] = 7; the type 0 pair is never
     * read.
     */
    static final float startprob[] = new float[] {
    	0,0, 90,7,
    	4,2, 10,2
    };

    private static Paint paint = null;						// Paint object to draw circle
    private static Sprite glowSprite = null;				// Pulsing highlight sprite around the gem
    /**
     * Row level-2 is indexed by an upgrade count (f[16] or f[17]), so rows of 4, 7, 10 and 13
     * entries allow counts 0..3 at level 2 up to 0..12 at level 5.
     */
    private static int[][] splitTable = new int[][] {		// Clip split values for the link bars, per gem level
    	new int[] { 41, 26, 14, 0 },
    	new int[] { 41, 32, 26, 20, 14, 8, 0 },
    	new int[] { 41, 34, 30, 26, 22, 18, 14, 10, 6, 0 },
    	new int[] { 41, 35, 32, 29, 26, 23, 20, 17, 14, 11, 8, 5, 0 }
    };
    /**
     * findTarget and explodeIfReached read its monster pool, so setGame must run first.
     */
    private static DefGame game = null;						// Game data

    // Serializable data
    
    public Data data = new Data();
                
    /**
     * A live target carries f[18] in its pendingDamage until the shot lands or clearTarget removes
     * it.
     */
    Monster target = null;										// Monster the current shot flies to
    float travel = 0;											// Shot travel progress (0..1)
    /**
     * Seconds until the next target search; attach resets it from f[17].
     */
    float shotDelay = 0;
    			
    // Other
    
    private float lampTime = 0;
    /**
     * Running time fed to the sine in drawPulse; it grows on every drawPulse call.
     */
    private float glowAngle = 0;
	/**
	 * Holds two timers of four slots each: value, wrap limit, rate per second and remaining
	 * passes. Timer 0 (slots 0-3) steps the upgrade effect frame, timer 1 uses slots 4-7, and a
	 * value of -1 means stopped.
	 */
	private float[] timer = new float[8];
	private float labelx = 0;							// Label position 
	private float labely = 0;
	private int[] sequence = new int[4];				// Ray types ordered by amount
	private float total = 0;							// Sum of all ray amounts
	/**
	 * Bit k is set when f[k+2] is positive, so rays of types 0 and 2 give 5.
	 */
	private int multiRayFlags = 0;						// Bit set of ray types that are present
	private float hitAlpha = 0;						// Hit effect alpha
	private float glowAlpha = 0;						// Firing glow alpha
	private float recoilx = 0;							// Animation center coords
	private float recoily = 0;
	private float recoil = 0;							// Ring animation recoil					
	private float recoilDist = 0;						// Distance used for recoil/zoom for ring animation
	/**
	 * Index into projectileSprites, chosen from total in recalc.
	 */
	private int maxProjectileType = 0;					// Projectile sprite type
	private float shotx = 0, shoty = 0;					// Projectile position
	private float hitX = 0, hitY = 0;			// Hit effect position
	private int hitFrame = 0;
	/**
	 * aim sets this equal to the starting recoil, so recoil/zoomFactor in drawRing runs from 1 to
	 * 0.
	 */
	private float zoomFactor = 1;
	/**
	 * Holds decimal digits, most significant first, written by splitDigits.
	 */
	private byte[] bcd = new byte[10];
	
	/**
	 * attach sets this pair to a random point on a 25-unit circle.
	 */
	float travelXX = 0;			// Shot curve offset
	float travelYY = 0;
	    
    /**
     * Both timers start stopped at -1. Timer 0 wraps at 16 at 25 per second and timer 1 wraps at 2
     * at 3 per second; their pass counts stay zero until setup.
     */
    Gem() {
		timer[0] = -1; timer[1] = 16; timer[2] = 25;
		timer[4] = -1; timer[5] = 2; timer[6] = 3;
		data.b[1] = false; data.i[1] = -1;
	}
        
    public static void setGame(DefGame g) { game = g; }

    // Shoot at the target monster when the shot arrives
	
	private void fireAtTarget() {
				
		// Only an enabled, living target takes the hit; otherwise nothing happens here and target
		// stays set.
		if (target != null && target.enabled && target.data.floats[3] > 0) {				
    	
			// The +6,+5 offset is added to monster and gem positions wherever this class centres
			// an effect on them.
			hitX = target.data.floats[7]+6-GameController.gameSession.spriteBank.effectSprites[1].getFrameWidth()/2;
			hitY = target.data.floats[8]+5-GameController.gameSession.spriteBank.effectSprites[1].getFrameHeight()/2; 
			// About 40% of hits move the flash to x = -1000, away from the target.
			if (Math.random() > 0.6) hitX = -1000;			

			// Yields 0 or 1, one of the two frames of effectSprites[1].
			hitFrame = (int)(Math.random()*2)%2;
			// update lowers this by frameTime, so the flash fades over half a second.
			hitAlpha = 0.5f;
			
	    	// Health (floats[3]) and the reservation made by attach drop by the same f[18].
	    	target.data.floats[3] = target.data.floats[3] - data.f[18];
	    	target.pendingDamage -= data.f[18];
			
			// Unit direction from the gem to the monster, used for the knockback.
			float dirx = target.data.floats[7]-data.f[14];
			float diry = target.data.floats[8]-data.f[15];
			float distxy = (float)Math.sqrt(dirx*dirx+diry*diry);
			
			target.applyKnockback(dirx/distxy, diry/distxy);
			// Poison uses the type 2 values (f[7], f[11]) and slow uses the type 3 values (f[8],
			// f[12]); these stay zero on gems that never held those rays.
			target.applyPoison(data.f[7], data.f[11]);
			target.applySlow(data.f[8], data.f[12]);

			// data.f[10] is a percent chance; a fresh level 1 type 1 gem has 7, so takeDamage(90)
			// lands on about 7% of a surviving target's hits. takeDamage calls die itself when it
			// kills.
			if (target.data.floats[3] <= 0)
				target.die();
			else if ((float)Math.random() <= data.f[10] * 0.01f) 
				target.takeDamage(data.f[6]);
			else
				GameController.soundManager.setVolume(R.raw.dmg_fire);
			
			// Clearing the target makes each shot a single hit; a new one waits for shotDelay.
			target = null;

		}		
		
	}
        
    // Load and initialize the fixed assets (once)
    
    public static void loadAssets() {
    	
    	// Gem sprites
    	
    	for (int i = 0; i < GameController.gameSession.spriteBank.gemSprites.length; i++) {
    		// Indices 0-3 are level 1 sheets with one frame each; higher levels have 4 frames,
    		// which drawAll picks by a ray's share.
    		int frames = i >= 4 ? 4 : 1;
	       	GameController.gameSession.spriteBank.gemSprites[i] = new Sprite("gem",
	       			String.format("img/cardinal/crystals/c%02d.png", i+1), frames, frames, false, false);        	                 	
    	}
            	
    	// Highlight around selected gems
        
    	glowSprite = new Sprite("hl", "img/cardinal/crystals/hl.jpg", 5, 5, false, true);
    	        	
    	// Draw ring paint
    	
    	paint = new Paint();
    	paint.setAntiAlias(true);
    	paint.setStyle(Paint.Style.STROKE);
    	paint.setStrokeWidth(GameController.textureScale*1);
    	paint.setColor(0xffffffff);
    	    	
    	// Link bar sprites   	
    	    	    	
    	GameController.gameSession.spriteBank.linkBarSprites[0] = new Sprite("rind", 
        		"img/cardinal/crystals/pb_fs.png", 8, 8, false, false);
    	// Each bar sheet holds 8 frames, two per level from 2 to 5, matching row*2 and row*2+1 in
    	// drawLinks.
    	GameController.gameSession.spriteBank.linkBarSprites[1] = new Sprite("rind", 
        		"img/cardinal/crystals/pb_rad.png", 8, 8, false, false);   	    	
    	
    	// Digit sprite
    	
    	GameController.gameSession.spriteBank.digitSprite = new Sprite("spind", "img/cardinal/crystals/font.png", 10, 10, false, true);    	

    	// Special effect sprites

    	for (int i = 0; i < GameController.gameSession.spriteBank.projectileSprites.length; i++) {
    		// Sheet index i matches maxProjectileType; its 4 frames are chosen by the dominant ray
    		// type.
    		GameController.gameSession.spriteBank.projectileSprites[i] = new Sprite("ssp", "img/cardinal/crystals/shot"+i+".jpg", 4, 4, false, true);    	
    		GameController.gameSession.spriteBank.projectileSprites[i].setBlendMode(15);
    	}
    	
    	// Two frames, one picked at random per hit by fireAtTarget.
    	GameController.gameSession.spriteBank.effectSprites[1] = new Sprite("hsp", 
    			"img/cardinal/crystals/hit.jpg", 2, 2, false, false);
    	GameController.gameSession.spriteBank.effectSprites[1].setBlendMode(15);
    	
    	// 16 frames stepped by timer 0 after updateLabel.
    	GameController.gameSession.spriteBank.effectSprites[0] = new Sprite("gua", 
    			"img/cardinal/crystals/ps_upg.jpg", 16, 16, false, true);
    	GameController.gameSession.spriteBank.effectSprites[0].setBlendMode(15);
    	
    	// Two frames toggled by lampTime in drawMineLamp.
    	GameController.gameSession.spriteBank.effectSprites[3] = new Sprite("ssp", 
    			"img/cardinal/crystals/minelamp.png", 2, 2, false, true);
    	
    	// Four frames, one per dominant ray type.
    	GameController.gameSession.spriteBank.effectSprites[2] = new Sprite("hsp", 
        		"img/cardinal/crystals/cglow.jpg", 4, 4, false, true);
        GameController.gameSession.spriteBank.effectSprites[2].setBlendMode(15);

    }   
        
    public float getTotal() { return total; }

     // Check if a monster stands on the gem; if so, damage all monsters in range
    
    public boolean explodeIfReached() {
    	
    	boolean reached = false;
    	    	
		DefGame.ObjectPool pool = game.monsters;
		// Squared range, matching the aura radius: with f[16] = 2 the radius is 71, so the value
		// is 5041.
		float rangesq = data.f[16]*3.0f+65.0f;
		rangesq *= rangesq;
		
    	for (int n = 0; n < pool.count; n++) {
			
    		Monster f = (Monster)pool.items[n];
    		if (f.enabled && f.data.floats[3]>0) {
	    		float dx = f.data.floats[7]-data.f[14];
	    		float dy = f.data.floats[8]-data.f[15];
				// A monster within 3 units (9 squared) triggers the blast, and the first one found
				// ends the search.
				if (dx*dx+dy*dy <= 9.0f) {
					reached = true;
					break;
				}
    		}
		}
    	
    	if (reached) {
    		
	    	// With level 3, total 4, f[0]+f[1] = 45.15 and f[17] = 0: levelMul is 1.6, totalMul is
	    	// 1.4, damage is 45.15*6*1.4*1.6 ≈ 606.8, and effect is 9.6.
	    	float levelMul = (data.i[2]*1.0f+5.0f)/5.0f;
	    	float totalMul = (total+10.0f)/10.0f;
	    	float damage = (data.f[0]+data.f[1])*6.0f*totalMul*levelMul*(data.f[17]*0.8f+10.0f)/10.0f;
	    	float effect = levelMul*6.0f;
	    	// Scales each hit in pool order. It drops by 0.1 per hit until it is near 0.2, then by
	    	// 15% per hit, so monsters earlier in the pool take more.
	    	float speed = 1.0f;
			
			for (int n = 0; n < pool.count; n++) {
				
				Monster f = (Monster)pool.items[n];			    				
				
				// Monsters with a positive floats[15] are skipped, as findTarget also skips them.
				if (f.enabled && f.data.floats[3] > 0 && f.data.floats[15] <= 0) {				
					float dx = f.data.floats[7]-data.f[14];
					float dy = f.data.floats[8]-data.f[15];
					float distsq = dx*dx+dy*dy;		
					if (distsq <= rangesq) {						
						// Full damage at the centre, half at the edge of the range.
						float hit = (1.0f-distsq*0.5f/rangesq)*damage*speed;
						f.data.floats[3] -= hit;
						// Lowered by the same amount as health, so their difference, which
						// findTarget compares, is unchanged.
						f.pendingDamage -= hit;
						
						if (f.data.floats[3] <= 0)
							f.die();
						else {
							f.applyPoison(data.f[7]*speed*effect, data.f[11]);
							// Slow strength grows only with effect^0.3; at effect 9.6 that is
							// about 1.97.
							float slowMul = (float)Math.pow(effect, 0.3);
							f.applySlow(data.f[8]*slowMul*speed, data.f[12]*(data.i[2]+5.0f)/5.0f);
							// The f[10] chance acts as a scale here: 7/70 gives 0.1 of
							// f[6]*speed*effect.
							f.takeDamage(data.f[6]*speed*effect*data.f[10]/70f);
						}
						if (speed > 0.2f) speed -= 0.1f; else speed *= 0.85f;
					}
				}
	    	}
    	}
    	
		// Only reports whether the blast fired; the gem's own state is left unchanged.
		return reached;
		
    }
    
    // Recalculate, sort by order, count flags
    
    public void recalc() {
    	total = 0;
		multiRayFlags = 0;
    	for (int k = 0; k < 4; k++) { 
    		total += data.f[k+2];
    		sequence[k] = k;        		
    		if (data.f[k+2] > 0) multiRayFlags += 1<<k;
		}            	
    	// Selection sort by descending amount: each pass takes the first largest value among the
    	// remaining entries, so ties cause no swap.
    	for (int k = 0; k < sequence.length; k++) {
    		int swapWith = k;
    		float viewVal = data.f[sequence[k]+2];
    		for (int j = k+1; j < sequence.length; j++) {
    			if (data.f[sequence[j]+2] > viewVal) {
    				viewVal = data.f[sequence[j]+2];
    				swapWith = j;
    			}            		
    		}
    		if (swapWith != k) {
    			int tmp = sequence[k]; sequence[k] = sequence[swapWith]; sequence[swapWith] = tmp;
    		}
    	}            	

    	// Sheet 0 is used below total 4, sheet 1 from 4 up to 12, and sheet 2 from 12; a level 3
    	// single-ray gem has total 4.
    	maxProjectileType = 0;
    	if (total >= 4) maxProjectileType = 1;
    	if (total >= 12) maxProjectileType = 2;

    	// The sprite is shared, so this frame holds only until another gem sets it; draw sets it
    	// again before drawing.
    	GameController.gameSession.spriteBank.projectileSprites[maxProjectileType].setFrame(sequence[0]);
    	
    }
    
    
    // Draw ring animation towards the aimed point
    
    public boolean drawRing(Canvas c) {    	    	
    	
 		// recoil counts down in seconds from the value aim gave it; at zero nothing is drawn and
 		// false is returned.
 		recoil -= GameController.elapsedTime;
		if (recoil < 0) recoil = 0;
    	
    	if (recoil == 0) return false;
    	
    	// Sprite of the dominant ray at this level, at index type + (level-1)*4.
    	Sprite sprite = GameController.gameSession.spriteBank.gemSprites[sequence[0]+(data.i[2]-1)*4];     

    	// zoom falls from 1 toward 0 quadratically as recoil runs out.
    	float zoom = (float)Math.pow(recoil/zoomFactor,2);
    	float mx = 0, my = 0;
    	// State 1 adds the same +6,+5 offset that updateLabel uses.
    	if (data.i[0] == 1) {
    		mx = 6; my = 5;
    	}
    	
    	for (int ne = 2; ne >= 0; ne--) {
        	
    		// Each copy's weight toward recoilx/recoily grows with ne. At the start, with zoom 1
    		// and recoilDist 100, ne = 2 gives 2.5*2*1.5/100+1 = 1.075.
    		float zz = 2.5f*ne*(0.5f+zoom)/recoilDist+zoom;
    		sprite.setPosition(
    				data.f[14]*(1-zz)+recoilx*zz-sprite.getFrameWidth()/2+mx,	
    				data.f[15]*(1-zz)+recoily*zz-sprite.getFrameHeight()/2+my );  
    		        	    	
        	// Farther copies are fainter: 2.2/7 ≈ 0.31, 2.2/6 ≈ 0.37 and 2.2/5 = 0.44.
        	sprite.setColor(2.2f/(ne+5f), 1f, 1f, 1f);
        	sprite.draw(c);
        	
    	}
    	
    	// Gem sprites are shared by every gem of a type and level, so the tint is reset before
    	// others draw.
    	sprite.setColor(1f, 1f, 1f, 1f);
    	return true;
    	
    }
    
    // Clear target monster
    
    public void clearTarget() {
    	if (target == null) return;
    	// Releases the damage reserved by attach so findTarget may pick the monster again.
    	target.pendingDamage -= data.f[18];
    	target = null;
    }
    
    /**
     * Moves the gem to state 2 and restarts the lamp; update then only advances lampTime, and
     * drawAll hides the digits.
     */
    public void activate() {
    	data.b[0] = true;
    	data.i[0] = 2;
    	lampTime = 0;
    }
    
    /**
     * Ends a running drawRing animation at once.
     */
    public void resetRecoil() {
    	recoil = 0;
    }
            
    // Setup a new gem of the given type and level
    
    public void setup(int type, int gemlevel) {
    	
      	data.b[1] = true;
        
        for (int i = 0; i < 4; i++) {
        	data.f[i+2] = 0;
        	sequence[i]=i;
        }
    	
        // The ray amount doubles per level: level 1 gives 1, level 3 gives 4 and level 5 gives 16.
        data.f[type+2] = (1<<(gemlevel-1));
    	
        // recalc runs before the stats below, since it reads only the ray amounts.
        recalc();
    	
    	enabled = true;    	                           

        for (int i = 0; i < 3; i++) {
        	data.f[i+6] = 0;
        	data.f[i+10] = 0;
        }
        
        // For type 2 at level 3: sizeMul is 1.68^2 = 2.8224, so f[0] = 16.93 and f[1] = 28.22;
        // probMul is 1.9, so f[7] = 7.6 and f[11] = 3.8.
        float sizeMul = (float)Math.pow(1.68f, gemlevel-1);
        float probMul = (float)Math.pow(1.9f, (gemlevel-1)*0.5);
    	
    	data.f[0] = startsize[type*2]*sizeMul;
    	data.f[1] = startsize[type*2+1]*sizeMul;    	        	
    	if (type > 0) {
    		data.f[type+6-1] = startprob[type*2]*probMul;
    		data.f[type+10-1] = startprob[type*2+1]*probMul;            	
    	}
    	data.f[16] = 0;
        data.f[17] = 0;
        
    	data.i[0] = 0;
    	data.i[1] = -1;
    	// Drawing code indexes sprites by this level, so it must stay within 1 to 5.
    	data.i[2] = gemlevel;          

    	data.f[18] = 0;
    	data.b[0] = false;
    	// Timer 0 plays one pass; timer 1 may wrap 100000 times.
    	timer[3] = 1;
    	timer[7] = 100000;
    	
    }
    
    // Draw range circle of the gem
    
    public void drawAura(Canvas ca, float x, float y) {
    	
    	// Tints the circle by the dominant ray type; white stays only if sequence[0] falls outside
    	// 0 to 3.
    	int color = 0xffffffff;
    	int sq = sequence[0];
        switch (sq) {
	        case 0: color = 0xffffcccc; break;
	        case 1: color = 0xffffffcc; break;
	        case 2: color = 0xffccffcc; break;
	        case 3: color = 0xffbbddff; break;
        }            			        	    
    	
    	paint.setColor(color);

    	// Unlike the sprite draws, these coordinates are multiplied by textureScale; the radius
    	// equals the targeting range.
    	ca.drawCircle((data.f[14]+x)*GameController.textureScale, (data.f[15]+y)*GameController.textureScale, (data.f[16]*3.0f+65.0f)*GameController.textureScale, paint);		    	
    	
    }
    
    // Draw upgrade, hit and firing glow effects
    
    public void drawEffects(Canvas ca) {
    	
    	// The frame follows timer 0, which runs 0 to 15 while counting.
    	if (timer[0] >= 0) {
    		GameController.gameSession.spriteBank.effectSprites[0].setPosition(labelx, labely);
            GameController.gameSession.spriteBank.effectSprites[0].setFrame((int)timer[0]);
            GameController.gameSession.spriteBank.effectSprites[0].draw(ca);
    	}
    	
    	// Draw hit animation when projectile hits monster
    	
    	if (hitAlpha > 0) {
	        // Alpha starts at 1 and fades as hitAlpha runs down from 0.5; the glow does the
	        // same from 0.3.
	        GameController.gameSession.spriteBank.effectSprites[1].setColor(hitAlpha/0.5f, 1f, 1f, 1f);
	        GameController.gameSession.spriteBank.effectSprites[1].setFrame(hitFrame);
	        GameController.gameSession.spriteBank.effectSprites[1].setPosition(hitX, hitY);
	        GameController.gameSession.spriteBank.effectSprites[1].draw(ca);
    	}
    	
    	// The glow frame is the dominant ray type.
    	if (glowAlpha > 0) {
    		GameController.gameSession.spriteBank.effectSprites[2].setColor(glowAlpha/0.3f, 1f, 1f, 1f);
    		GameController.gameSession.spriteBank.effectSprites[2].setFrame(sequence[0]);
    		GameController.gameSession.spriteBank.effectSprites[2].setPosition(data.f[14]-GameController.gameSession.spriteBank.effectSprites[2].getFrameWidth()/2+6, data.f[15]-GameController.gameSession.spriteBank.effectSprites[2].getFrameHeight()/2+5);
    		GameController.gameSession.spriteBank.effectSprites[2].draw(ca);
    	}
    	
    }
    
    // Update label
    
    public void updateLabel() {
    	
    	// Places the upgrade effect over the gem and restarts timer 0 for one pass.
    	float mx = 0, my = 0;
    	if (data.i[0] == 1) {
    		mx = 6; my = 5;
    	}
    	
    	labelx = data.f[14]-GameController.gameSession.spriteBank.effectSprites[0].getFrameWidth()/2+mx;
    	labely = data.f[15]-GameController.gameSession.spriteBank.effectSprites[0].getFrameHeight()/2+my;    	

    	timer[0] = 0;
		timer[3] = 1;
    	
    }
    
    // Draw level bars beside the gem
    
    public void drawLinks(Canvas ca, float x, float y) {
    	
    	// Draws nothing for level 1; levels 2 to 5 use row level-2 of splitTable. x and y are not
    	// read.
    	int level = data.i[2];
    	if (level > 1) {
    		
        	Sprite s0 = GameController.gameSession.spriteBank.linkBarSprites[0];
        	Sprite s1 = GameController.gameSession.spriteBank.linkBarSprites[1];
        	
        	// The left bar shows f[17] and the right bar shows the range upgrade f[16].
        	s0.setPosition(data.f[14]-22, data.f[15]-20);
        	s1.setPosition(data.f[14]+7, data.f[15]-20);
        	
        	int row = level-2;
        	// Frame row*2 is drawn from split down and frame row*2+1 above it. The split falls
        	// from 41 toward 0 as the count rises, so the first frame covers more of the bar; at
        	// level 3, count 2 gives 26.
        	int split = splitTable[row][(int)data.f[17]];
			s0.setFrame(row*2+0); s0.setClip(0, split, s0.getFrameWidth(), s0.getFrameHeight()); s0.draw(ca);
			s0.setFrame(row*2+1); s0.setClip(0, 0, s0.getFrameWidth(), split); s0.draw(ca);
        	
        	split = splitTable[row][(int)data.f[16]];
        	s1.setFrame(row*2+0); s1.setClip(0, split, s1.getFrameWidth(), s1.getFrameHeight()); s1.draw(ca);
        	s1.setFrame(row*2+1); s1.setClip(0, 0, s1.getFrameWidth(), split); s1.draw(ca);
    	}               	
    	    	
    }
    
    // Draw pulsing highlight
    
    public void drawPulse(Canvas ca, float x, float y) {
    	
    	// Uses one frame per level. The first setColor value, sin(20t)*0.4+0.6, swings between 0.2
    	// and 1 about every 0.31 seconds.
    	Sprite s = glowSprite;
       	s.setFrame(data.i[2]-1);
       	s.setPosition(data.f[14]-s.getFrameWidth()/2+x, data.f[15]-s.getFrameHeight()/2+y);
       	glowAngle += GameController.elapsedTime;
       	s.setColor((float)(Math.sin(glowAngle*20f)*0.4+0.6), 1f, 1f, 1f);
       	s.setBlendMode(15);
       	s.draw(ca);
       	
    }
        	 
    // Merge another gem into this one
    
    public void merge(Gem other) {    	            
    	
    	int colourCount = 0;
        for (int k = 0; k < 4; k++) { 
    		data.f[k+2] += other.data.f[k+2];
    		if (data.f[k+2] > 0) colourCount++;
        }	
        float p1,p2;
        
        // colourCount counts colours after the amounts are added, so a mixed gem uses the lower pair.
        if (colourCount > 1) {
        	p1 = 0.5576f; p2 = 0.85f;
        }
        else {
        	p1 = 0.68f; p2 = 0.9f;
        }
        
        // Weight the merge by the ratio of both gems' power
    	
        float big = other.data.f[0]+other.data.f[1]*0.5f;
        float small = data.f[1]*0.5f+data.f[0];
        if (!(big > small)) {
        	float tmp = big; big = small; small = tmp;
        }
         	
        double ratio = small/big;
        // The more uneven the pair, the smaller both gains. Two equal single-ray type 0 level 1
        // gems give f[0] = 10+10*0.68 = 16.8, the same as setup at level 2.
        p1 *= (float)Math.pow(ratio,0.45);   
        p2 *= (float)Math.pow(ratio,0.28);
        data.f[0] = Math.max(other.data.f[0], data.f[0])+Math.min(other.data.f[0], data.f[0])*p1;
        data.f[1] = Math.max(other.data.f[1], data.f[1])+Math.min(other.data.f[1], data.f[1])*p1;
        for (int k = 0; k < 3; k++) {
        	float big2 = Math.max(other.data.f[k+6], data.f[k+6]);
	        float small2 = Math.min(other.data.f[k+6], data.f[k+6]);
	        float big3 = Math.max(other.data.f[k+10], data.f[k+10]);
	        float small3 = Math.min(other.data.f[k+10], data.f[k+10]);	        	        		
    		
        	// Two equal type 1 level 1 gems (90 and 7) with p2 = 0.9 give a factor of about 0.378,
        	// so the values become 124.1 and 9.66, matching setup at level 2.
        	float gainFactor = mergeFactor(big2, small2, big3, small3, p2);

    		data.f[k+6] = big2+small2*gainFactor;                	
    		data.f[k+10] = big3+small3*gainFactor;    		    	
        }	        
        
        // Upgrade counts keep the larger value; drawLinks indexes splitTable with them.
        data.f[16] = Math.max(other.data.f[16], data.f[16]);
        data.f[17] = Math.max(other.data.f[17], data.f[17]);       
        
        // Equal levels combine one level up, capped at 5; unequal levels keep the higher one.
        if (other.data.i[2] == data.i[2]) {
        	data.i[2] = Math.min(data.i[2]+1,5);
        }
        else {
        	data.i[2] = Math.max(data.i[2],other.data.i[2]);
        }                
        
        // recalc re-ranks the changed amounts, then updateLabel plays the upgrade effect.
        recalc();  
        updateLabel();
        
    }
    
    // Draw the gem power as digits
    
    public void drawDigits(Canvas ca) {
    	
        // Shows the power f[0]+f[1]/2, truncated, so 16.8+8.4 gives 25. Digits sit 6 units apart,
        // centred on the gem and 12 below it.
        int c = splitDigits((int)(data.f[0]+data.f[1]/2.0f));
    	int x = (int)(data.f[14]-((c*6)/2)), y = (int)(data.f[15] + 12);
        for (int i = 0; i < c; i++) {
        	GameController.gameSession.spriteBank.digitSprite.setFrame(bcd[i]);
        	GameController.gameSession.spriteBank.digitSprite.setPosition(i*6+x, y);
        	GameController.gameSession.spriteBank.digitSprite.draw(ca);
        }            	
    	
    }
    
    // Draw the blinking lamp of an activated gem
    
    public void drawMineLamp(Canvas ca) {
       	if (data.b[0]) {    
    		
        	Sprite s = GameController.gameSession.spriteBank.effectSprites[3];            
            
            s.setPosition(data.f[14]+6-s.getFrameWidth()/2,
            	data.f[15]+5-s.getFrameHeight()/2);    	
            // lampTime grows by 3 per second, so the frame flips every third of a second.
            s.setFrame((int)lampTime%2);
            s.draw(ca);
            
       	}
    }       
    
    // Merge factor for a pair of special ray values
    
    private float mergeFactor(float big2, float small2, float big3, float small3, float p2) {
    	// Returns the positive root g of small2*small3*g^2 + sum*g - p2*small2*small3 = 0, which
    	// makes (big2+small2*g)*(big3+small3*g) equal big2*big3 + p2*small2*small3. A zero small
    	// value gives 0, so the larger pair is kept.
    	if (small2 != 0 && small3 != 0) {
    		float sum = big2*small3+big3*small2;
    		return (-sum+(float)Math.sqrt(sum*sum+p2*4.0f*small2*small2*small3*small3))*0.5f/(small2*small3);
    	}
    	return 0;
    }
    
    // Update
        
    public void update(float frameTime) {
    	
		// State 1 fires: shotDelay counts down in seconds, and a search runs once it is used up.
		if (data.i[0] == 1) {
        	
			shotDelay -= frameTime;
			if (shotDelay <= 0) {
	    		// If findTarget finds nothing, target becomes null and the search repeats next
	    		// frame.
	    		target = findTarget();
	    		if (target != null) {
	    			attach(target);
	    		}
			}
    		
    		if (target != null) {
    			
    			// Advances 4.5 per second, so a shot lands after about 0.22 seconds.
    			travel += 4.5f * frameTime;
    			
    			if (travel > 1.0f) {
    				fireAtTarget();
    			} 
    			else {
        			
        			// The position eases from gem to target by travel squared. The curve offset
        			// scales by travel^0.25*(1-travel^2), which is zero at both ends; at travel
        			// 0.5 that is about 0.63 of travelXX and travelYY.
        			float travelSq = travel * travel;
        			float travelRoot = (float)Math.pow(travel,0.25);
        			float xx = travelXX*(travelRoot*(1-travelSq));
        			float yy = travelYY*(travelRoot*(1-travelSq));

					Sprite shot = GameController.gameSession.spriteBank.projectileSprites[maxProjectileType];        				
		 			
			        shotx = xx + data.f[14]*(1-travelSq) + target.data.floats[7]*travelSq - shot.getFrameWidth()/2+6;
			        shoty = yy + data.f[15]*(1-travelSq) + target.data.floats[8]*travelSq - shot.getFrameHeight()/2+5;			        			   				
        			
    			}
    			
    		}
    		        	
        }
        else if (data.b[0]) {
        	
        	lampTime += 3.0f * frameTime;

        }
    	
        // Fade hit and glow effects
        
		if (hitAlpha > 0) { hitAlpha = hitAlpha - frameTime; }
		
		if (glowAlpha > 0) { glowAlpha = glowAlpha - frameTime; }
    	
        // Advance animation timers
		
        for (int k = 0; k < 2; k++) {
        	// Each running timer adds rate*frameTime. Reaching the limit wraps the value and
        	// spends one pass, and with no passes left it stops at -1; timer 0 wraps 16 after 0.64
        	// seconds.
        	if (timer[k*4] >= 0) {
        		timer[k*4] += timer[1+k*4+1] * frameTime;
	            if (timer[k*4] >= timer[1+k*4]) {           	
	            	timer[k*4] -= timer[1+k*4];
	            	timer[k*4+3]--;
	            	if (timer[k*4+3] <= 0) {
		            	timer[k*4] = -1;
	            	}                		
	            }
        	}
        }
        
    }
    
	// Draw gem, links and digits
	
	public void drawAll(Canvas c, float x, float y) {
		
    	// Link bars show only for a gem in state 1 that is not activated.
    	if (!data.b[0] && data.i[0] == 1) {
    		drawLinks(c, x, y);	        		
    	}
	    	
		Sprite sprite = null;
	    int idx = 0;
	    int type = 0;
		for (int k = 0; k < sequence.length; k++) { 
	    			
    		// k = 0 keeps type 0 and frame 0. For the others, the share in 5% steps picks the
    		// frame: 40-50% gives frame 1, 30-39% frame 2, 20-29% frame 3, and below 20% type 4.
    		if (k > 0) {
    			switch ((int)(data.f[sequence[k]+2]/total*100)/5) {
					case 5: case 4: type = 3; break;
					case 7: case 6: type = 2; break;
					case 10: case 9: case 8: type = 1; break;
					default: type = 4; break;
    			}
    		}
    		
    		int special = 4;
       	    sprite = GameController.gameSession.spriteBank.gemSprites[sequence[k]+ (data.i[2]-1)*4];

	        // Type 4 draws frame 3 tinted by the share, but the smallest ray and zero amounts are
	        // skipped.
	        if (type == special) {
	        	if (k >= 3) continue;
	        	if (!(data.f[sequence[k]+2] > 0)) continue;
	        	sprite.setColor(data.f[sequence[k]+2]/total, 1, 1, 1);
	        	idx = 3;
	        }
	        else {
	        	sprite.setColor(1,1,1,1);
	        	idx = type;
	        }        	
	       		        	
        	sprite.setPosition(
    				data.f[14]-sprite.getFrameWidth()/2+x, 
    				data.f[15]-sprite.getFrameHeight()/2+y);            	        
        	
            sprite.setFrame(idx);
            sprite.draw(c);

		}

		if (data.b[0]) {
        	sprite.setPosition(
    				data.f[14]-GameController.gameSession.spriteBank.effectSprites[3].getFrameWidth()/2+x, 
    				data.f[15]-GameController.gameSession.spriteBank.effectSprites[3].getFrameHeight()/2+y);            	        	            
            // Restarts timer 1 on every drawAll call while the gem is activated.
            timer[4] = 0;
		}

		// Digits show while firing, or in state 0 when i[1] is 6, and never while activated.
		if (!data.b[0] && ((data.i[0] == 1) || (data.i[0] == 0 && data.i[1] == 6))) drawDigits(c);
    	           
	} 		

	
    /**
     * Aims closer than 44 units cancel the ring. Otherwise recoil and zoomFactor get
     * dist^0.12*0.12, about 0.21 seconds at 100 units.
     */
    public void aim(float x, float y) {
    	
		float distx = data.f[14] - x;
		float disty = data.f[15] - y;
		 
		recoilDist = (float)Math.sqrt(distx*distx+disty*disty);
		
		if (recoilDist < 44) {
			recoil = 0;
		}
		else {
			float r = (float)Math.pow(recoilDist,0.12)*0.12f;
			recoil = r;
			zoomFactor = r;
			recoilx = data.f[14];
			recoily = data.f[15];
		}
    	
    }
    
    /**
     * Writes the decimal digits of num from 10^8 down, skipping leading zeros, and returns their
     * count. 305 gives {3,0,5} and 3; 0 or less returns -1, so drawDigits draws nothing.
     */
    private int splitDigits(int num) {
     
        int c = -1, locpow;    
        for (int k = 8; k >= 0; k--) {
        	
            locpow=(int)Math.pow(10d,(double)k);
            if (locpow <= 0) locpow = 1;                
            
            int ik = num/locpow;
            if (c == -1 && ik > 0) c = 0;
            if (c >= 0) {
	            bcd[c] = (byte)ik;
	            num-=bcd[c]*locpow;
	            c++;
            }            
            
        }	        
        
    	return c;
     
    }
    
    // Draw flying projectile
    
    public void draw(Canvas ca) {    	    	
    	    	
        // The shot shows only for a living target in state 1; the frame is set here because the
        // sprite is shared.
        if (data.i[0] == 1 && target != null && target.enabled && target.data.floats[3] > 0) {
        	
			Sprite shot = GameController.gameSession.spriteBank.projectileSprites[maxProjectileType];        				
	        shot.setFrame(sequence[0]);
	        shot.setPosition(shotx, shoty);
	        shot.draw(ca);			        			         	
        	
        }
        
    }    

    // Lock a monster and start a shot at it

    public void attach(Monster f) {

    	target = f;
    	travel = 0;
    	// Shot damage is drawn uniformly from f[0] up to f[0]+f[1] and reserved on the target at
    	// once, so findTarget skips monsters already owed their health.
    	data.f[18] = (data.f[0] + data.f[1]*(float)Math.random());
    	target.pendingDamage += data.f[18];
    	// With f[17] = 0 the delay is 10/12.5 = 0.8 seconds; f[17] = 5 gives about 0.57 seconds.
    	shotDelay = 10f / ((data.f[17]*0.8f+10f)*1.25f);

       	GameController.gameSession.spriteBank.projectileSprites[maxProjectileType].setEnabled(true);
       	
       	GameController.gameSession.spriteBank.effectSprites[2].setEnabled(true);
    	
    	// Random curve offset for the shot
    	
    	double angle = Math.random()*2*Math.PI;
    	travelXX = (float)(Math.sin(angle)*25);
    	travelYY = (float)(Math.cos(angle)*25);
    	
    	// Starts the firing glow, which update fades over 0.3 seconds.
    	glowAlpha = 0.3f;
    	
    } 
    
	/**
	 * Picks the monster with the largest floats[2] above 20 among enabled, living monsters in
	 * range whose pending damage does not exceed their health and whose floats[15] is not
	 * positive. Ties keep the first in pool order, and null means none qualifies.
	 */
	public Monster findTarget() {

		DefGame.ObjectPool pool = game.monsters;
		Monster best = null;
		float maxTravel = -1;
		
		float rangesq = data.f[16]*3.0f+65.0f;
		rangesq *= rangesq;
		
		for (int n = 0; n < pool.count; n++) {
			
			Monster f = (Monster)pool.items[n];			
			
			if (f.enabled && f.pendingDamage <= f.data.floats[3]) {		
				if (f.data.floats[3] > 0 && f.data.floats[15] <= 0) {				
					float dx = f.data.floats[7]-data.f[14];
					float dy = f.data.floats[8]-data.f[15];
					if (dx*dx+dy*dy <= rangesq) {				
						if (f.data.floats[2] > maxTravel && f.data.floats[2] > 20) {
						    maxTravel = f.data.floats[2];
						    best = f;
						}
					}
				}
			}
    	}
		
    	return best;
	}
	
	/**
	 * Index map as used here: f[0] and f[1] are damage base and spread, f[2..5] ray amounts,
	 * f[6..8] and f[10..12] type 1 to 3 specials, f[14] and f[15] position, f[16] and f[17]
	 * upgrades, f[18] shot damage; i[0] is state, i[1] starts at -1, i[2] is level; b[0] marks
	 * activation and b[1] a completed setup.
	 */
	public static class Data implements Serializable {

		private static final long serialVersionUID = 1L;
				
        public float[] f = new float[19];
        public int[] i = new int[3];
        public boolean[] b = new boolean[2];
	}	    	    		
    
}	// Gem class
