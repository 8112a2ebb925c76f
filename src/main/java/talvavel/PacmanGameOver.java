package talvavel;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Shows the final score and keeps it when it beats the high score; a key press or three seconds
 * return to the menu.
 */
class PacmanGameOver extends Canvas implements Runnable {

    private final PacmanMIDlet midlet;

    private final int score;

    private final boolean newHighScore;

    PacmanGameOver(PacmanMIDlet midlet, int score) {
        this.midlet = midlet;
        this.score = score;
        newHighScore = midlet.checkHighScore(score);

        setFullScreenMode(true);

        new Thread(this).start();
    }

    public void run() {
        // A key press notifies this object and ends the wait early.
        synchronized (this) {
            try {
                this.wait(3000);
            } catch (InterruptedException e) {
            }
        }
        midlet.pacmanGameOverDone();
    }

    public void paint(Graphics g) {
        int width = getWidth();
        int height = getHeight();

        g.setColor(0);
        g.fillRect(0, 0, width, height);

        g.setColor(0xFF0000);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
        g.drawString("Game Over", width / 2, height / 2, Graphics.HCENTER | Graphics.BOTTOM);

        g.setColor(0xFFFFFF);
        g.setFont(Font.getDefaultFont());
        g.drawString("Score: " + score, width / 2, height / 2 + 10, Graphics.HCENTER | Graphics.TOP);
        if (newHighScore) {
            g.drawString("New High Score!", width / 2, height / 2 + 30, Graphics.HCENTER | Graphics.TOP);
        }
    }

    protected synchronized void keyPressed(int keyCode) {
        notify();
    }
}
