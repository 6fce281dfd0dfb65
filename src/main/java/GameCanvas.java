/*
 * Runs a side-scrolling shooter and its menu, help and ad screens as one full-screen canvas whose
 * screen is chosen by `state`. `subState` means something different on each screen: the menu
 * cursor, the get-ready count in a round, or the retry/menu choice after one. In PLAY, each paint
 * advances the round one step into the off-screen `frame` and then copies it to the screen. Key
 * presses change screens, move the ship or add bombs. Moves into and out of the ad screen are
 * handed to task objects on new threads. `paint` and `keyPressed` are both synchronized on the
 * canvas, so a key press never lands in the middle of a step.
 */
import java.io.DataInputStream;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

/**
 * GameCanvas is the game's screen: the menu, the help, the ad screen and the rounds. The game
 * moves one step on each paint, which RepaintTask asks for every 50 ms.
 */
public final class GameCanvas extends Canvas {

    // states
    static final int MENU = 1;
    static final int HELP = 2;
    static final int GAME_OVER = 3;
    /**
     * AD serves two screens. When `adPhase` is 0 it is the screen shown before a round; otherwise
     * it is the score screen with RETRY and MENU, and `paint` and `keyPressed` branch on `adPhase`
     * to tell them apart.
     */
    static final int AD = 4;
    static final int PLAY = 5;

    /**
     * The screen size is fixed rather than read from the canvas, and it sizes the off-screen
     * frame, the background fills and the clamping of the ship.
     */
    static final int WIDTH = 240;
    static final int HEIGHT = 320;
    /**
     * The ship's hit box and clamping use these numbers, not the size of ship.png.
     */
    static final int SHIP_WIDTH = 60;
    static final int SHIP_HEIGHT = 30;
    // size of bomb.png
    static final int BOMB_WIDTH = 10;
    static final int BOMB_HEIGHT = 5;
    // frames a second at the repaint period
    static final int FRAMES_PER_SECOND = 20;

    /**
     * Passed with font.png to BitmapFont.loadFont, along with one width per character; every fixed
     * text drawn here is upper case and uses only these characters.
     */
    static final String CHARS = " ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,:!?'#-";
    /**
     * Every glyph gets this one width, so a string is 7 pixels per character wide.
     */
    static final byte CHAR_WIDTH = 7;

    /**
     * The menu cursor `subState` indexes this array, and the cases 0 to 3 in `pickMenuItem` depend
     * on this order.
     */
    static final String[] MENU_ITEMS = { "PLAY", "SOUND", "HELP", "EXIT" };
    static final String HELP_TEXT = "UP AND DOWN, OR LEFT AND RIGHT, MOVE YOUR SHIP. "
            + "FIRE LAUNCHES A BOMB. A BOMB THAT HITS AN ENEMY ADDS ITS SCORE TO YOURS. "
            + "AN ENEMY THAT TOUCHES YOUR SHIP COSTS A LIFE, AND A POWER UP GIVES ONE. "
            + "THE ROUND ENDS WHEN NO LIVES ARE LEFT, OR AT ONCE WITH THE # KEY. "
            + "HERE UP AND DOWN TURN THE PAGE AND FIRE GOES BACK TO THE MENU.";

    Invaders midlet;

    int state;
    /**
     * Menu: cursor 0 to 3. Play: the get-ready count, from 4 down to 0, where 0 means the ship
     * answers keys. Score screen: 0 for RETRY, 1 for MENU.
     */
    int subState;
    boolean hasSound = true;
    boolean showAds;
    /**
     * Chooses which task PLAY starts in `pickMenuItem`.
     */
    boolean adsEnabled;
    int adPhase;

    int shipX;
    int shipY;
    int score;
    int lives;

    Vector bombs = new Vector();
    Vector enemies = new Vector();
    Vector powerUps = new Vector();

    private Image shipImage;
    /**
     * Kept between paints, so the GAME_OVER screen can show the last round's picture under its
     * text without drawing it again.
     */
    private Image frame = Image.createImage(WIDTH, HEIGHT);
    /**
     * Counts every paint in every state; only the get-ready count reads it, through a modulo.
     */
    private int frameCount;
    private Random random = new Random();

    // banner ad, loaded by AdLoader
    Image adImage;
    Image updateImage;
    boolean loadingAds;
    boolean adFailed;
    String lastAdId;
    String adResponse;
    String adImageName;
    String adUrl;
    String adTitle;
    String adText;
    String adUpdateFlag;
    HttpConnection adConnection;
    DataInputStream adStream;
    static final int adStepDone = 1;
    /**
     * Starts at -1, below adStepDone; `paint` draws the banner only once this equals adStepDone.
     */
    int adStep = -1;

    /**
     * The font and ship image are loaded before the timer starts, so the first paint never finds
     * them missing. A missing image resource throws IOException out of the constructor.
     */
    public GameCanvas(Invaders midlet) throws java.io.IOException {
        this.midlet = midlet;
        setFullScreenMode(true);

        byte[] widths = new byte[CHARS.length()];
        for (int i = 0; i < widths.length; i++) {
            widths[i] = CHAR_WIDTH;
        }
        BitmapFont.loadFont(CHARS.toCharArray(), widths, "/font.png", (byte) 0);
        shipImage = Image.createImage("/ship.png");

        // Set directly rather than through setState, so no tone plays at start-up.
        state = MENU;
        new Thread(new AdLoader(this)).start();
        new Timer().scheduleAtFixedRate(new RepaintTask(), 0, 50);
    }

    /**
     * Each state gets its own tone, `60 + s * 4`: MENU (1) gives note 64 and PLAY (5) gives note
     * 80, each for 100 ms at volume 80. Any Throwable from playTone is caught, so a failure never
     * stops the state change.
     */
    void setState(int s) {
        state = s;
        if (hasSound) {
            try {
                Manager.playTone(60 + s * 4, 100, 80);
            } catch (Throwable t) {
                // no sound on this device
            }
        }
    }

    /**
     * Only a step below adStepDone counts as loading: a step of 0 sets loadingAds, and a step of 1
     * clears it.
     */
    void setAdStep(int step) {
        adStep = step;
        loadingAds = step < adStepDone;
    }

    /** GETs url; the body, or null on a reply other than 200 or any error */
    String fetchText(String url) {
        try {
            byte[] body = NetHelper.fetch(url, "");
            // An error while decoding the bytes ends in the catch below, so it also returns null.
            return body == null ? null : new String(body, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /** Score 0, 3 lives, the ship at its start, and no enemies, bombs or power ups */
    void resetRound() {
        score = 0;
        lives = 3;
        shipX = 10;
        // (320 - 30) / 2 = 145 centres the ship vertically. `subState` and `frameCount` are left
        // alone, so callers set the get-ready count themselves.
        shipY = (HEIGHT - SHIP_HEIGHT) / 2;
        bombs.removeAllElements();
        enemies.removeAllElements();
        powerUps.removeAllElements();
    }

    /**
     * PLAY steps the round and copies the frame. GAME_OVER copies the last frame without stepping
     * and writes its text over it. Every other state redraws from nothing on a dark-blue
     * background.
     */
    protected synchronized void paint(Graphics g) {
        frameCount++;
        if (state == PLAY || state == GAME_OVER) {
            if (state == PLAY) {
                paintRound(frame.getGraphics());
            }
            g.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
            if (state == GAME_OVER) {
                BitmapFont.drawStringCentered((byte) 0, g, "GAME OVER", 0, 0);
            }
            return;
        }
        g.setColor(0x000033);
        g.fillRect(0, 0, WIDTH, HEIGHT);
        switch (state) {
            case MENU:
                drawCentered(g, "INVADERS", 60);
                for (int i = 0; i < MENU_ITEMS.length; i++) {
                    String item = MENU_ITEMS[i];
                    // Only item 1, SOUND, gets an ON/OFF suffix; drawCentered measures the longer
                    // string, so it stays centred.
                    if (i == 1) {
                        item += hasSound ? " ON" : " OFF";
                    }
                    // Rows sit at y 130, 155, 180 and 205, and drawCursor uses the same 25-pixel
                    // spacing, so with subState 2 the cursor is at 180, beside HELP.
                    drawCentered(g, item, 130 + i * 25);
                }
                drawCursor(g, 130 + subState * 25);
                break;
            case HELP:
                g.setColor(0xffffff);
                g.drawRect(10, 50, 220, 120);
                BitmapFont.drawPagedText(g, (byte) 0, HELP_TEXT, (short) 20, (short) 60, (short) 200, (short) 99);
                break;
            case AD:
                if (adPhase == 0) {
                    // Until the ad is loaded and showAds is set, only the update image, if there
                    // is one, and the prompt are drawn.
                    if (showAds && adStep == adStepDone) {
                        g.drawImage(adImage, 0, 20, Graphics.TOP | Graphics.LEFT);
                        BitmapFont.drawString((byte) 0, g, adTitle, 20, 75);
                        BitmapFont.drawWrappedText(g, (byte) 0, adText, (short) 20, (short) 100, (short) 200);
                    }
                    if (updateImage != null) {
                        g.drawImage(updateImage, 90, 240, Graphics.TOP | Graphics.LEFT);
                    }
                    drawCentered(g, "PRESS FIRE", 290);
                } else {
                    drawCentered(g, "SCORE " + score, 80);
                    drawCentered(g, "RETRY", 150);
                    drawCentered(g, "MENU", 175);
                    // 150 + subState * 25 puts the cursor beside RETRY (150) or MENU (175).
                    drawCursor(g, 150 + subState * 25);
                }
                break;
        }
    }

    /**
     * x = (240 - width) / 2. For example, if stringWidth gives 28 for "HELP", x is 106.
     */
    private void drawCentered(Graphics g, String s, int y) {
        BitmapFont.drawString((byte) 0, g, s, (WIDTH - BitmapFont.stringWidth((byte) 0, s)) / 2, y);
    }

    /**
     * Draws an 8-pixel-tall triangle pointing right, at x 50 to 58, to the left of the centred
     * text.
     */
    private void drawCursor(Graphics g, int y) {
        g.setColor(0xff0000);
        g.fillTriangle(50, y, 50, y + 8, 58, y + 4);
    }

    /** One step of the round, drawn into g */
    private void paintRound(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, WIDTH, HEIGHT);

        // keyPressed sets the count to 4. It drops by one each time frameCount reaches a multiple
        // of 20, which is once per 20 paints, so the first drop can come early, depending on where
        // frameCount stands. Nothing spawns or moves until the count reaches 0.
        if (subState > 0) {
            // get-ready count, one less each second
            g.drawImage(shipImage, shipX, shipY, Graphics.TOP | Graphics.LEFT);
            BitmapFont.drawStringCentered((byte) 0, g, "GET READY " + subState, 0, 0);
            if (frameCount % FRAMES_PER_SECOND == 0) {
                subState--;
            }
            return;
        }

        // A 1-in-25 chance per step gives about 0.8 enemies a second at 20 steps a second. The
        // score grows with the type: type 0 is worth 10 and type 6 is worth 70.
        if (random.nextInt(25) == 0) {
            int type = random.nextInt(7);
            Enemy e = new Enemy(this, type);
            e.score = (type + 1) * 10;
            enemies.addElement(e);
        }
        // A 1-in-200 chance gives about one power up every 10 seconds.
        if (random.nextInt(200) == 0) {
            powerUps.addElement(new PowerUp(this, 0));
        }

        for (int i = 0; i < enemies.size(); i++) {
            Enemy e = (Enemy) enemies.elementAt(i);
            // Enemies move 4 pixels a step. One that has fully left the left edge is only marked
            // inactive; it is still drawn this step and is removed later in removeInactive, so the
            // indices stay valid during these loops.
            e.x -= 4;
            if (e.x + e.width < 0) {
                e.active = false;
            }
            // The column passed is frame * width, so the frame index picks the part of the image
            // to draw.
            e.draw(g, e.x, e.y, enemyImage(e.type), e.frame * e.width, 0, e.width, e.height);
            if (e.type <= 2) {
                // types 0 to 2 cycle through the three frames of enemy.png
                e.frame = (e.frame + 1) % 3;
            }
        }

        for (int i = 0; i < powerUps.size(); i++) {
            PowerUp p = (PowerUp) powerUps.elementAt(i);
            // Power ups move 3 pixels a step, slower than enemies, and their frame toggles between
            // 0 and 1 on every step.
            p.x -= 3;
            if (p.x + p.width < 0) {
                p.active = false;
            }
            p.draw(g, p.x, p.y, PowerUp.powerImage2, p.frame * p.width, 0, p.width, p.height);
            p.frame ^= 1;
            // A power up touching the ship gives one life and is marked inactive, so it stays in
            // the vector until removeInactive but is not drawn again.
            if (overlaps(p.x, p.y, p.width, p.height, shipX, shipY, SHIP_WIDTH, SHIP_HEIGHT)) {
                p.active = false;
                lives++;
            }
        }

        for (int i = 0; i < bombs.size(); i++) {
            Bomb b = (Bomb) bombs.elementAt(i);
            b.draw(g);
            // The inner loop stops once the bomb is inactive, so each bomb scores at most one
            // enemy. The `e.active` test keeps an enemy hit by an earlier bomb from scoring twice.
            for (int j = 0; j < enemies.size() && b.active; j++) {
                Enemy e = (Enemy) enemies.elementAt(j);
                if (e.active && overlaps(b.x, b.y, BOMB_WIDTH, BOMB_HEIGHT, e.x, e.y, e.width, e.height)) {
                    b.active = false;
                    e.active = false;
                    score += e.score;
                }
            }
        }

        // This runs after the bomb pass, so an enemy destroyed by a bomb in the same step costs no
        // life. Each enemy touching the ship costs one life.
        for (int i = 0; i < enemies.size(); i++) {
            Enemy e = (Enemy) enemies.elementAt(i);
            if (e.active && overlaps(e.x, e.y, e.width, e.height, shipX, shipY, SHIP_WIDTH, SHIP_HEIGHT)) {
                e.active = false;
                lives--;
            }
        }

        removeInactive();
        g.drawImage(shipImage, shipX, shipY, Graphics.TOP | Graphics.LEFT);
        BitmapFont.drawString((byte) 0, g, "SCORE " + score, 5, 5);
        BitmapFont.drawString((byte) 0, g, "LIVES " + lives, 160, 5);

        // Several hits in one step can push lives below 0, which is why the test is <= rather than
        // ==. GAME_OVER makes the following paints only copy the last frame, and the task running
        // on its own thread takes it from there.
        if (lives <= 0) {
            setState(GAME_OVER);
            new Thread(new GameOverTask(this)).start();
        }
    }

    /**
     * Types 0 to 2 share enemy.png, types 3, 4 and 5 each have their own image, and 6 or any other
     * value gets the cloud image.
     */
    private static Image enemyImage(int type) {
        switch (type) {
            case 0: case 1: case 2: return Enemy.enemyImage;
            case 3: return Enemy.enemy2Image;
            case 4: return Enemy.objectImage2;
            case 5: return Enemy.objectImage;
            default: return Enemy.cloudImage;
        }
    }

    /**
     * Walking each vector backwards means removeElementAt never skips the element that follows a
     * removed one.
     */
    private void removeInactive() {
        for (int i = bombs.size() - 1; i >= 0; i--) {
            if (!((Bomb) bombs.elementAt(i)).active) bombs.removeElementAt(i);
        }
        for (int i = enemies.size() - 1; i >= 0; i--) {
            if (!((Enemy) enemies.elementAt(i)).active) enemies.removeElementAt(i);
        }
        for (int i = powerUps.size() - 1; i >= 0; i--) {
            if (!((PowerUp) powerUps.elementAt(i)).active) powerUps.removeElementAt(i);
        }
    }

    /**
     * Rectangles with half-open edges: with x1 = 0, w1 = 10 and x2 = 10, `x2 < x1 + w1` is 10 <
     * 10, which is false, so rectangles that only share an edge do not overlap.
     */
    private static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /**
     * The # key is checked by its raw key code, and every other key by its game action.
     */
    protected synchronized void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        switch (state) {
            case MENU:
                // The cursor is clamped to 0 to 3 and does not wrap around.
                if (action == UP && subState > 0) {
                    subState--;
                } else if (action == DOWN && subState < MENU_ITEMS.length - 1) {
                    subState++;
                } else if (action == FIRE) {
                    pickMenuItem();
                }
                break;
            case HELP:
                if (action == UP) {
                    // UP passes 2 to scrollPage and DOWN passes 1.
                    BitmapFont.scrollPage((byte) 2);
                } else if (action == DOWN) {
                    BitmapFont.scrollPage((byte) 1);
                } else if (action == FIRE) {
                    // subState stays at 2, so on return the menu cursor is still on HELP.
                    setState(MENU);
                }
                break;
            case AD:
                if (adPhase == 0) {
                    if (action == FIRE) {
                        // The round is not reset here, because pickMenuItem or the retry path
                        // already reset it before this screen.
                        subState = 4;
                        setState(PLAY);
                    }
                } else if (action == UP || action == DOWN) {
                    // UP chooses RETRY (0) and DOWN chooses MENU (1).
                    subState = action == UP ? 0 : 1;
                } else if (action == FIRE && subState == 0) {
                    // The move back into PLAY is left to the task; only the score, lives, ship and
                    // vectors are reset here.
                    resetRound();
                    new Thread(new GameOverRetryTask(this)).start();
                } else if (action == FIRE) {
                    // Returns the menu cursor to PLAY.
                    subState = 0;
                    setState(MENU);
                }
                break;
            case PLAY:
                // The # key works during the get-ready count as well and ends the round at once.
                if (keyCode == KEY_POUND) {
                    setState(AD);
                    new Thread(new GameOverQuickTask(this)).start();
                } else if (subState == 0) {
                    moveShip(action);
                }
                break;
        }
    }

    private void pickMenuItem() {
        switch (subState) {
            case 0:
                resetRound();
                // The round is reset before either task starts, so the round that follows starts
                // with score 0 and 3 lives.
                if (adsEnabled) {
                    new Thread(new LaunchAdsMenuTask(this)).start();
                } else {
                    new Thread(new LaunchAdsStateTask(this)).start();
                }
                break;
            case 1:
                // The toggle does not go through setState, so it plays no tone.
                hasSound = !hasSound;
                break;
            case 2:
                setState(HELP);
                break;
            case 3:
                midlet.quitApp();
                break;
        }
    }

    /**
     * Each press moves 8 pixels, clamped to x 0 to 180 (240 - 60) and y 0 to 290 (320 - 30). For
     * example, DOWN at y 286 gives min(290, 294) = 290.
     */
    private void moveShip(int action) {
        switch (action) {
            case UP:
                shipY = Math.max(0, shipY - 8);
                break;
            case DOWN:
                shipY = Math.min(HEIGHT - SHIP_HEIGHT, shipY + 8);
                break;
            case LEFT:
                shipX = Math.max(0, shipX - 8);
                break;
            case RIGHT:
                shipX = Math.min(WIDTH - SHIP_WIDTH, shipX + 8);
                break;
            case FIRE:
                bombs.addElement(new Bomb(this));
                break;
        }
    }
}
