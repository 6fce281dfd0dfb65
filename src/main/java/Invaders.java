import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Invaders is the MIDlet main class for the game.
 */
public class Invaders extends MIDlet {
   
    public Display display;
    public GameCanvas screen = null;
    
    /** Creates a new Invaders MIDlet */
    public Invaders(){
    }
    
    protected void startApp() {
       
       try {
              // Start with checking AdManager is verified or not.
              int errorCode = AdManager.check(this);
              // exitMIDlet runs before the Display or GameCanvas is set up, so screen stays null
              // and display stays unset.
              if(errorCode != 0){
                 // A non-zero result means the check failed.
                 exitMIDlet();
                 return;
              }

              // All set, show our game to the user; a resume shows the running game again.
              display = Display.getDisplay (this);
              if (screen == null) screen = new GameCanvas (this);
              display.setCurrent(screen);
           
       } catch (Throwable te){
             // Any startup error is only printed, and the MIDlet keeps running without a current
             // screen.
             te.printStackTrace();
       }
    }


    protected void pauseApp() {
    }


    protected void destroyApp(boolean unconditional) {
        this.notifyDestroyed();
    }


    public void exitMIDlet(){
        destroyApp(true);
        this.notifyDestroyed();
    }


    public void quitApp(){
        // The exit runs as an ExitTask 500 ms later on a new Timer thread, not during this call.
        new Timer().schedule(new ExitTask(this), 500);
    }
    
}
