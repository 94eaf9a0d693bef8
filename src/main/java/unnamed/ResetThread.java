package unnamed;

public class ResetThread extends Thread
{
    private final GridPuzzle gp;
    public ResetThread(GridPuzzle gp) {
        this.gp = gp;
    }
    public void run() {
        // dispatchLeaveState and dispatchEnterState both run for the ready state before the cursor and scroll fields are
        // reset, and loading is cleared only at the end, once the reset is done.
        GridPuzzle.dispatchLeaveState(gp, gp.targetState);
        GridPuzzle.dispatchEnterState(gp, gp.targetState);
        gp.idleTicks=0;
        // Restore the saved menu cursor and first visible row
        if (gp.savedCursor != -1) {
            // A savedCursor or savedFirstRow of -1 means no saved cursor position, so cursor and firstVisibleRow are left
            // unchanged.
            gp.cursor=gp.savedCursor;
            gp.savedCursor=-1;
        }
        if (gp.savedFirstRow != -1) { 
            gp.firstVisibleRow=gp.savedFirstRow;
            gp.savedFirstRow=-1;
        }
        gp.currentState=gp.targetState;
        gp.boardOriginX=0;
        gp.boardOriginY=0;
        gp.switchingState=false;
        gp.needsRepaint=true;
    }
}
