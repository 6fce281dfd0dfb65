/*
 * This task is responsible for displaying the game over advertisement.
 */

final class GameOverRetryTask implements Runnable{
    
    private final GameCanvas game;
    
    /**
     * Class Constructor
     * @param p_game the game canvas
     */
    GameOverRetryTask(final GameCanvas p_game) {
        game = p_game;
    }

    /**
     * See interface Runnable
     */
    public final void run() {
    
        try{
                
                System.out.println("in gamover2");
                byte l_ads_action = AdManager.show(1, 1, 1);
                
                if (l_ads_action != 0) {
                    // A non-zero result closes the application.
                    game.midlet.destroyApp(false);
                    game.midlet.notifyDestroyed();       
                    
                  }
                  else {
                    // On a zero result, subState 4 and state PLAY are assigned directly, setState(PLAY)
                    // runs only when hasSound is set, and a repaint is then requested.
                    game.subState = 4;
                    game.state = GameCanvas.PLAY;
                    if(game.hasSound) {
                        game.setState(GameCanvas.PLAY);
                    }
                    game.repaint();
                }
      
        } catch (Throwable t) {
            System.out.println("Error Displaying Ads : " + t.toString());
        }    
    }
}
