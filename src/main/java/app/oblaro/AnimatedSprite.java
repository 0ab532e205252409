/*
 * Animates a Sprite's frames over time: each enabled update advances an IndexAnimator by the
 * elapsed time and passes its index to setFrame, until stopAnimation is called.
 */
package app.oblaro;

public class AnimatedSprite extends Sprite{

	/**
	 * Field initialisers run after the Sprite constructor has loaded the image, so getFrameCount
	 * here already reflects the loaded frames.
	 */
	public IndexAnimator animator=new IndexAnimator(getFrameCount());
	
	public AnimatedSprite(String name, String url, int framesPerRow, int frameCount,boolean cache,boolean tiles) {
		super(name, url, framesPerRow, frameCount,cache,tiles);
	}

	@Override
	public void onUpdate(float tpf) 
	{
		
		if(!isEnabled())return;
		
		if(!animator.isStopped())
		{
			animator.advance(tpf);
			setFrame(animator.getIndex());		
		}
		
	}
	public void stopAnimation()
	{
		animator.stop();
	}
	
	public void start(float fps,int mode,int repeats)
	{
		animator.setRange(0, 16777215);
		animator.setRate(fps);
		animator.play(mode, repeats);
	}
	
	public void startCycle(int mode,int repeats)
	{
		animator.setRange(0, 16777215);		
		// Same as start, but at a fixed rate of 25.
		animator.setRate(25.0F);
		animator.play(mode, repeats);
	}
	

}
