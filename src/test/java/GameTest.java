/*
 * Drives one running MIDlet through the menu, help, ad screen, rounds and exit, in name order,
 * with each test starting where the previous one left off. An HTTP server inside the test JVM
 * answers /link with the URL of /banner, and answers /banner with the `banner` line, its BANNER
 * replaced by a banner.png URL. Every other path gets the bytes of stubs/adserver/banner.png, read
 * relative to the working directory. The GAME-LINK JAD line points the game at /link. Tests that
 * paint hold the game's lock, so the timer's paints cannot step the round between the test's own
 * steps.
 */
import static javax.microedition.lcdui.Canvas.DOWN;
import static javax.microedition.lcdui.Canvas.FIRE;
import static javax.microedition.lcdui.Canvas.KEY_POUND;
import static javax.microedition.lcdui.Canvas.RIGHT;
import static javax.microedition.lcdui.Canvas.UP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpServer;

/** The game's jobs, run in order on one started MIDlet; the last one exits it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

    static GameCanvas game;
    static HttpServer server;
    static String base;
    /**
     * Test i shows how its fields are used: the first becomes lastAdId, the fourth adTitle and the
     * fifth adText, and a sixth of 1 makes the loader fetch updateImage.
     */
    static volatile String banner = "7~banner.png~BANNER~GAMES~PLAY MORE~0~";
    static final Vector requests = new Vector();

    @BeforeClass
    public static void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        base = "http://localhost:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.addElement(exchange.getRequestURI().toString());
            byte[] body = path.equals("/link") ? (base + "/banner").getBytes()
                    : path.equals("/banner") ? banner.replace("BANNER", base + "/banner.png").getBytes()
                    : Files.readAllBytes(Paths.get("stubs/adserver/banner.png"));
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        game = Emulator.start("GAME-LINK: " + base + "/link\n");
    }

    /** Takes the game from the menu into a round and past the get-ready count */
    private static void enterRound() throws InterruptedException {
        game.subState = 0;
        Emulator.press(game, FIRE);
        Emulator.waitFor(() -> game.state == GameCanvas.AD);
        Emulator.press(game, FIRE);
        assertEquals(GameCanvas.PLAY, game.state);
        assertEquals(4, game.subState);
        synchronized (game) {
            for (int i = 0; i < 200 && game.subState > 0; i++) {
                Emulator.paint(game);
            }
            assertEquals(0, game.subState);
        }
    }

    /**
     * A type-0 enemy, worth 10 as the spawn rule would also make it, placed exactly where the test
     * needs it.
     */
    private static Enemy enemyAt(int x, int y) {
        Enemy e = new Enemy(game, 0);
        e.x = x;
        e.y = y;
        e.score = 10;
        return e;
    }

    @Test
    public void a_startsOnTheMenu() throws Exception {
        assertEquals(GameCanvas.MENU, game.state);
        // (52, 134) lies inside the red cursor triangle drawn at y 130 beside PLAY.
        assertEquals(0xff0000, Emulator.paint(game)[134 * 240 + 52] & 0xffffff);
    }

    @Test
    public void b_soundToggles() {
        boolean sound = game.hasSound;
        // DOWN moves to SOUND and each FIRE toggles it; UP returns the cursor to 0 for the next
        // test.
        Emulator.press(game, DOWN);
        Emulator.press(game, FIRE);
        assertEquals(!sound, game.hasSound);
        Emulator.press(game, FIRE);
        assertEquals(sound, game.hasSound);
        Emulator.press(game, UP);
        assertEquals(0, game.subState);
    }

    @Test
    public void c_helpScrollsAPage() {
        // Two DOWNs from PLAY reach HELP, item 2.
        Emulator.press(game, DOWN);
        Emulator.press(game, DOWN);
        Emulator.press(game, FIRE);
        assertEquals(GameCanvas.HELP, game.state);
        int[] first = Emulator.paint(game);
        Emulator.press(game, DOWN);
        int[] second = Emulator.paint(game);
        // The first DOWN turns the page, a second DOWN leaves it as it was, and UP goes back to
        // the first picture, so the help text fills two pages.
        assertFalse(Arrays.equals(first, second));
        Emulator.press(game, DOWN);
        assertArrayEquals(second, Emulator.paint(game));
        Emulator.press(game, UP);
        assertArrayEquals(first, Emulator.paint(game));
        Emulator.press(game, FIRE);
        assertEquals(GameCanvas.MENU, game.state);
    }

    @Test
    public void d_playGoesThroughTheAdScreen() throws Exception {
        // Waits for the banner to finish loading before PLAY, so the ad screen can draw it.
        Emulator.waitFor(() -> game.adStep == GameCanvas.adStepDone);
        // first PLAY: LaunchAdsStateTask, which turns the network ad on
        assertFalse(game.adsEnabled);
        game.subState = 0;
        Emulator.press(game, FIRE);
        Emulator.waitFor(() -> game.state == GameCanvas.AD);
        assertTrue(game.adsEnabled);
        assertEquals(0, game.adPhase);
        // the ad screen shows the banner
        assertEquals(0x28785a, Emulator.paint(game)[25 * 240 + 5] & 0xffffff);
        // second PLAY from the menu: LaunchAdsMenuTask, then FIRE starts the round
        game.state = GameCanvas.MENU;
        enterRound();
        // a pause and resume, as on an incoming call, keep the running round
        MIDletBridge.getMIDletAccess(game.midlet).pauseApp();
        MIDletBridge.getMIDletAccess(game.midlet).startApp();
        assertSame(game, game.midlet.screen);
        assertEquals(GameCanvas.PLAY, game.state);
    }

    @Test
    public void e_roundRules() throws Exception {
        // The lock keeps the timer's paints from moving the ship, spawning enemies or stepping
        // bombs between the checks.
        synchronized (game) {
            int y = game.shipY;
            Emulator.press(game, DOWN);
            assertTrue(game.shipY > y);
            int x = game.shipX;
            Emulator.press(game, RIGHT);
            assertTrue(game.shipX > x);

            // a bomb that hits an enemy raises the score
            game.enemies.removeAllElements();
            // The enemy starts 100 pixels to the right of the ship, on its line, and up to 8
            // paints are allowed for the bomb to meet it.
            game.enemies.addElement(enemyAt(game.shipX + 100, game.shipY));
            Emulator.press(game, FIRE);
            for (int i = 0; i < 8 && game.score == 0; i++) {
                Emulator.paint(game);
            }
            assertEquals(10, game.score);

            // an enemy touching the ship costs a life
            game.enemies.removeAllElements();
            // After its 4-pixel move the enemy is at shipX + 6, still inside the 60-pixel ship, so
            // one paint costs one life.
            game.enemies.addElement(enemyAt(game.shipX + 10, game.shipY));
            int lives = game.lives;
            Emulator.paint(game);
            assertEquals(lives - 1, game.lives);

            // a power up gives one
            game.enemies.removeAllElements();
            // After its 3-pixel move the power up overlaps the ship, so one paint returns lives to
            // their value before the hit.
            PowerUp p = new PowerUp(game, 0);
            p.x = game.shipX + 10;
            p.y = game.shipY;
            game.powerUps.addElement(p);
            Emulator.paint(game);
            assertEquals(lives, game.lives);
        }
    }

    @Test
    public void f_livesAtZeroReachTheAdScreen() throws Exception {
        synchronized (game) {
            // One touching enemy takes lives from 1 to 0 and starts the game-over task. The wait
            // for its result happens after the lock is released.
            game.lives = 1;
            game.enemies.removeAllElements();
            game.enemies.addElement(enemyAt(game.shipX, game.shipY));
            Emulator.paint(game);
            assertEquals(0, game.lives);
        }
        Emulator.waitFor(() -> game.state == GameCanvas.AD && game.adPhase == 1);
        assertFalse(game.showAds);
    }

    @Test
    public void g_retryStartsANewRound() throws Exception {
        // Starting from 1, UP chooses RETRY (0), and FIRE resets the round before the task brings
        // back PLAY with a count of 4.
        game.subState = 1;
        Emulator.press(game, UP);
        Emulator.press(game, FIRE);
        Emulator.waitFor(() -> game.state == GameCanvas.PLAY);
        assertEquals(4, game.subState);
        assertEquals(0, game.score);
        assertEquals(3, game.lives);
    }

    @Test
    public void h_poundEndsARound() throws Exception {
        // The raw # key code is passed, because the canvas checks it by key code. DOWN then
        // chooses MENU on the score screen.
        game.keyPressed(KEY_POUND);
        assertEquals(GameCanvas.AD, game.state);
        Emulator.waitFor(() -> game.adPhase == 1);
        Emulator.press(game, DOWN);
        Emulator.press(game, FIRE);
        assertEquals(GameCanvas.MENU, game.state);
    }

    @Test
    public void i_adLoaderFillsTheBanner() throws Exception {
        // These values come from the banner the loader fetched at start-up.
        assertEquals("7", game.lastAdId);
        assertEquals("GAMES", game.adTitle);
        assertEquals("PLAY MORE", game.adText);
        assertNotNull(game.adImage);
        assertNull(game.updateImage);

        // flag 1 loads the update image, and the last ad id is sent back
        banner = "8~banner.png~BANNER~NEWS~NEW LEVELS~1~";
        game.adImage = null;
        game.adFailed = false;
        new AdLoader(game).run();
        assertTrue(requests.lastElement().toString().endsWith("banner.png"));
        // The request before last ends with lastad=7, so the previous ad id is sent back to the
        // server.
        assertTrue(requests.elementAt(requests.size() - 2).toString().endsWith("lastad=7"));
        assertEquals("8", game.lastAdId);
        assertEquals("NEWS", game.adTitle);
        assertNotNull(game.updateImage);
        assertNotNull(game.adImage);

        // a reply of one space changes nothing
        banner = " ";
        game.adImage = null;
        new AdLoader(game).run();
        assertEquals("8", game.lastAdId);
        assertEquals("NEW LEVELS", game.adText);
        assertNull(game.adImage);
    }

    @Test
    public void j_bitmapFontWrapsAndPages() {
        Graphics g = Image.createImage(240, 320).getGraphics();
        int height = BitmapFont.getFontHeight((byte) 0);
        // 45 glyphs of 7 pixels fit in the 320 wrap width; the word that doesn't starts a line
        assertEquals(height, BitmapFont.drawWrappedText(g, (byte) 0, "AAAAAAAAAA BBBBBBBBBB CCCCCCCCCC DDDDDDDDDD", (short) 0, (short) 0, (short) 0));
        // Four 10-letter words and three spaces make 43 glyphs, which fit; adding " EEEEE" makes
        // 49, so EEEEE starts a second line.
        assertEquals(2 * height, BitmapFont.drawWrappedText(g, (byte) 0, "AAAAAAAAAA BBBBBBBBBB CCCCCCCCCC DDDDDDDDDD EEEEE", (short) 0, (short) 0, (short) 0));
        // 41 letters plus " BBBBB" makes 47 glyphs, more than 45, so BBBBB and C go on a second
        // line.
        assertEquals(2 * height, BitmapFont.drawWrappedText(g, (byte) 0, "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA BBBBB C", (short) 0, (short) 0, (short) 0));

        // seven lines at three a page make three pages, and scrolling stops at both ends
        String text = "ONE TWO THREE FOUR FIVE SIX SEVEN";
        // 40 pixels hold five 7-pixel glyphs, so no two words share a line, and the seven words
        // give seven lines.
        BitmapFont.drawPagedText(g, (byte) 0, text, (short) 0, (short) 0, (short) 40, (short) (3 * height));
        assertEquals(3, BitmapFont.pageCount);
        // from the last page of that text, a shorter text draws its own last page
        BitmapFont.scrollPage((byte) 1);
        BitmapFont.scrollPage((byte) 1);
        BitmapFont.drawPagedText(g, (byte) 0, "ONE TWO", (short) 0, (short) 0, (short) 40, (short) (3 * height));
        assertEquals(1, BitmapFont.pageCount);
    }

    @Test
    public void z_exitDestroysTheMidletAndReleasesAds() throws Exception {
        // Three DOWNs reach EXIT, item 3. The null fetchParams afterwards shows that DataFetcher's
        // lists were reset once the MIDlet was destroyed.
        game.state = GameCanvas.MENU;
        game.subState = 0;
        for (int i = 0; i < 3; i++) {
            Emulator.press(game, DOWN);
        }
        Emulator.press(game, FIRE);
        Emulator.waitFor(() -> MIDletBridge.getCurrentMIDlet() != game.midlet);
        assertNull(DataFetcher.fetchParams);
    }
}
