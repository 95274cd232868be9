import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas of the game. It hands paints and raw key codes to AppTHQPiup, pauses the
 * game when hidden, and lays out the screen for the display size whenever it changes.
 */
final class GameCanvas extends Canvas {

    GameCanvas() {
        setFullScreenMode(true);
        setDisplaySize(getWidth(), getHeight());
    }

    // Lays out for the size (configureLayout stores it in Config) before the next paint.
    private static void setDisplaySize(int w, int h) {
        LayoutConfig.configureLayout(w, h);
        AppTHQPiup.refreshScreen();
    }

    protected void paint(Graphics g) {
        AppTHQPiup.paintScreen(g, getWidth(), getHeight());
    }

    protected void keyPressed(int keyCode) {
        AppTHQPiup.applyKeyEvent(keyCode);
    }

    protected void keyReleased(int keyCode) {
        AppTHQPiup.releaseKeyEvent(keyCode);
    }

    protected void hideNotify() {
        AppTHQPiup.pauseLocked();
    }

    protected void sizeChanged(int w, int h) {
        setDisplaySize(w, h);
    }
}
