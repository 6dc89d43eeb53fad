/*
 * Stand-in for the maker's online-services module (player profile, rankings), which works through
 * a sign-in service of the maker and is not rebuilt. This plain version keeps the calls the game
 * makes: the profile name comes from the JAD property Profile-Name, and every view is one panel
 * saying the service is off-line, which a key press or a pointer release closes.
 */

import javax.microedition.lcdui.Graphics;

public final class SubMenu {

    private int view;
    private boolean keyPressed;

    /** Shows view {@code view} (the game uses 2 and 4); always succeeds. */
    public boolean open(int view) {
        this.view = view;
        keyPressed = false;
        return true;
    }

    /** The profile name set in the JAD as Profile-Name, or null when it is unset or empty. */
    public String getProfileName() {
        String name = GameApp.getInstance().getAppProperty("Profile-Name");
        return name == null || name.length() == 0 ? null : name;
    }

    /** Back on screen after the application was hidden: wait for a new key. */
    public void resume() {
        keyPressed = false;
    }

    /** 4 (closed) once for each key pressed, else 0. */
    public int update(int dt) {
        boolean closed = keyPressed;
        keyPressed = false;
        return closed ? 4 : 0;
    }

    /** y == 0: key x pressed; y == 3: pointer released at x = px << 16 | py. */
    public void handleKey(int x, int y) {
        if (y == 0 || y == 3) {
            keyPressed = true;
        }
    }

    public void paint(Graphics g) {
        int width = AppEngine.getWidth();
        TextRenderer font = GameApp.getInstance().itemFont;
        String[] lines = font.wrap(AppEngine.getText(510), width - 12);
        String name = getProfileName();
        int lineHeight = font.getHeight();
        int count = lines.length + 1 + (name != null ? 1 : 0);
        int y = (AppEngine.getHeight() - count * lineHeight) / 2;
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, AppEngine.getHeight());
        g.setColor(0x000000);
        g.drawRect(2, y - 4, width - 5, count * lineHeight + 7);
        for (int i = 0; i < lines.length; i++, y += lineHeight) {
            font.drawString(g, lines[i], width / 2, y, Graphics.TOP | Graphics.HCENTER);
        }
        font.drawString(g, AppEngine.formatText(AppEngine.getText(511), new String[] {"" + view}),
                width / 2, y, Graphics.TOP | Graphics.HCENTER);
        if (name != null) {
            font.drawString(g, name, width / 2, y + lineHeight, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
