/*
 * Moves a bomb image rightward from the ship's position, 15 pixels on each draw call, until it
 * reaches GameCanvas.WIDTH and deactivates; all bombs share one lazily loaded image.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Bomb {

    private GameCanvas game;
    boolean active;
    int x;
    int y;

    private static Image image = null;

    public Bomb(GameCanvas game) {
        this.game = game;
        active = true;
        x = game.shipX + GameCanvas.SHIP_WIDTH;
        y = game.shipY + 15;
    }

    public final void draw(Graphics g) {
        if (image == null) {
            image = loadImage("/bomb.png");
        }

        try {
            if (active)
                g.drawImage(image, x, y, 0);

        } catch (Exception e) {
            System.out.println("Exception in draw bomb :" + e.toString());
        }

        if (active) {
            if (x < GameCanvas.WIDTH) {
                // Movement happens inside draw, so speed is per frame: from x 100 it takes 10
                // draws to pass a width of 240.
                x += 15;
            } else {
                active = false;
            }

        }

    }

    private static Image loadImage(String name) {
        Image i = null;
        try {
            i = Image.createImage(name);
        } catch (Exception ee) {
            // A failed load returns null, leaving image null so the next draw retries.
            System.out.println("Error in Create Image" + name + " " +ee.toString());
        }
        return i;
    }

}
