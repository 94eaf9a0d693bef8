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
        
        puzzle.screenWidth = getWidth() - 0;
        puzzle.screenHeight = getHeight() - 0;

        puzzle.layout();
    }
    // Timed Canvas update, render
    public void run() {
        while (true) {
            synchronized (this) {
                // Update and paint run inside synchronized(this), so sizeChanged cannot change the
                // screen size in the middle of a frame.
                puzzle.update();
                
                repaint();
                serviceRepaints();
                
                // delay the next canvas paint to only paint every 50ms
                frameTime = System.currentTimeMillis() - lastFrameTime;
                
                // Frames run at least 50 ms apart, so a 20 ms update sleeps 30 ms.
                if (frameTime < 50) try { Thread.sleep(50 - frameTime); } catch(Exception ex) { }
                lastFrameTime = System.currentTimeMillis();
            }
        }
    }
    // Hide Canvas
    public void hideNotify() {
        super.hideNotify();
        
        GridPuzzle.soundManager.stopAll();
        
        // Only an unfinished game in state 3 pauses itself, with the pause menu reset to index 0
        // and a 15 tick timer.
        if (puzzle.state == 3 && puzzle.finished == false) {
            // Automatically Pause
            puzzle.pauseIndex = 0;
            puzzle.pauseTimer = 15;
            puzzle.suspended = true;
            puzzle.pauseMenu = null;
        }
    }
    // Show Canvas
    public void showNotify() {
        super.showNotify();
        
        puzzle.needsRedraw = true;
        repaint();
        // States -1, 1, 15 and 3 stay silent after showNotify, state 14 gets a random track 2 to
        // 4, and every other state plays track 1.
        if (puzzle.state != -1 && puzzle.state != 1 && puzzle.state != 15
             && puzzle.state != 3 && puzzle.state != 14) {
            GridPuzzle.soundManager.playTrack(1);
        } else if (puzzle.state == 14) {
            GridPuzzle.soundManager.playTrack(GridPuzzle.randomBetween(2, 4));
        }
    }

    public void paint(Graphics g) {
        // render
        puzzle.render(g);
    }
    
    public void keyPressed(int keyCode) {
        puzzle.handleKey(keyCode);
    }
    
    public void keyRepeated(int keyCode) {
        puzzle.handleKey(keyCode);
    }
    
    public void keyReleased(int keyCode) {
        puzzle.handleKeyRelease(keyCode);
    }
    
    public void sizeChanged(int width, int height) {
        synchronized (this) {
            puzzle.screenWidth = getWidth() - 0;
            puzzle.screenHeight = getHeight() - 0;
            puzzle.needsRedraw = true;
        }
    }
}
