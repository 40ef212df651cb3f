import javax.microedition.lcdui.Graphics;

public class Widget {

   /** Animation player rendering the widget graphics. */
   public  AnimPlayer renderer;
   /** Depth given to the constructor. */
   public  byte zOrder;
   /** Reference to the stage hosting the widget. */
   public  Stage stage;

   /** Active flag; update() advances the animation only while it is cleared. */
   public 	boolean active;

   /** Set to 1 by initialize. */
   public  byte phase;

   public Widget(int mode, Stage stage,int anim, int x, int y, int depth ) {

	   initialize( mode,  stage, anim,  x,  y,  depth );

}

   public void disable() { active= false; }
   public void enable() {  active = true ;}

   public void resetOffsets() {
      renderer.posX = renderer.posY = renderer.prevPosX = renderer.prevPosY = 0; }
   /**
    * Offsets are cleared first, so animX and animY become the absolute position, each cut to a
    * short.
    */
   public void setFrame( int anim, int animX, int animY) {
      resetOffsets(); renderer.setSequence(anim); renderer.advance(0);
      renderer.setFrameSeq1_for_safeOrPreview(0); renderer.posX += (short) animX; renderer.posY += (short) animY; }

	   /**
	    * The stage must be non-null, as its sheet is read before anything else is set.
	    */
	   public void initialize(int mode, Stage stage, int anim, int x, int y, int depth) {
		   renderer = new AnimPlayer(stage.getSheet());
		   this.stage = stage; active = true; zOrder = (byte) depth; setFrame(anim, x, y); phase = 1;
	   }

   /**
    * Advances only while inactive; once advance returns false the widget becomes active and stops
    * advancing.
    */
   public void update(int delta) { if(!active) active=!renderer.advance(delta ); }
   public void paint(Graphics g) { renderer.paint(g); }

}
