import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This class is concerned with the enemy objects. Enemies start at the right edge of the screen
 * at a randomly chosen height.
 */
public final class Enemy {
    
    /** holds whether these enemy is active on screen or not */
    boolean active = false;

    /** holds whether these enemy is ready for use */
    boolean ready;

    // x and y for the enemy's location
    int x = 0;
    int y = 0;

    // counter, starts at 0 for a new enemy
    private int count = 0;

    // width and height of one enemy frame
    int width = 0;
    int height = 0;

    // enemy type, selects the image and the start position
    int type = 0;

    int frame = 0;

    int score = 0;

    int upDown = 0;

    // static data
    static Image enemyImage  = null;
    static Image enemy2Image = null;
    static Image objectImage  = null;
    static Image objectImage2 = null;
    static Image cloudImage  = null;


    private Random random = new Random();

    GameCanvas theGame;


    /**
     * Constructor, sets up enemy
     * @param game the game canvas
     * @param type enemy type
     */
    public Enemy(GameCanvas game, int type) {
        theGame = game;

        // this is an active, new enemy
        active = true;

        // make enemy
        this.type = type;

        // start counting from 0
        count = 0;

        // set up enemy depending on type
        switch (type)
        {
            case 0:
          case 1:
            case 2:
            {
                try{
                   // Images are static and shared by all enemies. If loading throws, the image
                   // stays null and the size lookup below throws a NullPointerException out of the
                   // constructor.
                   if (enemyImage == null){ // load image only once...
                        enemyImage = Image.createImage("/enemy.png");    // 3 frames in one png
                   }
                }
                catch (IOException e){
                     e.printStackTrace();
                }

                // enemy.png is a strip of three frames side by side, so one frame is a third of
                // its width. A 96-pixel strip gives 32-pixel frames.
                this.width  = enemyImage.getWidth()/3;
                this.height = enemyImage.getHeight();
                // start at the right edge on a randomly chosen row
                switch (randomIndex(2))
                {
                    case 0: this.x = GameCanvas.WIDTH; this.y = 30;  break;
                    case 1: this.x = GameCanvas.WIDTH; this.y = 80;  break;
                }
                // This sets x and y again, so types 0 to 2 always start on one of the three rows
                // in placeRandomly.
                placeRandomly();
                break;
            }
            case 3:
            {
                try{
                   if (enemy2Image == null){ // load image only once...
                        enemy2Image = Image.createImage("/enemy_2.png");
                   }
                }
                catch (IOException e){
                     e.printStackTrace();
                }
              
                this.width  = enemy2Image.getWidth();
                this.height = enemy2Image.getHeight();
                placeRandomly();
                break;
            }
            case 4:
            {
                try{
                   if (objectImage2 == null){ // load image only once...
                        objectImage2 = Image.createImage("/object.png");
                   }
                }
                catch (IOException e){
                     e.printStackTrace();
                }
              
                this.width  = objectImage2.getWidth();
                this.height = objectImage2.getHeight();
                // start at the right edge on a randomly chosen row
                switch (randomIndex(1))
                {
                    // randomIndex(1) is always 0, so this type always starts at (240, 38).
                    case 0: this.x = GameCanvas.WIDTH; this.y = 38;  break;
                }
                
                break;
            }
            case 5:
            {
                try{
                   if (objectImage == null){ // load image only once...
                        objectImage = Image.createImage("/object.png");
                   }
                }
                catch (IOException e){
                     e.printStackTrace();
                }
              
                this.width  = objectImage.getWidth();
                this.height = objectImage.getHeight();
                // start at the right edge on a randomly chosen row
                switch (randomIndex(1))
                {
                    case 0: this.x = GameCanvas.WIDTH; this.y = 176;  break;
                }
                
                break;
            }
            case 6:
            {
               try{
                   if (cloudImage == null){ // load image only once...
                        cloudImage = Image.createImage("/heartcloud.png");
                   }
                }
                catch (IOException e){
                     e.printStackTrace();
                }
                this.width  = cloudImage.getWidth();
                this.height = cloudImage.getHeight();
                // start at the right edge on a randomly chosen row
                switch (randomIndex(3))
                {
                    // Only x is set here, so y keeps its value, which is 0 for a new enemy.
                    case 0: this.x = GameCanvas.WIDTH; break;
                    case 1: this.x = GameCanvas.WIDTH; this.y = 90;  break;
                    case 2: this.x = GameCanvas.WIDTH; this.y = 30;  break;
                }
                break;
            }
            // Any other type keeps position, width and height at 0 and has no image.
            default:
            break;
        }

    }


    /**
     * The unsigned shift by two clears the sign bit, so the result is never negative and lies in
     * 0..size-1. For example, nextInt -8 gives 1073741822, and % 3 of that is 2. size must be
     * above 0, because % 0 throws ArithmeticException.
     */
    private int randomIndex(int size){
         return (random.nextInt() >>> 2) % size;
    }

    private void placeRandomly() {
        // start at the right edge on a randomly chosen row
        switch (randomIndex(3))
        {
            // WIDTH is the right edge of the area that draw resets the clip to.
            case 0: this.x = GameCanvas.WIDTH; this.y = 176;  break;
            case 1: this.x = GameCanvas.WIDTH; this.y = 164; break;
            case 2: this.x = GameCanvas.WIDTH; this.y = 58;  break;
        }
    }

    /**
     * Draws one frame of a horizontal strip: the clip is one frame wide and the strip is shifted
     * left by frameX. With 32-pixel frames, frameX 64 shows strip columns 64 to 95 at x.
     */
    final void draw(Graphics g, int x, int y, Image image, int frameX, int frameY, int clipWidth, int clipHeight) {
        try {
            g.setClip(x, y, clipWidth, clipHeight);
            g.drawImage(image, x - frameX, y, 0);  // shift the strip so the wanted frame falls inside the clip
            // The clip goes back to the full 240 by 320 area so later drawing on g is not cut to
            // this frame.
            g.setClip(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
        } catch (Exception e) {
             e.printStackTrace();
        }
    }

}
