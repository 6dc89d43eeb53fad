/*
 * Runs the Extras screens as static state. setup builds the list, and the caller then calls
 * update, handleKey and paint, each of which works on whichever menu is open. Choosing an entry
 * builds a one-row detail menu in place of the list.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The Extras flow: a list of entries with their icons; choosing one shows its detail text, and
 * leaving that ends the flow.
 */
public final class MenuScreen2 {

    private static MenuScreen list;
    private static MenuScreen detail;
    private static String[] labels;
    private static String[] titles;
    private static String[] details;
    private static int result;

    /**
     * details and icons need at least labels.length entries; titles may be null, in which case
     * labels serve as titles.
     */
    public static void setup(String[] labels, String[] titles, String[] details, Image[] icons) {
        MenuScreen2.labels = labels;
        MenuScreen2.titles = titles;
        MenuScreen2.details = details;
        list = new MenuScreen();
        list.init(0, labels.length, 2);
        list.setTitle(AppEngine.getText(527), (Image) null, 1);
        for (int i = 0; i < labels.length; i++) {
            list.setItem(i, 0, labels[i], new Image[] {icons[i]}, 0);
        }
        list.setMargins(6, 4);
        list.setCommand(1, 0);
        list.setCommand(5, 1);
        list.show();
        detail = null;
        result = 0;
    }

    /** 0 while open, 1 once an entry was chosen and its detail left, 2 when backed out. */
    public static int update(int dt) {
        int[] event;
        if (detail != null) {
            if (detail.processKey(dt) != null) {
                result = 1;
            }
        } else if ((event = list.processKey(dt)) != null) {
            // Only Back ends the flow from the list; any other event opens the detail page for its
            // index.
            if (event[1] == 5) {
                result = 2;
            } else {
                int i = event[0];
                detail = new MenuScreen();
                detail.init(0, 1, 2);
                detail.setTitle(titles != null ? titles[i] : labels[i], (Image) null, 1);
                // Type -1 makes the text unselectable, so only the left softkey, or FIRE falling
                // back to it, can leave the detail page.
                detail.setItem(0, 0, details[i], (Image[]) null, -1);
                detail.setMargins(6, 4);
                detail.setCommand(1, 0);
                detail.show();
            }
        }
        // Only setup resets result, so once it is non-zero every later call returns the same
        // value.
        return result;
    }

    public static void handleKey(int x, int y) {
        (detail != null ? detail : list).handlePointer(x, y);
    }

    public static void paint(Graphics g) {
        (detail != null ? detail : list).paint(g);
    }
}
