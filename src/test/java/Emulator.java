/*
 * Starts the Invaders MIDlet under MicroEmulator's headless runner and gives tests the canvas it
 * shows. It writes a temporary JAD with the MIDlet attributes plus the caller's lines, launches a
 * 240x320 device, and waits until the display holds a GameCanvas. waitFor polls a condition every
 * 10 ms and throws AssertionError after 10 seconds. paint renders one frame into a 240x320 image
 * and returns its pixels, with the pixel at (x, y) at index y * 240 + x.
 */
import java.io.File;
import java.io.FileWriter;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** Starts Invaders under MicroEmulator's Headless, as the program runs, and drives its canvas. */
final class Emulator {

    static GameCanvas start(String jadLines) throws Exception {
        File jad = File.createTempFile("invaders", ".jad");
        jad.deleteOnExit();
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-1: Invaders, , Invaders\nMIDlet-Name: Invaders\nMIDlet-Vendor: Invaders\n"
                + "MIDlet-Version: 1.0\nGAME-NAME: Invaders\n" + jadLines);
        w.close();
        // The system class loader lets the MIDlet share the test's classes, so the static fields
        // the tests read and write are the ones the game uses.
        Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "240", "320",
                "--propertiesjad", jad.getPath(), "Invaders" });
        waitFor(() -> AdManager.getCanvas() instanceof GameCanvas);
        return (GameCanvas) AdManager.getCanvas();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    static void press(GameCanvas game, int gameAction) {
        // getKeyCode turns a game action into a key code, so keyPressed gets that action back from
        // getGameAction.
        game.keyPressed(game.getKeyCode(gameAction));
    }

    /** Paints one frame and returns its pixels */
    static int[] paint(GameCanvas game) {
        Image image = Image.createImage(240, 320);
        Graphics g = image.getGraphics();
        // paint is called directly on the caller's thread, so it takes the canvas lock like the
        // timer's paints do.
        game.paint(g);
        int[] pixels = new int[240 * 320];
        image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        return pixels;
    }
}
