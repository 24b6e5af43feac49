/*
 * Full-screen MIDP canvas that relays paint, key, visibility and size events to one attached game
 * screen, and drops them while no screen is set. Hiding the canvas pauses a running screen, and
 * showing it again resumes a paused one.
 */
package core.canvas.midp20;

import core.GameScreen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas that forwards paint, key, visibility and size events
 * to the attached screen.
 */
public class CanvasMIDP20 extends Canvas {
    private GameScreen screen;

    public CanvasMIDP20() {
        setFullScreenMode(true);
    }

    /** Swaps the screen that receives paint/key callbacks. */
    public final void setScreen(GameScreen screen) {
        // The new screen must be non-null, because it is told the current canvas size at once so
        // it can lay itself out before its first paint.
        this.screen = screen;
        screen.sizeChanged(getWidth(), getHeight());
    }

    @Override
    protected void paint(Graphics g) {
        if (screen != null) {
            screen.paint(g);
        }
    }

    @Override
    protected void keyPressed(int key) {
        if (screen != null) {
            screen.keyPressed(key);
        }
    }

    @Override
    protected void keyReleased(int key) {
        if (screen != null) {
            screen.keyReleased(key);
        }
    }

    @Override
    public void hideNotify() {
        // The isPaused check keeps a screen that is already paused from being paused a second
        // time; requestPause runs before pause.
        if (screen != null && !screen.isPaused()) {
            screen.requestPause();
            screen.pause();
        }
    }

    @Override
    public void showNotify() {
        if (screen != null && screen.isPaused()) {
            screen.resume();
        }
    }

    @Override
    protected void sizeChanged(int width, int height) {
        if (screen != null) {
            screen.sizeChanged(width, height);
        }
    }

}
