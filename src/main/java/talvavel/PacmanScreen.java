package talvavel;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Title screen with the stored high score; a key press or three seconds hand on to the splash.
 */
class PacmanScreen extends Canvas implements Runnable {

    protected final PacmanMIDlet midlet;

    PacmanScreen(PacmanMIDlet midlet) {
        this.midlet = midlet;

        setFullScreenMode(true);

        // Started in the constructor, so the three seconds run from the moment the screen is made,
        // even before it is shown.
        new Thread(this).start();
    }

    public void run() {
        // A key press notifies this object and ends the wait early.
        synchronized (this) {
            try {
                // A notify sent while no thread waits is lost, so a key pressed before this wait
                // starts does not shorten it.
                this.wait(3000);
            } catch (InterruptedException e) {
            }
        }
        // Runs on this thread, not the event thread, once per screen; subclasses override it to go
        // elsewhere.
        done();
    }

    void done() {
        midlet.pacmanDevotement();
    }

    public void paint(Graphics g) {
        // -1 means no score has been stored yet.
        int highScore = midlet.getHighScore();
        paint(g, 0xFFFF00, "Pac Man", highScore == -1 ? "No high score yet" : "High Score: " + highScore, null);
    }

    /**
     * A black screen with a title in the middle and up to two lines below it; a null line is left
     * out.
     */
    void paint(Graphics g, int color, String title, String line, String secondLine) {
        int width = getWidth();
        int height = getHeight();

        g.setColor(0);
        g.fillRect(0, 0, width, height);

        g.setColor(color);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
        g.drawString(title, width / 2, height / 2, Graphics.HCENTER | Graphics.BOTTOM);

        g.setColor(0xFFFFFF);
        g.setFont(Font.getDefaultFont());
        g.drawString(line, width / 2, height / 2 + 10, Graphics.HCENTER | Graphics.TOP);
        if (secondLine != null) {
            g.drawString(secondLine, width / 2, height / 2 + 30, Graphics.HCENTER | Graphics.TOP);
        }
    }

    protected synchronized void keyPressed(int keyCode) {
        notify();
    }
}
