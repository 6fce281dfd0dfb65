/*
 * Timer task that repaints the canvas AdManager holds, silently ignoring any exception such as a
 * null or non-Canvas object.
 */
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

final public class RepaintTask extends TimerTask{

     // repaints the canvas held by AdManager
     public final void run(){
            try{
                Canvas c = (Canvas)AdManager.getCanvas();
                c.repaint();
            }
            catch (Exception e){
               return;
            }
      }

}
