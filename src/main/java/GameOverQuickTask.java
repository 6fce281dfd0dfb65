/*
 * This task is responsible for displaying the game over advertisement.
 */

final class GameOverQuickTask implements Runnable {
    
    private final GameCanvas game;

    /**
     * Class Constructor
     * @param p_game the game canvas
     */
    GameOverQuickTask(final GameCanvas p_game) {
        game = p_game;
    }

    /**
     * See interface Runnable
     */
    public final void run() {

        try{
                
                System.out.println("in gamover");
                byte l_ads_action = AdManager.show(1, 1, 1);
            
                if (l_ads_action != 0) {
                    // A non-zero result closes the application.
                    game.midlet.destroyApp(false);
                    game.midlet.notifyDestroyed();       
                    
                  }
                  else {
                    // A zero result only clears showAds and sets adPhase 1; state and subState are
                    // left as they were.
                    game.showAds = false;
                    game.adPhase = 1;
                }
            
           
            
        } catch (Throwable t) {
            System.out.println("Error Displaying Ads : " + t.toString());
        }
        
        
    }
    
    

}
