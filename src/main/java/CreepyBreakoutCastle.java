/*
 * MIDlet entry point that builds one GameView, calls initGame once at construction, shows the
 * canvas and calls startThread on each startApp, and on destroy clears the display and calls
 * pauseGame.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CreepyBreakoutCastle extends MIDlet {
    GameView canvas = new GameView(this);
    Display display = Display.getDisplay(this);
    
    public CreepyBreakoutCastle() {
        canvas.initGame();
    }
    
    public void startApp() {
        display.setCurrent(canvas);
        canvas.startThread();
    }
    
    public void pauseApp() {}
    
    public void destroyApp(boolean unconditional) {
        display.setCurrent(null);
    	canvas.pauseGame();
        notifyDestroyed();
    }
}
