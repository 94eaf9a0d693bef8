package unnamed;
import org.junit.Test;
import javax.microedition.lcdui.Font;
import java.util.Arrays;
public class ScratchTest {
  @Test public void t() throws Exception {
    GridPuzzle g = Emu.fresh();
    Font f = g.font;
    System.out.println("### a=" + f.charWidth('a') + " space=" + f.charWidth(' ') + " W=" + f.charWidth('W') + " h=" + f.getHeight() + " ab=" + f.stringWidth("ab cd"));
    String[] in = {"ab cd ef", "ab\ncd", "abcdefghijkl", "one,two,three", "", "ab cd ef gh", "x\n\ny"};
    for (String s : in) for (int w : new int[]{20, 30, 40, 100}) System.out.println("### " + s.replace("\n","\\n") + " w" + w + " " + Arrays.toString(GridPuzzle.wrapText(s, f, w, 0)).replace("\n","\\n") + " ind2 " + Arrays.toString(GridPuzzle.wrapText(s, f, w, 2)));
  }
}
