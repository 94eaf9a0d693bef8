package unnamed;

public class WatchdogThread extends Thread {

    private final GridPuzzle gp;

    public WatchdogThread(GridPuzzle gp) {
        this.gp = gp;
    }

    // Falls back to state 0 if the ready state is not reached within a second
    public void run() {
        // This busy-waits with no sleep and forces state 0 once more than 1000 ms have passed
        // since startTime.
        while(gp.currentState != gp.targetState) {
            if ((System.currentTimeMillis() - gp.startTime) > 1000) {
                gp.currentState=0;
                break;
            }
        }
    }
}
