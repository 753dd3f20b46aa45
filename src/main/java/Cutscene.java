/**
 * Shows the pages of string array 6 one at a time in a dialog titled with the page number. OK or
 * select moves to the next page, key 10 skips past the last one, and other input goes to the
 * dialog; it is finished once no page is left.
 */
public final class Cutscene {
    private Menu page;
    private int index;

    public void start() {
        showPage(0);
        CatanCanvas.setSelection(0, 3);
    }

    private void showPage(int i) {
        if (page != null) {
            page.hide();
            page = null;
        }
        final String[] pages = Strings.getArray(6);
        // An index past the last page, such as the 99 used for skipping, leaves page null and ends
        // the cutscene.
        if ((index = i) < pages.length) {
            // Index 1 of four pages gets a title ending in "2/4".
            page = DialogFactory.create(Strings.get(20) + " " + (i + 1) + "/" + pages.length, pages[i], 3);
            page.show();
        }
    }

    public void handleInput() {
        if (Capabilities.isPressed(10) || Capabilities.isPressed(4) || Capabilities.isPressed(9)) {
            showPage(Capabilities.isPressed(10) ? 99 : index + 1);
        } else if (page != null) {
            page.handleInput();
        }
    }

    public boolean isFinished() {
        return page == null;
    }
}
