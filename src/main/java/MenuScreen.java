/*
 * Builds a boxed menu from per-index parallel arrays and turns key presses and taps into events. A
 * caller runs init, then fills items with setItem, setSlider, setChoice or setChild, sets softkeys
 * with setCommand and calls show. After that, handlePointer moves the selection, changes values
 * and may leave one pending {index, command} pair. paintAt draws the frame, the title, then either
 * the scrolling rows or, for layout 3, the selected child page with arrows, and finally the
 * softkey bar. paintItems records each row's top so that a later tap can be mapped back to a row.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The menu widget: a title over indexed items (text with icons, sliders, choices) or, for layout
 * 3, over child screens shown one at a time. Input arrives through handlePointer and comes back
 * from processKey as one {item index, command} event.
 */
public final class MenuScreen {

    public static Sprite spinner;
    /**
     * Drawn and animated only in layout 3 and only while leftArrow is non-null; rightArrow must
     * then be set as well, since it is used under the same test.
     */
    public static Sprite leftArrow;
    public static Sprite rightArrow;
    public static Image menuImage;
    public static int firstLevel;
    public static int levelStep;
    static Image lockIcon;
    static Image doneIcon;
    /**
     * Drawn over the highlight of the selected row when loadCommon has set it.
     */
    private static Image selectionBar;
    // The built menus by screen id, so that a screen keeps its state between entries.
    public static MenuScreen[] screens = new MenuScreen[46];

    private static final int FILL = 0xF0F4FF;
    private static final int BORDER = 0x203080;
    private static final int SHADOW = 0x606080;
    private static final int HIGHLIGHT = 0xFFD040;
    // Item kinds; a missing index has none.
    private static final int TEXT = 1;
    private static final int SLIDER = 2;
    private static final int CHOICE = 3;

    /**
     * -1 means nothing is selected; fire then acts as the left softkey.
     */
    public int selection = -1;
    /**
     * 3 pages through child screens with keys 4 and 6; any other value shows a vertical list of
     * rows.
     */
    public int layout;
    private int x;
    private int y;
    private int width;
    private int height;
    private int marginX;
    private int marginY;
    private int gap;
    private boolean border = true;
    private boolean fill = true;
    private boolean shadow = true;
    private TextRenderer titleFont;
    private TextRenderer itemFont;
    private TextRenderer selectedFont;
    private String title;
    private Object titleArt;
    private int titleAlign;
    /**
     * Empty until init, so the row loops, move and isSelectable do nothing on a menu that was
     * never initialised.
     */
    private int[] kinds = new int[0];
    String[] texts;
    private Object[] icons;
    private Object[] rightIcons;
    private int[] aligns;
    /**
     * The command an item reports when fired or changed; -1 makes the item unselectable.
     */
    private int[] types;
    /**
     * A slider's position, or for a choice the index into its options.
     */
    private int[] values;
    private int[] maxima;
    private String[][] choices;
    /**
     * Screen y of each row as last painted; tap handling reads these, so taps follow the last
     * drawn layout.
     */
    private int[] rowTops;
    private MenuScreen[] children;
    /**
     * Left and right softkey command ids; -1 hides that key.
     */
    private int[] commands = {-1, -1};
    /**
     * The event waiting for processKey; a newer event overwrites one not yet taken.
     */
    private int[] pending;
    private int screenId;
    /**
     * Pixels the list is shifted up; kept between paints and reset by show.
     */
    private int scroll;

    /**
     * Fonts fall back to GameApp's, so GameApp's instance and its fonts must exist before any menu
     * is built. The menu starts at the origin and fills the screen.
     */
    public MenuScreen() {
        setFonts(null, null, null);
        setSize(AppEngine.getWidth(), AppEngine.getHeight());
    }

    public static void loadCommon() {
        selectionBar = AppEngine.getImage(65537);
    }

    public static void loadSplash() {
        spinner = new Sprite(Sprite.load(65539), true);
    }

    public static void loadListImages() {
        lockIcon = AppEngine.getImage(65540);
        doneIcon = AppEngine.getImage(65541);
    }

    public static void releaseListImages() {
        lockIcon = null;
        doneIcon = null;
    }

    /** Each new game starts with fresh in-game menus (10 and 11). */
    public static void resetGameCache() {
        screens[10] = null;
        screens[11] = null;
    }

    /**
     * Must come before any setter, because every per-item array is sized by count and all indices
     * must be below it. Calling it again drops all items and any pending event.
     */
    public final void init(int layout, int count, int gap) {
        this.layout = layout;
        this.gap = gap;
        this.kinds = new int[count];
        this.texts = new String[count];
        this.icons = new Object[count];
        this.rightIcons = new Object[count];
        this.aligns = new int[count];
        this.types = new int[count];
        this.values = new int[count];
        this.maxima = new int[count];
        this.choices = new String[count][];
        this.rowTops = new int[count];
        this.children = new MenuScreen[count];
        this.selection = -1;
        this.pending = null;
    }

    public final void setType(int layout) {
        this.layout = layout;
    }

    public final void setTitle(String text, Image image, int align) {
        setTitle(text, (Object) image, align);
    }

    public final void setTitle(String text, Sprite sprite, int align) {
        setTitle(text, (Object) sprite, align);
    }

    private void setTitle(String text, Object art, int align) {
        this.title = text;
        this.titleArt = art;
        this.titleAlign = align;
    }

    public final void setItem(int index, int align, String text, Image[] icons, int type) {
        set(index, TEXT, text, icons, type);
        this.aligns[index] = align;
    }

    public final void setItem(int index, int align, String text, Sprite icon, int type) {
        set(index, TEXT, text, icon, type);
        this.aligns[index] = align;
    }

    public final void setSlider(int index, String label, Image[] icons, int current, int max, int type) {
        setSlider(index, label, (Object) icons, current, max, type);
    }

    public final void setSlider(int index, String label, Sprite icon, int current, int max, int type) {
        setSlider(index, label, (Object) icon, current, max, type);
    }

    private void setSlider(int index, String label, Object icon, int current, int max, int type) {
        set(index, SLIDER, label, icon, type);
        this.values[index] = current;
        this.maxima[index] = max;
    }

    public final void setChoice(int index, String left, Image[] leftIcon, String[] right,
            Image[] rightIcon, int type) {
        setChoice(index, left, (Object) leftIcon, right, (Object) rightIcon, type);
    }

    public final void setChoice(int index, String left, Sprite leftIcon, String[] right,
            Sprite rightIcon, int type) {
        setChoice(index, left, (Object) leftIcon, right, (Object) rightIcon, type);
    }

    private void setChoice(int index, String left, Object leftIcon, String[] right,
            Object rightIcon, int type) {
        set(index, CHOICE, left, leftIcon, type);
        this.choices[index] = right;
        this.maxima[index] = right.length - 1;
        this.rightIcons[index] = rightIcon;
    }

    /**
     * Leaves values and aligns untouched, so an index that is set again keeps its old value.
     */
    private void set(int index, int kind, String text, Object icon, int type) {
        this.kinds[index] = kind;
        this.texts[index] = text;
        this.icons[index] = icon;
        this.types[index] = type;
    }

    public final void setChild(int index, MenuScreen child) {
        this.children[index] = child;
    }

    /**
     * Not clamped to maxima; for a choice the value must be a valid option index, because lines
     * reads choices[index][value].
     */
    public final void setValue(int index, int value) {
        this.values[index] = value;
    }

    public final int getOptionValue(int index) {
        return this.values[index];
    }

    public final void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        setSize(width, height);
    }

    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final void setMargins(int x, int y) {
        this.marginX = x;
        this.marginY = y;
    }

    public final void setFrame(boolean border, boolean fill, boolean shadow) {
        this.border = border;
        this.fill = fill;
        this.shadow = shadow;
    }

    public final void setFonts(TextRenderer title, TextRenderer item, TextRenderer selected) {
        GameApp app = GameApp.getInstance();
        this.titleFont = title != null ? title : app.titleFont;
        this.itemFont = item != null ? item : app.itemFont;
        // The selected row falls back to the item font, not to a separate font.
        this.selectedFont = selected != null ? selected : app.itemFont;
    }

    /** Command 1 is "Select" and command 5 "Back"; slot 0 is the left softkey. */
    public final void setCommand(int id, int slot) {
        this.commands[slot] = id;
    }

    public final void setScreenId(int id) {
        this.screenId = id;
    }

    /**
     * An index that cannot be selected is ignored, and the current selection stays.
     */
    public final void setSelection(int index) {
        if (isSelectable(index)) {
            this.selection = index;
        }
    }

    /**
     * Gives -1 outside layout 3, with nothing selected, or when the selected page has no child.
     */
    public final int getSubSelection() {
        MenuScreen child = this.layout == 3 && this.selection >= 0 ? this.children[this.selection] : null;
        return child == null ? -1 : child.selection;
    }

    public final void show() {
        this.pending = null;
        this.selection = -1;
        this.scroll = 0;
        // Starting from -1, a step of 1 lands on the first selectable index; if there is none,
        // selection stays -1.
        move(1);
    }

    private boolean isSelectable(int index) {
        if (index < 0 || index >= this.kinds.length) {
            return false;
        }
        // A page counts only if it has a child. In a list a row needs a kind and a type other than
        // -1, so display-only text uses type -1.
        if (this.layout == 3) {
            return this.children[index] != null;
        }
        return this.kinds[index] != 0 && this.types[index] != -1;
    }

    /** Moves the selection by step to the next selectable item, wrapping around. */
    private void move(int step) {
        int index = this.selection;
        for (int n = 0; n < this.kinds.length; n++) {
            // Adding the length keeps the index non-negative for a step of -1: with 4 rows and
            // selection 0, (0 - 1 + 4) % 4 = 3. At most length tries are made, so with nothing
            // selectable the selection is unchanged.
            index = (index + step + this.kinds.length) % this.kinds.length;
            if (isSelectable(index)) {
                this.selection = index;
                return;
            }
        }
    }

    public final int getPreferredWidth(int screenWidth) {
        return screenWidth - 16;
    }

    public final int getPreferredHeight(int width, int maxHeight) {
        // Top and bottom margins, the title, the gap and 2 more pixels come before the rows. With
        // marginY 4, a 14-pixel title and gap 2 that is 8 + 14 + 2 + 2 = 26, before being capped
        // at maxHeight.
        int h = 2 * this.marginY + titleHeight() + this.gap + 2;
        for (int i = 0; i < this.kinds.length; i++) {
            h += rowHeight(i, width - 2 * this.marginX);
        }
        return Math.min(h, maxHeight);
    }

    private int titleHeight() {
        // Title art takes the place of text for height, with 2 pixels of spacing added.
        if (this.titleArt instanceof Image) {
            return ((Image) this.titleArt).getHeight() + 2;
        }
        if (this.titleArt instanceof Sprite) {
            return ((Sprite) this.titleArt).getOffset() + 2;
        }
        return this.title == null ? 0 : this.titleFont.getHeight() + 2;
    }

    private int rowHeight(int index, int contentWidth) {
        // An index with no item takes no space.
        if (this.kinds[index] == 0) {
            return 0;
        }
        // Two 12-pixel lines beside a 16-pixel icon give max(24, 16) + 2 = 26.
        return Math.max(lines(index, contentWidth).length * this.itemFont.getHeight(),
                iconHeight(this.icons[index])) + 2;
    }

    /** A text item wraps beside its icons; the others keep to one line. */
    private String[] lines(int index, int contentWidth) {
        String text = this.texts[index] == null ? "" : this.texts[index];
        if (this.kinds[index] != TEXT) {
            // A choice shows its label followed by the currently chosen option.
            return new String[] {this.kinds[index] == CHOICE ? text + " " + this.choices[index][this.values[index]] : text};
        }
        // The wrap width leaves room for the icons, which drawIcons measures with a null Graphics
        // because draw is false.
        return this.itemFont.wrap(text, contentWidth - drawIcons(null, this.icons[index], 0, 0, false));
    }

    private static int iconHeight(Object icon) {
        int h = 0;
        if (icon instanceof Sprite) {
            h = ((Sprite) icon).getOffset();
        } else if (icon != null) {
            Image[] images = (Image[]) icon;
            for (int i = 0; i < images.length; i++) {
                // Null entries in the icon array are skipped.
                h = images[i] == null ? h : Math.max(h, images[i].getHeight());
            }
        }
        return h;
    }

    /** Draws the icons from x; returns the width they took. */
    private static int drawIcons(Graphics g, Object icon, int x, int y, boolean draw) {
        int w = 0;
        if (icon instanceof Sprite) {
            Sprite sprite = (Sprite) icon;
            if (draw) {
                sprite.draw(g, x, y);
            }
            // A sprite's width is taken from its current frame record, plus a 2-pixel gap.
            w = sprite.getFrameData()[sprite.frameOffset + 2] + 2;
        } else if (icon != null) {
            Image[] images = (Image[]) icon;
            for (int i = 0; i < images.length; i++) {
                if (images[i] != null) {
                    if (draw) {
                        g.drawImage(images[i], x + w, y, Graphics.TOP | Graphics.LEFT);
                    }
                    w += images[i].getWidth() + 2;
                }
            }
        }
        return w;
    }

    /**
     * Reads no keys: it advances the title and arrow animations by dt and hands over the pending
     * event once, clearing it.
     */
    public final int[] processKey(int dt) {
        if (this.titleArt instanceof Sprite) {
            ((Sprite) this.titleArt).update(dt);
        }
        if (this.layout == 3 && leftArrow != null) {
            leftArrow.update(dt);
            rightArrow.update(dt);
        }
        int[] event = this.pending;
        this.pending = null;
        return event;
    }

    /** Takes every key (y 0 pressed, 1 released) and tap (y 3, x = px << 16 | py). */
    public final void handlePointer(int x, int y) {
        // Pointer areas are numbered from 1, so area 1 is softkey slot 0.
        if (y == 3 && AppEngine.getPointerArea(x) > 0) {
            softkey(AppEngine.getPointerArea(x) - 1);
            return;
        }
        // Key codes -6 and -7 are sent to softkey slots 0 and 1.
        if (y == 0 && (x == -6 || x == -7)) {
            softkey(x == -6 ? 0 : 1);
            return;
        }
        // Releases and any other input kind stop here.
        if (y != 0 && y != 3) {
            return;
        }
        int key = AppEngine.toKeyCode(x);
        if (this.layout == 3) {
            // Presses of 4 and 6 turn the page in this menu, so the child never sees them.
            if (y == 0 && (key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM6)) {
                move(key == Canvas.KEY_NUM4 ? -1 : 1);
                return;
            }
            // Any other input goes to the visible child. Its event is passed up with this menu's
            // page index in place of the child's row.
            MenuScreen child = this.selection >= 0 ? this.children[this.selection] : null;
            if (child != null) {
                child.handlePointer(x, y);
                if (child.pending != null) {
                    this.pending = new int[] {this.selection, child.pending[1]};
                    child.pending = null;
                }
            }
            return;
        }
        if (y == 3) {
            // Rows are scanned from the bottom, and the first selectable row whose top is at or
            // above the tap is chosen. With tops 20, 46 and 72, a tap at y 50 picks row 1. A tap
            // above every row does nothing.
            int py = x & 0xFFFF;
            for (int i = this.kinds.length - 1; i >= 0; i--) {
                if (isSelectable(i) && py >= this.rowTops[i]) {
                    this.selection = i;
                    fire();
                    return;
                }
            }
            return;
        }
        if (key == Canvas.KEY_NUM2 || key == Canvas.KEY_NUM8) {
            move(key == Canvas.KEY_NUM2 ? -1 : 1);
        } else if ((key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM6) && this.selection >= 0
                && this.kinds[this.selection] >= SLIDER) {
            int old = this.values[this.selection];
            // The value is clamped to 0..max, and an event is raised only on a real change.
            // Pressing 6 while the value is already at its maximum raises nothing.
            this.values[this.selection] = Math.max(0, Math.min(this.maxima[this.selection],
                    old + (key == Canvas.KEY_NUM4 ? -1 : 1)));
            if (this.values[this.selection] != old) {
                this.pending = new int[] {this.selection, this.types[this.selection]};
            }
        } else if (key == Canvas.KEY_NUM5) {
            fire();
        }
    }

    /** FIRE acts on the selected item, or stands for the left softkey where none can be. */
    private void fire() {
        if (this.selection >= 0) {
            // The event carries the item's type as its command.
            this.pending = new int[] {this.selection, this.types[this.selection]};
        } else {
            softkey(0);
        }
    }

    private void softkey(int slot) {
        if (this.commands[slot] != -1) {
            // The index reported may be -1 when nothing is selected; a slot with no command does
            // nothing.
            this.pending = new int[] {this.selection, this.commands[slot]};
        }
    }

    public final void paint(Graphics g) {
        paintAt(g, 0, 0);
    }

    /**
     * dx and dy shift the whole box, which a layout 3 parent uses to paint a child at its content
     * position.
     */
    public final void paintAt(Graphics g, int dx, int dy) {
        int left = this.x + dx;
        int top = this.y + dy;
        int screenWidth = AppEngine.getWidth();
        int screenHeight = AppEngine.getHeight();
        g.setClip(0, 0, screenWidth, screenHeight);
        if (this.shadow) {
            g.setColor(SHADOW);
            // The shadow is drawn first and offset by 3 pixels, so the fill hides it everywhere
            // except along the right and bottom edges.
            g.fillRect(left + 3, top + 3, this.width, this.height);
        }
        if (this.fill) {
            g.setColor(FILL);
            g.fillRect(left, top, this.width, this.height);
        }
        if (this.border) {
            g.setColor(BORDER);
            g.drawRect(left, top, this.width - 1, this.height - 1);
        }
        int cy = top + this.marginY;
        int center = left + (this.width >> 1);
        if (this.titleArt instanceof Image) {
            g.drawImage((Image) this.titleArt, center, cy, Graphics.TOP | Graphics.HCENTER);
        } else if (this.titleArt instanceof Sprite) {
            Sprite sprite = (Sprite) this.titleArt;
            sprite.draw(g, center - (sprite.getFrameData()[sprite.frameOffset + 2] >> 1), cy);
        } else if (this.title != null) {
            // Bit 0 of titleAlign centres the title text; otherwise it starts at the left margin.
            this.titleFont.drawString(g, this.title, (this.titleAlign & 1) != 0 ? center : left + this.marginX,
                    cy, Graphics.TOP | ((this.titleAlign & 1) != 0 ? Graphics.HCENTER : Graphics.LEFT));
        }
        cy += titleHeight() + this.gap;
        // Content ends at the box bottom, or above the softkey bar when either command is set,
        // less marginY.
        int bottom = Math.min(top + this.height,
                this.commands[0] != -1 || this.commands[1] != -1 ? screenHeight - AppEngine.getSoftkeyHeight() : screenHeight)
                - this.marginY;
        if (this.layout == 3) {
            if (this.selection >= 0 && this.children[this.selection] != null) {
                this.children[this.selection].paintAt(g, left, cy);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            // Arrows sit halfway down the content area: with cy 30 and bottom 110 that is 70.
            int middle = cy + (bottom - cy >> 1);
            if (leftArrow != null) {
                leftArrow.draw(g, left + 1, middle);
                // The right arrow is moved left by its own frame width so that it ends at the
                // border.
                rightArrow.draw(g, left + this.width - 1 - rightArrow.getFrameData()[rightArrow.frameOffset + 2], middle);
            }
        } else {
            paintItems(g, left, cy, bottom);
        }
        paintSoftkeys(g, screenWidth, screenHeight);
    }

    private void paintItems(Graphics g, int left, int top, int bottom) {
        int contentWidth = this.width - 2 * this.marginX;
        int contentLeft = left + this.marginX;
        // Scrolls just far enough that the selected row is wholly in view.
        int rowY = 0;
        // The first pass only measures rows in order to fix the scroll; the second pass draws
        // them.
        for (int i = 0; i < this.kinds.length; i++) {
            int h = rowHeight(i, contentWidth);
            if (i == this.selection) {
                this.scroll = Math.min(this.scroll, rowY);
                // With 26-pixel rows, the selected row at rowY 130 and a 100-pixel area, scroll
                // becomes at least 130 + 26 - 100 = 56. The line above scrolls back up when the
                // row lies above the current scroll.
                this.scroll = Math.max(this.scroll, rowY + h - (bottom - top));
            }
            rowY += h;
        }
        // Clipping to the content area hides rows that are scrolled out; the height is clamped at
        // 0 when margins leave no room.
        g.setClip(left, top, this.width, Math.max(0, bottom - top));
        rowY = top - this.scroll;
        for (int i = 0; i < this.kinds.length; i++) {
            int h = rowHeight(i, contentWidth);
            // Stored even for empty indices, which tap handling skips because they are not
            // selectable.
            this.rowTops[i] = rowY;
            if (this.kinds[i] != 0) {
                TextRenderer font = i == this.selection ? this.selectedFont : this.itemFont;
                if (i == this.selection) {
                    // The bar art tops a highlight that covers every line of the row.
                    g.setColor(HIGHLIGHT);
                    g.fillRect(contentLeft - 2, rowY, contentWidth + 4, h);
                    if (selectionBar != null) {
                        g.drawImage(selectionBar, contentLeft - 2, rowY, Graphics.TOP | Graphics.LEFT);
                    }
                }
                // One pixel down, inside the row's 2 pixels of padding.
                paintRow(g, i, font, contentLeft, rowY + 1, contentWidth);
            }
            rowY += h;
        }
        g.setClip(0, 0, AppEngine.getWidth(), AppEngine.getHeight());
    }

    private void paintRow(Graphics g, int i, TextRenderer font, int left, int top, int contentWidth) {
        String[] lines = lines(i, contentWidth);
        for (int l = 0; l < lines.length; l++) {
            // The icons stand before the first line, the choice's right icon after it.
            int iconWidth = l == 0 ? drawIcons(g, this.icons[i], 0, 0, false) : 0;
            int rowWidth = iconWidth + font.stringWidth(lines[l]);
            // Centred text rows with bit 0 set are centred line by line: a 60-pixel line in 100
            // pixels starts 20 pixels in. Later lines have no icon width.
            int at = this.kinds[i] == TEXT && (this.aligns[i] & 1) != 0 ? left + (contentWidth - rowWidth >> 1) : left;
            if (l == 0) {
                drawIcons(g, this.icons[i], at, top, true);
                // The right icon follows the first line plus 2 pixels; only setChoice fills
                // rightIcons.
                drawIcons(g, this.rightIcons[i], at + rowWidth + 2, top, true);
            }
            font.drawString(g, lines[l], at + iconWidth, top + l * font.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        if (this.kinds[i] == SLIDER) {
            // The bar takes the right third of the row. With a 30-pixel bar and value 2 of maximum
            // 4, the fill is 29 * 2 / 4 = 14 pixels; Math.max keeps a zero maximum from dividing
            // by zero.
            int barWidth = contentWidth / 3;
            int barLeft = left + contentWidth - barWidth;
            g.setColor(BORDER);
            g.drawRect(barLeft, top + 2, barWidth - 1, font.getHeight() - 5);
            g.fillRect(barLeft, top + 2, (barWidth - 1) * this.values[i] / Math.max(1, this.maxima[i]),
                    font.getHeight() - 5);
        }
    }

    private void paintSoftkeys(Graphics g, int screenWidth, int screenHeight) {
        if (this.commands[0] == -1 && this.commands[1] == -1) {
            return;
        }
        int barTop = screenHeight - AppEngine.getSoftkeyHeight();
        g.setColor(BORDER);
        g.fillRect(0, barTop, screenWidth, AppEngine.getSoftkeyHeight());
        g.setColor(FILL);
        g.setFont(javax.microedition.lcdui.Font.getDefaultFont());
        for (int slot = 0; slot < 2; slot++) {
            if (this.commands[slot] != -1) {
                // Command 5 is labelled with text 10, and every other command with text 520.
                String label = AppEngine.getText(this.commands[slot] == 5 ? 10 : 520);
                g.drawString(label, slot == 0 ? 3 : screenWidth - 3, barTop + 2,
                        Graphics.TOP | (slot == 0 ? Graphics.LEFT : Graphics.RIGHT));
            }
        }
    }
}
