/*
 * Shows a full-screen splash of red arcs and lines with outlined bold text, then hands control
 * back through midlet.pacmanScreenDone(). The constructor starts a thread that waits on this
 * object's monitor for up to five seconds. When the wait ends, dismiss runs, and the dismissed
 * flag stops the callback from firing twice.
 */
package talvavel;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class PacmanDevotement extends Canvas implements Runnable {
    
    /** The damn midlet .. */
    private final PacmanMIDlet midlet;
    
    /**
     * Volatile so that the check in dismiss sees a write made on another thread.
     */
    private volatile boolean dismissed = false;
    
    PacmanDevotement(PacmanMIDlet midlet) {
        this.midlet = midlet;
        
        setFullScreenMode(true);
        
        new Thread(this).start();
    }
    
    public void run() {
        synchronized (this) {
            try {
                // Times out after 5000 ms; a notify on this object or an interrupt ends the wait
                // sooner, and in every case the screen is dismissed.
                this.wait(5000);
            } catch (InterruptedException e) {
            }
            dismiss();
        }
    }
    
    public void paint(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        
        g.setColor(0xff0000);
        
        // Every shape is placed relative to the screen centre, so the picture stays centred at any
        // resolution.
        g.drawArc(width / 2 - 60, height / 2 - 51, 60, 60, 0, 225);
        g.drawArc(width / 2 + 1, height / 2 - 51, 60, 60, -45, 225);
        
        g.drawArc(width / 2 - 32, height / 2 - 46, 4, 4, 90, 180);
        g.drawArc(width / 2 - 9, height / 2 - 23, 4, 4, 180, 180);
        g.drawArc(width / 2 + 29, height / 2 - 46, 4, 4, 90, 180);
        g.drawArc(width / 2 + 52, height / 2 - 23, 4, 4, 180, 180);
        
        g.drawArc(width / 2 - 55, height / 2 - 46, 50, 50, 0, 90);
        g.drawArc(width / 2 - 51, height / 2 - 42, 42, 42, 0, 90);
        g.drawArc(width / 2 + 6, height / 2 - 46, 50, 50, 0, 90);
        g.drawArc(width / 2 + 10, height / 2 - 42, 42, 42, 0, 90);
        
        g.drawLine(width / 2 - 52, height / 2, width / 2, height / 2 + 51);
        g.drawLine(width / 2 + 52, height / 2, width / 2 + 1, height / 2 + 51);
        
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
        String devote = "XXX";
        
        // The text is drawn in red shifted one pixel in four directions, then once in black at the
        // centre, which gives black letters with a red outline.
        g.drawString(devote, width / 2 + 1, height / 2,
                Graphics.HCENTER | Graphics.BOTTOM);
        g.drawString(devote, width / 2 - 1, height / 2,
                Graphics.HCENTER | Graphics.BOTTOM);
        g.drawString(devote, width / 2, height / 2 + 1,
                Graphics.HCENTER | Graphics.BOTTOM);
        g.drawString(devote, width / 2, height / 2 - 1,
                Graphics.HCENTER | Graphics.BOTTOM);
        
        g.setColor(0);
        g.drawString(devote, width / 2, height / 2,
                Graphics.HCENTER | Graphics.BOTTOM);
    }
    
    /**
     * Guarded so that pacmanScreenDone runs at most once, even if dismiss is reached again.
     */
    private void dismiss() {
        if (!dismissed) {
            dismissed = true;
            midlet.pacmanScreenDone();
        }
    }
}
