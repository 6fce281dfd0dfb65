/*
 * This task is responsible for displaying the game over advertisement.
 */

final class GameOverTask implements Runnable {
    
    private final GameCanvas game;

    
    /**
     * Class Constructor
     * @param p_game the game canvas
     */
    GameOverTask(final GameCanvas p_game) {
        game = p_game;
    }

    /**
     * See interface Runnable
     */
    public final void run() {

        try{
    
            System.out.println("in gamover1");
            byte l_ads_action = AdManager.show(1, 1, 1);
            
           
            if (l_ads_action != 0) {
                // A non-zero result closes the application.
                game.midlet.destroyApp(false);
                game.midlet.notifyDestroyed();       
                
              }
            else {
              // A zero result moves to the AD state with ads hidden and adPhase 1.
              game.state = GameCanvas.AD;
              game.showAds = false;  
              game.adPhase = 1;
            }
            
            
            
        } catch (Throwable t) {
            System.out.println("Error Displaying Ads : " + t.toString());
        }
        
        
    }
    
    

}
