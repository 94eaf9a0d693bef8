package unnamed;

public class ResetThread extends Thread
{
    private final GridPuzzle gp;
    public ResetThread(GridPuzzle gp) {
        this.gp = gp;
    }
    public void run() {
        // dispatchCommand and dispatchResult both run for the ready state before the cursor and scroll fields are
        // reset, and loading is cleared only at the end, once the reset is done.
        GridPuzzle.dispatchCommand(gp, gp.cursorCol);
        GridPuzzle.dispatchResult(gp, gp.cursorCol);
        gp.idleTicks=0;
        // Set the X and Y cursor reset
        if (gp.hintSlot != -1) {
            // A hintSlot or flashTicks of -1 means no saved cursor position, so cursor and dragTicks are left
            // unchanged.
            gp.cursor=gp.hintSlot;
            gp.hintSlot=-1;
        }
        if (gp.flashTicks != -1) { 
            gp.dragTicks=gp.flashTicks;
            gp.flashTicks=-1;
        }
        gp.moveCount=gp.cursorCol;
        gp.misses=0;
        gp.combo=0;
        gp.hasMusic=false;
        gp.needsRepaint=true;
    }
}
