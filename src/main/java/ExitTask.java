import java.util.TimerTask;

/**
 * This timer task releases the AdManager and then closes the application.
 */
final class ExitTask extends TimerTask {
    private final Invaders midlet;

    ExitTask( final Invaders midlet_ ) {
        midlet = midlet_;
    }

    public final void run() {
        try{
        
            // Release runs first; if it throws, the MIDlet is not destroyed and the error is only
            // logged.
            AdManager.release();
            midlet.destroyApp(true); 
            midlet.notifyDestroyed();
        } catch (Throwable t) {
            System.out.println("Error in IASDK.exitAPP " +t);
        }
        
    }
}
