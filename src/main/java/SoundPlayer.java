/*
 * Plays short sound clips listed in a fixed table, loading each clip from an .amr resource into a
 * Nokia Sound object cached in the row's slot of sounds. The public calls take a sound id, map it
 * to a row with findIndex, and pass the row to loadSound, playSound or stopSound, which act only
 * for type 4 rows. play2 first stops sounds of equal or lower priority and then plays. playSound
 * reads and updates lastPlayed to decide whether a new clip may start.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class SoundPlayer {
  // columns: id, file number, preload, keep after playing, type (4 = Nokia sound),
  // extra repeats (-1 = loop forever), -, -, priority
  private byte[][] soundData =
      {{ 0,  0, 1, 1, 4,  0, 0, 0, 1},
       { 1,  1, 1, 1, 4,  0, 0, 0, 1},
       { 2,  2, 1, 1, 4, -1, 0, 0, 1},
       { 3,  3, 1, 1, 4, -1, 0, 0, 1},
       { 4,  4, 1, 1, 4, -1, 0, 0, 1},
       { 5,  0, 1, 1, 4,  0, 0, 0, 99},
       { 6, 10, 1, 1, 4,  0, 0, 0, 99},
       { 7, 11, 1, 1, 4,  0, 0, 0, 99},
       { 8, 12, 1, 1, 4,  0, 0, 0, 99},
       { 9, 13, 1, 1, 4,  0, 0, 0, 10},
       {10, 14, 1, 1, 4,  0, 0, 0, 1},
       {11, 15, 1, 1, 4,  0, 0, 0, 1},
       {12, 20, 1, 1, 4,  0, 0, 0, 10},
       {13, 20, 1, 1, 4,  0, 0, 0, 10},
       {14, 20, 1, 1, 4,  0, 0, 0, 10},
       {15, 20, 1, 1, 4,  0, 0, 0, 10},
       {16, 21, 1, 1, 4,  0, 0, 0, 10},
       {17, 22, 1, 1, 4,  0, 0, 0, 10},
       {18, 22, 1, 1, 4,  0, 0, 0, 10},
       {19, 23, 1, 1, 4,  0, 0, 0, 10},
       {20, 24, 1, 1, 4,  0, 0, 0, 10},
       {21, 24, 1, 1, 4,  0, 0, 0, 10},
       {22, 26, 1, 1, 4,  0, 0, 0, 10},
       {23, 25, 1, 1, 4,  0, 0, 0, 10},
       {24, 27, 1, 1, 4,  0, 0, 0, 10},
       {25, 27, 1, 1, 4,  0, 0, 0, 10},
       {26, 26, 1, 1, 4,  0, 0, 0, 10},
       {27, 22, 1, 1, 4,  0, 0, 0, 10},
       {28, 25, 1, 1, 4,  0, 0, 0, 10},
       {29, 28, 1, 1, 4,  0, 0, 0, 10},
       {30, 28, 1, 1, 4,  0, 0, 0, 10},
       {31, 21, 1, 1, 4,  0, 0, 0, 10},
       {32, 29, 1, 1, 4,  0, 0, 0, 10},
       {33, 29, 1, 1, 4,  0, 0, 0, 10} };

  /**
   * One slot per soundData row, null until loadSound succeeds for that row.
   */
  Object[] sounds = new Object[soundData.length];

  public int current;
  
  /**
   * Row index of the last clip that playSound started; it starts at row 0.
   */
  private int lastPlayed;

  public void preload(int num) {
    // With -1 only row 0 is loaded; any other value loads every row flagged for preload that has
    // no Sound yet.
    if (num == -1) {
      if (soundData[0][2] == 1) loadSound(0);
    } else {
      for (int i = 0; i < soundData.length; i++) {
        if (soundData[i][2] == 1 && sounds[i] == null) loadSound(i);
      }
    }
  }

  public void play2(int num) {
    current = findIndex(num);

    if (current < 0) return; // sound not found
    if (current >= 1 && current <= 4) return; // these entries are never played
    if (current > 4 && GridPuzzle.settings[0] != 1) return; // sound disabled
    if (GridPuzzle.settings[0] != 1) return; // sound disabled

    // stop sounds of equal or lower priority
    for (int i = 0; i < sounds.length; i++) {
      if (soundData[i][8] <= soundData[current][8]) stop2(i);
    }

    if (soundData[current][2] == 1) {
      playSound(current); // already preloaded
    } else {
      loadSound(current);
      playSound(current);
    }
  }

  public void stop2(int num) {
    int i = findIndex(num);
    if (i < 0) return; // sound not found
    stopSound(i);
  }

  /**
   * Walks the rows from last to first and stops each one that has a loaded Sound.
   */
  public void stopAll() {
    int i = soundData.length;
    while (--i >= 0) stopSound(i);
  }

  private void stopSound(int index) {
    switch (soundData[index][4]) {
      case 4: // Nokia sound
        if (sounds[index] != null) ((Sound) sounds[index]).stop();
        break;
      default:
        break;
    }
  }

  private void loadSound(int index) {
    if (sounds[index] != null) return; // sound already loaded

    switch (soundData[index][4]) {
      case 4: // Nokia sound
        // The file number is padded to two digits: file 4 opens "/s04.amr" and file 20 opens
        // "/s20.amr".
        InputStream stream = getClass().getResourceAsStream("/"+(soundData[index][1] < 10 ? "s0" : "s")+soundData[index][1]+".amr");
        if (stream != null) {
          try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] data = new byte[5000];
            // Copies the stream in 5000-byte chunks until read returns no more bytes, so clips of
            // any length fit.
            for (int n; (n = stream.read(data)) > 0; ) out.write(data, 0, n);
            stream.close();
            data = out.toByteArray();
            Sound sound = new Sound(data, 1);
            sound.init(data, 1);
            if (sound != null) sounds[index] = sound;
          } catch (Exception ex) {}
        }
        break;
      default:
        break;
    }
  }

  private void playSound(int index) {
    switch (soundData[index][4]) {
      case 4: // Nokia sound
        if ((Sound) sounds[index] != null) {
          // don't interrupt the last sound played while it is still playing
          if (((Sound) sounds[index]).getState() == 1 && (sounds[lastPlayed] == null || ((Sound) sounds[lastPlayed]).getState() != 0)) {
            // A -1 repeat count is passed as 0, which the table's comment calls looping forever;
            // otherwise a count of 0 becomes play(1).
            if (soundData[index][5] < 0) ((Sound) sounds[index]).play(0);
            else ((Sound) sounds[index]).play(soundData[index][5]+1);
            lastPlayed = index;
          } // end if
          // release sounds that are not kept after playing
          if (soundData[index][3] == 0) sounds[index] = null;
        }
        break;
      default:
        break;
    }
  }

  private int findIndex(int num) {
    // Linear search on the id column that returns the first matching row, or -1 if no row has that
    // id.
    for (int i = 0; i < soundData.length; i++) {
      if (soundData[i][0] == num) return i;
    }

    return -1;
  }

  /**
   * Preloads using the puzzle's current state, so a state of -1 loads only row 0.
   */
  public SoundPlayer(GridPuzzle puzzle) {
    preload(puzzle.state);
  }
}
