package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

// Main Canvas class
// handles currently anything related to rendering and key input
public class PuzzleCanvas extends FullCanvas implements Runnable {

    private GridPuzzle puzzle;
    private long lastFrameTime;
    private long frameTime;
    
    // Initialize
    public PuzzleCanvas(GridPuzzle gp) {
        puzzle = gp;
        
        puzzle.screenWidth = getWidth();
        puzzle.screenHeight = getHeight();

        puzzle.layout();
    }
    // Timed Canvas update, render
    public void run() {
        while (true) {
            synchronized (this) {
                // The update runs inside synchronized(this), so sizeChanged cannot change the
                // screen size in the middle of it; paint and sizeChanged share the event thread.
                puzzle.tick();
            }
            
            repaint();
            serviceRepaints();
            
            // delay the next canvas paint to only paint every 50ms
            frameTime = System.currentTimeMillis() - lastFrameTime;
            
            // Frames run at least 50 ms apart, so a 20 ms update sleeps 30 ms.
            if (frameTime < 50) try { Thread.sleep(50 - frameTime); } catch(Exception ex) { }
            lastFrameTime = System.currentTimeMillis();
        }
    }
    // Hide Canvas
    public void hideNotify() {
        super.hideNotify();
        
        GridPuzzle.soundManager.stopAll();
        
        // Only an unfinished round in state 3 pauses itself, with the message box scroll reset to
        // the top and a 15 tick hold.
        if (puzzle.currentState == 3 && !puzzle.roundOver) {
            // Automatically Pause
            puzzle.boxScrollY = 0;
            puzzle.boxScrollPause = 15;
            puzzle.gamePaused = true;
            puzzle.keyBuffer = null;
        }
    }
    // Show Canvas
    public void showNotify() {
        super.showNotify();
        
        puzzle.needsRepaint = true;
        repaint();
        // States -1, 1, 15 and 3 stay silent after showNotify, state 14 gets a random track 2 to
        // 4, and every other state plays track 1.
        if (puzzle.currentState != -1 && puzzle.currentState != 1 && puzzle.currentState != 15
             && puzzle.currentState != 3 && puzzle.currentState != 14) {
            GridPuzzle.soundManager.playTrack(1);
        } else if (puzzle.currentState == 14) {
            GridPuzzle.soundManager.playTrack(GridPuzzle.randomInt(2, 4));
        }
    }

    public void paint(Graphics g) {
        // render
        puzzle.render(g);
    }
    
    public void keyPressed(int keyCode) {
        puzzle.onKeyPressed(keyCode);
    }
    
    public void keyRepeated(int keyCode) {
        puzzle.onKeyPressed(keyCode);
    }
    
    public void keyReleased(int keyCode) {
        puzzle.onKeyReleased(keyCode);
    }
    
    public void sizeChanged(int width, int height) {
        synchronized (this) {
            puzzle.screenWidth = getWidth();
            puzzle.screenHeight = getHeight();
            puzzle.needsRepaint = true;
        }
    }
}
