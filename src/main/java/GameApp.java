import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: builds the pack, the fonts and the flow once, then hands them to AppEngine. */
public final class GameApp extends MIDlet {

    private static GameApp instance;
    public boolean quitRequested;
    public TextRenderer titleFont;
    public TextRenderer gameFont;
    public TextRenderer itemFont;

    public GameApp() {
        instance = this;
    }

    public static GameApp getInstance() {
        return instance;
    }

    protected final void startApp() {
        // startApp runs again after every pause; only the first call starts the game.
        if (this.titleFont == null) {
            try {
                this.titleFont = new TextRenderer(null, null,
                        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE), 0x203080, -1);
                this.gameFont = new TextRenderer(null, null,
                        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), 0xFFFFFF, 0);
                this.itemFont = new TextRenderer(null, null,
                        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), 0, -1);
            } catch (IOException e) {
                throw new RuntimeException(e.toString());
            }
            DCPack pack = new DCPack();
            AppEngine.start(new GameFlow(pack, this.titleFont, this.gameFont, this.itemFont));
        }
    }

    protected final void pauseApp() {
        GameFlow.stopSound();
    }

    protected final void destroyApp(boolean unconditional) {
        GameFlow.stopSound();
    }

    /** Called by the loop once quitRequested is set and the resources are let go. */
    final void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
