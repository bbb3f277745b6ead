/*
 * MIDlet entry point: the constructor stores the instance and builds one GameCanvas, which each
 * startApp call makes the current display.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class iApp extends MIDlet
{
	public static GameCanvas canvas;
    static iApp instance = null;

    
    public iApp() {
        instance = this;
        Display.getDisplay(this);
        canvas = new GameCanvas(this);
    }
    
    protected void pauseApp() {
    }
    
    protected void startApp() {
        // Runs on first launch and again after each resume, so the same canvas is shown again.
        Display.getDisplay(this).setCurrent(canvas);
    }
    
    protected void destroyApp(final boolean unconditional) {
        this.notifyDestroyed();
    }
}
