/*
 * Full-screen canvas that hands a GridPuzzle its screen size and default font, then loops calling
 * puzzle.Y(), repainting through puzzle.A(g) and waiting for the paint. Visibility changes call
 * GridPuzzle.la, and key codes go to puzzle.U and V. The update in the loop and sizeChanged both
 * lock this canvas.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class PuzzleCanvas extends FullCanvas implements Runnable {
    
    private long lastTime;
  private long frameTime;
    
    private GridPuzzle puzzle;
    
    public PuzzleCanvas(GridPuzzle gridpuzzle) {
        super.setFullScreenMode(true);
        puzzle = gridpuzzle;
        puzzle.qA = super.getWidth() - 0;
    puzzle.rA = super.getHeight() - 0;
    puzzle.sA = Font.getDefaultFont();
    }
    
    public void run() {
        while (true) {
        synchronized(this) {
      puzzle.Y();
        }
      super.repaint();
      try {
        super.serviceRepaints();
      } catch (Exception exception) {}

      // keep each frame at least 50 ms long
      this.frameTime = System.currentTimeMillis() - this.lastTime;
      // Example: a 20 ms frame sleeps 30 ms, while one of 50 ms or more runs on at once.
      if (this.frameTime < 50L) {
        try {
          Thread.sleep(50L - this.frameTime);
        } catch (Exception exception) { }

      }
      // Stamped after the sleep, so the next frame measures only its own work.
      this.lastTime = System.currentTimeMillis();
    }
    }

    public void hideNotify() {
        super.hideNotify();
        GridPuzzle.la.A();
        // Only aa equal to 3 with hC false resets these four fields.
        if (puzzle.aa == 3 && !puzzle.hC)
            { puzzle.jB = 0;
            puzzle.lB = 15;
            puzzle.ea = true;
            puzzle.lC = null;
    } }

    public void showNotify() {
        super.showNotify();
        puzzle.tA = true;
        super.repaint();
        // State 14 passes GridPuzzle.A(2, 4), states -1, 1, 15 and 3 call nothing, and any other
        // state passes 1.
        if (puzzle.aa == -1 || puzzle.aa == 1 || puzzle.aa == 15 || puzzle.aa == 3 || puzzle.aa == 14) {
            if (puzzle.aa == 14)
            GridPuzzle.la.B(GridPuzzle.A(2, 4));
        }
        else GridPuzzle.la.B(1);
    }
    
    public void paint(Graphics g) {
        puzzle.A(g);
    }
    
    protected void keyPressed(int i) {
        this.puzzle.U(i);
    }

    protected void keyRepeated(int i) {
        this.puzzle.U(i);
    }

    protected void keyReleased(int i) {
        this.puzzle.V(i);
    }

    public void sizeChanged(int w, int h) {
      synchronized(this) {
      this.puzzle.qA = super.getWidth() - 0;
        this.puzzle.rA = super.getHeight() - 0;
        this.puzzle.tA = true;
      }
    }
}
