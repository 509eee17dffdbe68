/*
 * Connects the game to the MIDlet lifecycle: startApp creates the GameScreen once, initialises it
 * on every start and makes it current, pauseApp forwards to it, and destroyApp ends the
 * application.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {

    public Display display = null;

    private GameScreen gameView = null;

    public void startApp() {
        display = Display.getDisplay(this);
        try {
            if (gameView == null) {
                gameView = new GameScreen(this);
            }
            gameView.init();
            display.setCurrent(gameView);
        } catch (Exception e) {
            // Startup failures are ignored.
        }
    }

    public void pauseApp() {
        gameView.pause();
    }

    public void destroyApp(boolean unconditional) {
        exit();
    }

    final public void exit() {
        notifyDestroyed();
    }
}
