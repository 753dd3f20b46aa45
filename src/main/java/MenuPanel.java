/*
 * Draws a trade screen straight onto AppCanvas.graphics and holds the offer being edited: cost
 * (what to give) and gain (what to get), five counts each. index 0-4 addresses the give row and
 * 5-9 the get row, and refreshRows edits them from key presses. Nothing stays on screen between
 * calls; reset clears the canvas, and each draw method then paints its part over it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// the player-trade panel: what to give (top row) and what to get (bottom row), one column per resource
public final class MenuPanel {
    // colours of the answers: 1 accepted, 2 declined, 3 counter-offer, 4 one the player cannot pay
    private static final int[] answers = {0, 0x30c030, 0x606060, 0xe0c020, 0xd03020};
    /**
     * The player whose held resources cap the give row.
     */
    private Item item;
    private int index;
    private int[] cost = new int[5];
    private int[] gain = new int[5];

    public final void bindItem(Item item) {
        this.item = item;
    }

    public final void selectIndex(int index) {
        this.index = index;
    }

    public final int getSelectedIndex() {
        return index;
    }

    // left/right choose a cell, up/down change its amount
    public final void refreshRows() {
        // Row and column are taken before index may move, and only the up and down branches use
        // them.
        int[] row = index < 5 ? cost : gain;
        int i = index % 5;
        if (Capabilities.isPressed(0)) {
            // Adding 9 mod 10 steps back with wrap, so from 0 it goes to 9, the last get cell.
            index = (index + 9) % 10;
        } else if (Capabilities.isPressed(1)) {
            index = (index + 1) % 10;
        } else if (Capabilities.isPressed(2) && (row == gain ? row[i] < 9 : row[i] < item.getResource(i))) {
            row[i]++;
        } else if (Capabilities.isPressed(3) && row[i] > 0) {
            row[i]--;
        }
    }

    public final int[] getCost() {
        return cost;
    }

    public final int[] getGain() {
        return gain;
    }

    public final int getCostTotal() {
        return BluetoothConnector.sumArray(cost);
    }

    public final int getGainTotal() {
        return BluetoothConnector.sumArray(gain);
    }

    public final void reset() {
        Graphics g = AppCanvas.graphics;
        g.setColor(AppCanvas.backColor);
        g.fillRect(0, 0, AppCanvas.width, AppCanvas.height);
    }

    // the trade partners in a row, framed when selected, marked by their answer
    public final void setItems(Vector items, int[] states, boolean all, int selected) {
        Graphics g = AppCanvas.graphics;
        // Partners share the width equally; on a 240 px screen, 3 partners get 80 px each.
        int w = AppCanvas.width / items.size();
        for (int i = 0; i < items.size(); i++) {
            Item other = (Item) items.elementAt(i);
            g.setColor(Director.colour(other.getId()));
            g.fillRect(i * w + 2, 52, w - 4, 20);
            if (states != null) {
                // states[i] indexes answers, so each must be 0 to 4; 0 draws a black marker.
                g.setColor(answers[states[i]]);
                g.fillRect(i * w + 4, 54, 8, 16);
            }
            if (i == selected) {
                g.setColor(0xffffff);
                g.drawRect(i * w + 1, 51, w - 3, 21);
            }
            AppCanvas.splash.drawString(g, other.getName(), i * w + w / 2 + 4, 62, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    public final void drawTitle(String title) {
        AppCanvas.splash.drawString(AppCanvas.graphics, title, AppCanvas.centerX, 34, Graphics.HCENTER | Graphics.TOP);
    }

    public final void showHeader() {
        drawRows(cost, gain, index, 0);
    }

    public final void drawFooter(String text) {
        AppCanvas.splash.drawString(AppCanvas.graphics, text, AppCanvas.centerX,
                AppCanvas.height - CatanCanvas.getBottomBarHeight() - 24, Graphics.HCENTER | Graphics.BOTTOM);
    }

    public final void drawReplies(Vector items, int selected, int[] states, String name) {
        setItems(items, states, false, selected);
        AppCanvas.splash.drawString(AppCanvas.graphics, name, AppCanvas.centerX, 76, Graphics.HCENTER | Graphics.TOP);
    }

    public final void addChoice(Choice choice) {
        drawRows(choice.cost, choice.gain, -1, 0);
    }

    // the offer as sent, beside the answer
    public final void drawSentOffer(Choice choice) {
        drawRows(choice.cost, choice.gain, -1, 14);
    }

    public final void clearList() {
        // These are fresh arrays rather than zeroed ones, so arrays returned earlier by getCost or
        // getGain keep their values.
        cost = new int[5];
        gain = new int[5];
    }

    private void drawRows(int[] give, int[] get, int cursor, int off) {
        Graphics g = AppCanvas.graphics;
        for (int i = 0; i < 10; i++) {
            // Cells sit 40 px apart from x = 48, with the give row at y = 110 and the get row at
            // 170; i = 7 is the get row's third column, at x = 128.
            int x = 48 + i % 5 * 40;
            int y = i < 5 ? 110 : 170;
            // A non-zero off only shifts the numbers and skips the icons, so a sent offer can be
            // printed beside counts already drawn.
            if (off == 0) {
                g.drawImage(Director.frameImage(i % 5), x, y, Graphics.HCENTER | Graphics.VCENTER);
            }
            if (i == cursor) {
                g.setColor(0xffffff);
                g.drawRect(x - 12, y - 14, 24, 44);
            }
            AppCanvas.splash.drawString(g, String.valueOf((i < 5 ? give : get)[i % 5]), x + off, y + 16, Graphics.HCENTER | Graphics.TOP);
        }
        g.setColor(0xd03020);
        g.fillTriangle(8, 102, 8, 118, 18, 110);
        g.setColor(0x30c030);
        g.fillTriangle(18, 162, 18, 178, 8, 170);
    }
}
