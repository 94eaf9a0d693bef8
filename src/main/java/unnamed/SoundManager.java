package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// SoundManager class, handles sound and music in the game, including loading, 
// this handler uses midi, iMelody, and (.amr) formats
public class SoundManager implements PlayerListener
{
    //   Id  Trk  Preload Keep   Format  Loop  -  -      Priority
    private byte[][] trackTable= {
        {0,   0,   0,      1,      6,      0,    0,  0,        1    },
        {1,   1,   0,      1,      6,      0,    0,  0,        1    },
        {2,   2,   0,      1,      6,     -1,    0,  0,        1    },
        {3,   3,   0,      1,      6,     -1,    0,  0,        1    },
        {4,   4,   0,      1,      6,     -1,    0,  0,        1    },
        {5,   0,   0,      1,      6,      0,    0,  0,        99   },
        {6,  10,   0,      1,     10,      0,    0,  0,        99   },
        {7,  11,   0,      1,     10,      0,    0,  0,        99   },
        {8,  12,   0,      1,     10,      0,    0,  0,        99   },
        {9,  13,   0,      1,     10,      0,    0,  0,        10   },
        {10,  14,  0,      1,     10,      0,    0,  0,        1    },
        {11,  15,  0,      1,     10,      0,    0,  0,        1    },
        {12,  20,  0,      1,     10,      0,    0,  0,        10   },
        {13,  20,  0,      1,     10,      0,    0,  0,        10   },
        {14,  20,  0,      1,     10,      0,    0,  0,        10   },
        {15,  20,  0,      1,     10,      0,    0,  0,        10   },
        {16,  21,  0,      1,     10,      0,    0,  0,        10   },
        {17,  22,  0,      1,     10,      0,    0,  0,        10   },
        {18,  22,  0,      1,     10,      0,    0,  0,        10   },
        {19,  23,  0,      1,     10,      0,    0,  0,        10   },
        {20,  24,  0,      1,     10,      0,    0,  0,        10   },
        {21,  24,  0,      1,     10,      0,    0,  0,        10   },
        {22,  26,  0,      1,     10,      0,    0,  0,        10   },
        {23,  25,  0,      1,     10,      0,    0,  0,        10   },
        {24,  27,  0,      1,     10,      0,    0,  0,        10   },
        {25,  27,  0,      1,     10,      0,    0,  0,        10   },
        {26,  26,  0,      1,     10,      0,    0,  0,        10   },
        {27,  22,  0,      1,     10,      0,    0,  0,        10   },
        {28,  25,  0,      1,     10,      0,    0,  0,        10   },
        {29,  28,  0,      1,     10,      0,    0,  0,        10   },
        {30,  28,  0,      1,     10,      0,    0,  0,        10   },
        {31,  21,  0,      1,     10,      0,    0,  0,        10   },
        {32,  29,  0,      1,     10,      0,    0,  0,        10   },
        {33,  29,  0,      1,     10,      0,    0,  0,        10   }
    };

    public Player[] players;
    public int currentTrack;        //current track to play
    private int playingTrack;       //current track playing
    public long mediaTime = 0;
    private int mediaTrack;         //row whose position mediaTime holds
    
    public GridPuzzle puzzle;

    // Load tracks flagged for preloading
    public void preloadTracks(int preState) {
        if (preState == -1) {
            // Only the first two tracks
            if (trackTable[0][2] == 1) {
                loadPlayer(0);
            }
            if (trackTable[1][2] == 1) {
                loadPlayer(1);
            }
        } else {
            for (int i = 0; i < trackTable.length; i++) {
                if ((trackTable[i][2] == 1) && (players[i] == null)) {
                    loadPlayer(i);
                }
            }
        }
    }
    // Play a track, getting it's ID from the Track Table
    public synchronized void playTrack(int track) {
        //play a track given an ID from the trackTable
        currentTrack=findTrackIndex(track);
        if (currentTrack < 0) return;
        // Rows 1 to 4 hang on settings[0] and rows above 4 on settings[1]; row 0 is
        // blocked only when both flags are off.
        if (currentTrack >= 1 && currentTrack <= 4 && GridPuzzle.settings[0] != 1) return;
        if (currentTrack >  4 && GridPuzzle.settings[1] != 1) return;
        if (GridPuzzle.settings[1] != 1 && GridPuzzle.settings[0] != 1) return;
        // stop other tracks
        for (int i = 0; i < players.length; i++) {
            // stopTrack expects a track ID, not a row index, and it works here only because every
            // row's ID equals its index.
            if (trackTable[i][8] <= trackTable[currentTrack][8]) {
                stopTrack(i);
            }
        }
        // Every player, including the one that has just been preloaded, is stopped and closed
        // here, so the start below always loads the track again.
        for (int i = 0; i < players.length; i++) {
            stopTrack(i);
            if (players[i] != null) {
                players[i].close();
                players[i]=null;
            }
        }
        // start new track
        if (trackTable[currentTrack][2] == 1) {
            // If a track is flagged as preloaded, it is not reloaded here, although the loop above
            // has just closed it, so startPlayer finds a null player and plays nothing.
            startPlayer(currentTrack);
        } else {
            loadPlayer(currentTrack);
            startPlayer(currentTrack);
        }
    }
    // Stop a single track
    public void stopTrack(int track) {
        int index = findTrackIndex(track);
        if (index < 0) return;
        releasePlayer(index);
    }
    // Stop all Tracks
    public synchronized void stopAll() {
        // Goes through every row, whatever its priority, and deallocates any player that exists
        // without setting it to null.
        for (int i= trackTable.length; --i >= 0; ) {
            releasePlayer(i);
        }
    }
    // Release a player from memory
    private void releasePlayer(int trackIndex) {
        // Only formats 6, 7 and 10 have players; any other format code is ignored.
        switch (trackTable[trackIndex][4]) {
            case 6: //midi Track
            case 7: //iMelody Track
            case 10: //(.amr)
                if (players[trackIndex] != null ) {
                    Player p = players[trackIndex];

                    try { p.stop(); 
                        p.deallocate();
                    } catch (Exception e) { }
                }
                break;
        }
    }
    // Load a player from a given track ID
    private void loadPlayer(int trackIndex) {
        //load a player and store to players[] array
        if (players[trackIndex] != null) return;

        // Any other format code leaves ext and type null, so no player is created.
        String ext=null, type=null;

        switch (trackTable[trackIndex][4]) {
            case 6: //midi Track
                    ext=".mid";
                    type="audio/midi";
                    break;
            case 7: //iMelody Track
                    ext=".iml";
                    type= "audio/imelody";
                    break;
            case 10: //(.amr)
                    ext=".amr";
                    type="audio/amr";
                    break;
        }

        if (players[trackIndex] == null && ext != null && type != null) {
            //load and prefetch the player
            InputStream is=getClass().getResourceAsStream(
                "/" + (trackTable[trackIndex][1] < 10 ? "s0" : "s") + trackTable[trackIndex][1] + ext);

            try {
                players[trackIndex]= Manager.createPlayer(is,type);
                if (players[trackIndex] != null) {
                    players[trackIndex].prefetch();
                    // Only rows 0 to 4 get a listener, so only they send endOfMedia and stopped
                    // events back to this class.
                    if (trackIndex >= 0 && trackIndex <= 4) {
                        players[trackIndex].addPlayerListener(this);
                    }
                }
            } catch (Exception e) { 
                try { is.close(); } catch (Exception ex) { }
            }
        }
    }
    // Start a player
    private void startPlayer(int trackIndex) {
        //start playing a track
        switch (trackTable[trackIndex][4]) {
            case 6: //midi track
            case 7: //IMelody track
            case 10: //(.amr)
                if (players[trackIndex] != null) {
                    Player p=players[trackIndex];

                    // Nothing starts while the player recorded in playingTrack is still STARTED.
                    if (players[playingTrack] != null) {
                            if (players[playingTrack].getState() == Player.STARTED) {
                                    break;
                            }
                    }
                    if (trackTable[trackIndex][5] < 0) {
                        p.setLoopCount(-1);
                    } else {
                        // The Loop column counts extra repeats, so 0 plays the track once, and -1
                        // in the table means loop forever.
                        p.setLoopCount(trackTable[trackIndex][5]+1);
                    }
                    try {
                        try {
                            if (trackIndex >= 0 && trackIndex <= 4) {
                                // Rows 0 to 4 resume from the mediaTime saved by playerUpdate when
                                // it is their own, and that value is used only once.
                                p.setMediaTime(trackIndex == mediaTrack ? mediaTime : 0L);
                                mediaTime=0;
                                mediaTrack=trackIndex;
                            } else {
                                p.setMediaTime(0L); //start track from the beginning
                            }
                        } catch (Exception e) { }
                        p.start();
                        playingTrack=trackIndex;
                    } catch (Exception e) { }

                    // A Keep value of 0 removes the reference straight after starting, so the
                    // track is loaded again the next time it plays.
                    if (trackTable[trackIndex][3] == 0) {
                        //WARNING: should close player then set to null
                        players[trackIndex]=null;
                    }
                }
                break;
            default:
                break;
        }
    }
    // Get the index of a track with a given ID
    private int findTrackIndex(int track) {
        //find track index in the track table 
        for (int i=0; i < trackTable.length; i++) {
            if (trackTable[i][0] == track) return i;
        }
        return -1;
    }
    // Listener for playerUpdate()
    public void playerUpdate (Player player,String event,Object eventData) {
        // Events are ignored when music is off, so no follow-up track is queued.
        if (GridPuzzle.settings[0] != 1) return;

        if (event.equals("endOfMedia")) {
            try {
                player.stop();
                player.deallocate();
                // When a track ends, a random track 2 to 4 plays in state 3 or 14, unless the game
                // is suspended, and track 1 plays in any other state.
                int nextTrack = GridPuzzle.randomInt(2, 4);
                mediaTime = 0;
                if (puzzle.currentState != 3 && puzzle.currentState != 14) {
                    playTrack(1);
                } else if (!puzzle.gamePaused) {
                    playTrack(nextTrack);
                }
            } catch (Exception ex) { }
        } else if (event.equals("stopped") || event.equals("error")) {
            try {
                // The position is saved so the next start of the same row 0 to 4 track resumes
                // from it.
                mediaTime=player.getMediaTime();
                player.stop();
                player.deallocate();
            } catch (Exception ex) { }
        }
    }
    // Sound Manager
    public SoundManager(GridPuzzle p) {
        //constructor
        puzzle = p;
        
        // There is one player slot per table row, and players are indexed by row, not by ID.
        players=new Player[trackTable.length];
        // The table must already be set up and puzzle.currentState must be readable here, and -1 limits
        // preloading to rows 0 and 1.
        preloadTracks(puzzle.currentState);
    }
}
