import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This class is concerned with the power up objects. Power ups start at the right edge
 * of the screen at a randomly chosen height.
 */
public final class PowerUp {

   /** holds whether these power up is active on screen or not */
    boolean active = false;
   
    /** holds whether these power up is ready for use */
    boolean ready = false;
   
    // x and y for the power up's location
    int x = 0;
    int y = 0;
   
    // width and height of one power up frame
    int width = 0;
    int height = 0;

    int frame = 0;
    
    // power up type, selects the image
    int type = 0;
    
    static Image powerImage  = null;
    static Image powerImage2 = null;
       
    private Random random = new Random();
      
    GameCanvas game;
       
    /**
    * Constructor, sets up power up
    * @param gc the game canvas
    * @param t requested power up type, not used
    */
    public PowerUp(GameCanvas gc, int t) {
           this.game = gc;
           
           // this is an active, new power up
           this.active = true;
      
           // set up power up depending on type
           this.type = 2;
           // type is always 2, so t is ignored and only the second case runs.
           switch (this.type)
           {
               case 1:
               {
                   try{
                       if (powerImage == null){ // load image only once...
                           powerImage = Image.createImage("/power.png");    // 2 frames in one png
                       }
                   }
                   catch (IOException e){
                        e.printStackTrace();
                   }
                   this.width = powerImage.getWidth()/2;
                   this.height = powerImage.getHeight();
                   placeRandomly();
                   break;
               }
               
               case 2:
               {   
                   
                   try{
                       if (powerImage2 == null){ // load image only once...
                           // The same file is loaded again into a static field separate from
                           // powerImage.
                           powerImage2 = Image.createImage("/power.png");
                       }
                   }
                   catch (IOException e){
                        e.printStackTrace();
                   }
                   // power.png holds two frames side by side, so a 40-pixel strip gives 20-pixel
                   // frames.
                   this.width = powerImage2.getWidth()/2;
                   this.height = powerImage2.getHeight();
                   placeRandomly();
                   break;
               }
               
           }         
    }
   
    private void placeRandomly() {
       // start at the right edge on a randomly chosen row
       int p = (random.nextInt() >>> 1) % 3;
       // p comes from an unsigned shift by one, which clears the sign bit. So p is 0, 1 or 2, and
       // every case sets a position at the right edge.
       switch (p) {
             case 0: this.x = GameCanvas.WIDTH; this.y=218; break;
             case 1: this.x = GameCanvas.WIDTH; this.y=90; break;
             case 2: this.x = GameCanvas.WIDTH; this.y=60; break;
       }
    }
   
   /**
    * This is the same strip drawing as Enemy.draw: the clip is one frame wide, the strip is
    * shifted left by frameX, and the clip is then reset to the full 240 by 320 area.
    */
   final void draw(Graphics g , int x, int y, Image image, int frameX, int frameY, int clipWidth, int clipHeight) {
        try {
            g.setClip(x, y, clipWidth, clipHeight);
            g.drawImage(image, x-frameX, y, 0);  // shift the strip so the wanted frame falls inside the clip
            g.setClip(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
        } catch (Exception e) {
              e.printStackTrace();
        }
   }
      
}
