import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The resource pack: the language list and the texts of the current language, read from
 * /res/lang.txt (code|name|hint per line) and /res/text_CODE.txt (id=text per line).
 */
public final class DCPack {

    // Rows of {code, name, hint}, in the order of lang.txt.
    static String[][] languages;
    static int language;
    private static Hashtable texts = new Hashtable();

    public DCPack() {
        String[] lines = readLines("/res/lang.txt");
        languages = new String[lines.length][];
        for (int i = 0; i < lines.length; i++) {
            int first = lines[i].indexOf('|');
            int second = lines[i].indexOf('|', first + 1);
            languages[i] = new String[] {lines[i].substring(0, first),
                lines[i].substring(first + 1, second), lines[i].substring(second + 1)};
        }
        setLanguage(0);
    }

    /** Built menus carry the old language's texts, so they are dropped to be built anew. */
    public final void setLanguage(int index) {
        language = index;
        texts.clear();
        String[] lines = readLines("/res/text_" + languages[index][0] + ".txt");
        for (int i = 0; i < lines.length; i++) {
            int eq = lines[i].indexOf('=');
            if (eq > 0) {
                texts.put(Integer.valueOf(lines[i].substring(0, eq).trim()), lines[i].substring(eq + 1));
            }
        }
        for (int i = 0; i < MenuScreen.screens.length; i++) {
            MenuScreen.screens[i] = null;
        }
    }

    static String getText(int id) {
        String text = (String) texts.get(Integer.valueOf(id));
        return text == null ? "" : text;
    }

    public static void drawOverlay(Graphics g, int dy, int textId) {
        GameApp.getInstance().titleFont.drawString(g, getText(textId), AppEngine.getWidth() >> 1,
                (AppEngine.getHeight() >> 1) + dy, Graphics.TOP | Graphics.HCENTER);
    }

    /** The non-empty lines of a UTF-8 resource; none when it is missing. */
    static String[] readLines(String path) {
        Vector lines = new Vector();
        try {
            InputStream in = DCPack.class.getResourceAsStream(path);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                bytes.write(b);
            }
            in.close();
            String all = new String(bytes.toByteArray(), "UTF-8");
            int start = 0;
            while (start < all.length()) {
                int end = all.indexOf('\n', start);
                if (end < 0) {
                    end = all.length();
                }
                String line = all.substring(start, end).trim();
                if (line.length() > 0) {
                    lines.addElement(line);
                }
                start = end + 1;
            }
        } catch (Exception e) {
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
