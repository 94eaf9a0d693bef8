package unnamed;

public class ResetThread extends Thread
{
    private final GridPuzzle gp;
    public ResetThread(GridPuzzle gp) {
        this.gp = gp;
    }
    public void run() {
        // Prepare and finish both run for the ready state before the cursor and scroll fields are
        // reset, and loading is cleared only at the end, once the reset is done.
        GridPuzzle.prepare(gp, gp.stateReady);
        GridPuzzle.finish(gp, gp.stateReady);
        gp.ticks=0;
        // Set the X and Y cursor reset
        if (gp.x != -1) {
            // An x or y of -1 means no saved cursor position, so currentX and currentY are left
            // unchanged.
            gp.currentX=gp.x;
            gp.x=-1;
        }
        if (gp.y != -1) { 
            gp.currentY=gp.y;
            gp.y=-1;
        }
        gp.state=gp.stateReady;
        gp.scrollX=0;
        gp.scrollY=0;
        gp.loading=false;
        gp.needsRedraw=true;
    }
}
