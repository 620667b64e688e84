import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class DiamondMIDlet extends MIDlet {
    private GameCanvas screen;
    private static DiamondMIDlet instance;
    public DiamondMIDlet() {
        instance = this;
    }
    public void startApp() {
        // startApp also runs on resume after pause; the null check keeps the existing screen
        // instead of building a second one.
        if (screen == null) {
            screen = new GameCanvas(Display.getDisplay(this), this);
        }
    }
    public void pauseApp() {
    }
    public void destroyApp(boolean unconditional) {
    }
    // Shuts the application down and drops the static reference.
    public static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        // Calling quit() again after this throws NullPointerException, since instance is only set by
        // the constructor.
        instance = null;
    }
}
