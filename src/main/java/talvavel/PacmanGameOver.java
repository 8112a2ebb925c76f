package talvavel;

import javax.microedition.lcdui.Graphics;

/**
 * Shows the final score and keeps it when it beats the high score; a key press or three seconds
 * return to the menu.
 */
class PacmanGameOver extends PacmanScreen {

    private final int score;

    private final boolean newHighScore;

    PacmanGameOver(PacmanMIDlet midlet, int score) {
        super(midlet);
        this.score = score;
        // Decided once when the screen is made, so every repaint shows the same line.
        newHighScore = midlet.checkHighScore(score);
    }

    void done() {
        midlet.pacmanGameOverDone();
    }

    public void paint(Graphics g) {
        paint(g, 0xFF0000, "Game Over", "Score: " + score, newHighScore ? "New High Score!" : null);
    }
}
