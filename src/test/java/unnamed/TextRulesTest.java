/*
 * Tests wrapText on the game's own class, and reaches the language methods of a separately loaded
 * copy through reflection. set and get write and read the copy's fields, and call invokes its
 * methods by name. lng and ldf build language and descriptor bytes in the layouts the loaders
 * read, and res hands them to the copy as resources. setUp makes a fresh copy before each test, so
 * field values set in one test do not reach the next.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Text layout, string decoding and the choice of language file. The language statics belong to
 * a copy of the game's classes in a class loader of its own, whose resources (/ldf, /*.lng) the
 * test supplies, so the running game keeps its texts.
 */
public class TextRulesTest {
    /**
     * Holds resources for the copy, named without a leading slash. A name mapped to null reads as
     * missing, and a name not in the map falls through to the parent's resources.
     */
    private final Map<String, byte[]> res = new HashMap<>();
    private Class<?> c;
    private Object gp;

    @Before
    public void setUp() throws Exception {
        Emu.gp();
        final ClassLoader parent = GridPuzzle.class.getClassLoader();
        // Classes whose bytecode lies under target/classes are defined by this loader itself
        // instead of the parent, so the copy gets its own statics. All other classes are left to
        // the parent.
        ClassLoader own = new ClassLoader(parent) {
            @Override
            protected synchronized Class<?> loadClass(String n, boolean r) throws ClassNotFoundException {
                // findLoadedClass comes first so that a class this loader already defined is
                // reused; defining the same name twice in one loader throws LinkageError.
                Class<?> k = findLoadedClass(n);
                URL u = parent.getResource(n.replace('.', '/') + ".class");
                if (k == null && u != null && u.getPath().contains("/target/classes/")) {
                    try {
                        byte[] b = read(u.openStream());
                        k = defineClass(n, b, 0, b.length);
                    } catch (java.io.IOException e) {
                        throw new ClassNotFoundException(n, e);
                    }
                }
                return k != null ? k : super.loadClass(n, r);
            }

            // Names are looked up without a leading slash, the form in which
            // Class.getResourceAsStream passes an absolute name to its loader.
            @Override
            public InputStream getResourceAsStream(String n) {
                if (!res.containsKey(n)) {
                    return super.getResourceAsStream(n);
                }
                return res.get(n) == null ? null : new ByteArrayInputStream(res.get(n));
            }
        };
        c = own.loadClass(GridPuzzle.class.getName());
        gp = c.getDeclaredConstructor().newInstance();
        MIDletBridge.setThreadMIDletContext(null);
    }

    static byte[] read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0;) {
            out.write(b, 0, n);
        }
        return out.toByteArray();
    }

    private Object get(String field) throws Exception {
        Field f = c.getDeclaredField(field);
        return f.get(gp);
    }

    private void set(String field, Object v) throws Exception {
        c.getDeclaredField(field).set(gp, v);
    }

    private Object call(String name, Object... args) throws Exception {
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                // The copy sits in another runtime package because its loader differs, so even
                // package-private methods need setAccessible. The first method with a matching
                // name and argument count is taken, without checking the argument types.
                m.setAccessible(true);
                try {
                    return m.invoke(gp, args);
                } catch (InvocationTargetException e) {
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A language file: total length, encoding byte, offset words (one spare first), string bytes. */
    static byte[] lng(int encoding, byte[]... strings) {
        // Offsets count from the encoding byte: for two strings the table has 4 words, so the
        // first string starts at 1 + 2 * 4 = 9. With Hi\rthere (8 bytes) and x, the offsets are 9,
        // 9, 17 and 18, the body is 18 bytes, and the total written first is 20. Each word is
        // written low byte first.
        int table = 1 + 2 * (strings.length + 2);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(encoding);
        int at = table;
        int[] offsets = new int[strings.length + 2];
        offsets[0] = at;
        for (int i = 0; i < strings.length; i++) {
            offsets[i + 1] = at;
            at += strings[i].length;
        }
        offsets[strings.length + 1] = at;
        for (int o : offsets) {
            body.write(o & 0xFF);
            body.write(o >> 8);
        }
        for (byte[] s : strings) {
            body.write(s, 0, s.length);
        }
        int total = body.size() + 2;
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.write(total & 0xFF);
        all.write(total >> 8);
        byte[] b = body.toByteArray();
        all.write(b, 0, b.length);
        return all.toByteArray();
    }

    static byte[] latin(String s) throws Exception {
        return s.getBytes("ISO-8859-1");
    }

    /** /ldf: a spare byte, the version, the default language, and for version 3 its pairs. */
    static byte[] ldf(int version, String lang, String... pairs) throws Exception {
        // Each length is a single byte: ldf(3, fr, DE, de) gives 0, 3, 2, f, r, 1, 2, D, E, 2, d,
        // e, where the 1 is the pair count, pairs.length / 2.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0);
        b.write(version);
        b.write(lang.length());
        b.write(latin(lang));
        if (version == 3) {
            b.write(pairs.length / 2);
            for (String p : pairs) {
                b.write(p.length());
                b.write(latin(p));
            }
        }
        return b.toByteArray();
    }

    private String string(int id) throws Exception {
        return (String) call("getString", id);
    }

    private int loadLanguage(String lang) throws Exception {
        return (Integer) call("loadLanguage", lang);
    }

    @Test
    public void wrapTextBreaksBetweenWordsInsideTheWidth() {
        Font f = Font.getDefaultFont();
        int word = f.stringWidth("aaa");
        int two = f.stringWidth("aaa aaa");
        // With width two + 1, the first two words share a line; the next assertion uses width two
        // and gets one word per line.
        assertArrayEquals(new String[] {"aaa aaa", "aaa"}, GridPuzzle.wrapText("aaa aaa aaa", f, two + 1, 0));
        assertArrayEquals("a line must stay strictly inside", new String[] {"aaa", "aaa", "aaa"},
                GridPuzzle.wrapText("aaa aaa aaa", f, two, 0));
        // The break falls after the comma, which stays at the end of the first line.
        assertArrayEquals(new String[] {"aaa,", "aaa"}, GridPuzzle.wrapText("aaa,aaa", f, two - 4, 0));
        // An empty line between two newlines is kept, and empty text gives one empty line rather
        // than an empty array.
        assertArrayEquals(new String[] {"aaa", "", "aaa"}, GridPuzzle.wrapText("aaa\n\naaa", f, 500, 0));
        assertArrayEquals(new String[] {""}, GridPuzzle.wrapText("", f, 100, 0));
        // the indent takes its spaces off the width and starts every line
        int indent = 2 * f.charWidth(' ');
        assertArrayEquals(new String[] {"  aaa aaa"}, GridPuzzle.wrapText("aaa aaa", f, two + 1 + indent, 2));
        assertArrayEquals(new String[] {"  aaa", "  aaa"}, GridPuzzle.wrapText("aaa aaa", f, two + indent, 2));
        // a word wider than the line is cut into pieces that fit
        String[] cut = GridPuzzle.wrapText("aaaaaaaaaa", f, word + f.charWidth('a') + 1, 0);
        assertEquals("aaaaaaaaaa", String.join("", cut));
        for (String line : cut) {
            assertTrue(line, f.stringWidth(line) <= word + f.charWidth('a'));
        }
        assertTrue(cut.length >= 3);
    }

    @Test
    public void getStringDecodesEachEncodingAndGuardsItsIds() throws Exception {
        set("dataVersion", (byte) 1);
        set("stringData", strip(lng(0, latin("Hi\rthere"), latin("x"))));
        // stringData is the file without its 2-byte length, which is where the offsets count from.
        // With encoding 0, each byte is one character and \r becomes \n.
        assertEquals("Hi\nthere", string(0));
        assertEquals("x", string(1));
        assertEquals("", string(9));
        assertEquals("", string(-3));
        set("stringData", strip(lng(1, new byte[] {'A', 0, (byte) 0xE9, 0, 0x20, 0x20, '\r', 0, 'z'})));
        // Encoding 1 reads two bytes per character, low byte first: 0x20, 0x20 gives U+2020 and
        // '\r', 0 gives \n. The odd byte z at the end is dropped.
        assertEquals("A\u00e9\u2020\n", string(0));
        ByteArrayOutputStream utf = new ByteArrayOutputStream();
        new DataOutputStream(utf).writeUTF("Gr\u00fc\u00dfe\r");
        byte[] u = utf.toByteArray();
        set("stringData", strip(lng(2, java.util.Arrays.copyOfRange(u, 2, u.length), new byte[] {(byte) 0xC0})));
        // Encoding 2 is UTF-8; the bytes come from writeUTF without its own 2-byte length. A lone
        // 0xC0 lead byte makes getString return null.
        assertEquals("Gr\u00fc\u00dfe\n", string(0));
        assertNull("broken UTF-8", string(1));
        set("stringData", strip(lng(7, latin("abc"))));
        assertNull("unknown encoding", string(0));
        set("dataVersion", (byte) 0);
        assertEquals("no language loaded", "BAADFOOD", string(0));
    }

    private static byte[] strip(byte[] file) {
        return java.util.Arrays.copyOfRange(file, 2, file.length);
    }

    @Test
    public void loadDescriptorReadsVersionDefaultAndPairsAndFailsOnBrokenData() throws Exception {
        res.put("ldf", null);
        assertEquals(-1, call("loadDescriptor"));
        res.put("ldf", ldf(1, "en"));
        assertEquals(0, call("loadDescriptor"));
        assertEquals((byte) 1, get("dataVersion"));
        assertEquals("en", get("defaultLanguage"));
        res.put("ldf", ldf(3, "fr", "DE", "de", "IT", "it"));
        assertEquals(0, call("loadDescriptor"));
        assertEquals("fr", get("defaultLanguage"));
        assertArrayEquals(new String[][] {{"DE", "de"}, {"IT", "it"}}, (String[][]) get("languageFiles"));
        byte[] cut = ldf(3, "fr", "DE", "de");
        // Dropping the last 3 bytes cuts off the second member of the only pair, de, together with
        // its length byte.
        res.put("ldf", java.util.Arrays.copyOf(cut, cut.length - 3));
        assertEquals("pairs cut short", -1, call("loadDescriptor"));
        res.put("ldf", new byte[] {0, 1, (byte) 200, 'e', 'n'});
        assertEquals("length past 127", -1, call("loadDescriptor"));
    }

    @Test
    public void loadLanguageFollowsTheVersionAndFallsBackToTheDefault() throws Exception {
        res.put("de.lng", lng(0, latin("Deutsch")));
        res.put("fr.lng", lng(0, latin("Francais")));
        res.put("XX.lng", null);
        res.put("zz.lng", null);
        set("defaultLanguage", "fr");
        set("dataVersion", (byte) 0);
        assertEquals(-1, loadLanguage("de"));
        set("dataVersion", (byte) 1);
        assertEquals(0, loadLanguage("de"));
        assertEquals("version 1 always takes the default", "Francais", string(0));
        set("dataVersion", (byte) 2);
        // From version 2 on, the argument names the file, here de.lng. A missing file (XX.lng maps
        // to null) falls back to the default.
        assertEquals(0, loadLanguage("de"));
        assertEquals("Deutsch", string(0));
        assertEquals(0, loadLanguage("XX"));
        assertEquals("missing file: the default", "Francais", string(0));
        set("languageFiles", new String[][] {{"AT", "zz"}, {"CH", "de"}});
        set("dataVersion", (byte) 3);
        // Version 3 looks the argument up in languageFiles: CH maps to de, and a code with no pair
        // falls back to the default.
        assertEquals(0, loadLanguage("CH"));
        assertEquals("Deutsch", string(0));
        assertEquals(0, loadLanguage("BE"));
        assertEquals("no pair: the default", "Francais", string(0));
        set("defaultLanguage", "zz");
        assertEquals("neither file there", -1, loadLanguage("AT"));
        res.put("zz.lng", new byte[] {1, 0});
        assertEquals("length below its own 2 bytes", -1, loadLanguage("AT"));
    }

    @Test
    public void initLocalePicksTheLanguageThatLdfPairsWithThePhoneLocale() throws Exception {
        res.put("ldf", ldf(3, "en", "DE", "de"));
        res.put("de.lng", lng(0, latin("Neues Spiel")));
        String old = System.getProperty("microedition.locale");
        // The phone locale is set to de for initLocale alone, then restored in finally, or cleared
        // if it was unset before, so other tests see the real value.
        System.setProperty("microedition.locale", "de");
        try {
            call("initLocale");
        } finally {
            if (old == null) {
                System.clearProperty("microedition.locale");
            } else {
                System.setProperty("microedition.locale", old);
            }
        }
        // Only de.lng holds this string, so getting it shows the locale led to the German file.
        assertEquals("Neues Spiel", string(0));
        // and the shipped /ldf picks English for the running game
        assertEquals("en", GridPuzzle.defaultLanguage);
        assertEquals("GridPuzzle", GridPuzzle.getString(2));
    }
}
