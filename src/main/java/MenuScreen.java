/*
 * Drives one in-game screen whose behaviour is fixed at construction by a mode number. In mode 6,
 * onShow opens an exit dialog and key 10 opens a confirmation dialog whose answer (key 9 or 10)
 * sets the CatanCanvas selection state. In other modes key 10 starts the turn phase in
 * GameController and other input moves the renderer cursor, while mode 5 also drains queued
 * messages from the sender in handleConfirm. A counter set by setCount closes the screen when
 * countDown reaches zero. drawScreen draws through AppCanvas.graphics, so it only works when
 * called during AppCanvas.paint.
 */
import javax.microedition.lcdui.Graphics;

/**
* 菜单屏幕；模式6下可弹出确认对话框。
*/
public final class MenuScreen extends BaseScreen {
    /**
     * 屏幕模式。
     */
    private final int        mode;
    /**
     * 倒计数，归零时调用onEnter()。
     */
    private int      pendingCount;
    /**
     * 模式6下按键10弹出的确认对话框。
     */
    private Menu     dialog;
    /**
     * 模式6下由activate()弹出的对话框。
     */
    private Menu     exitDialog;

    /**
     * 以给定模式构造屏幕。
     */
    public MenuScreen(int mode) {
        super(true);
        this.mode = mode;
    }

    /**
     * 调用父类处理后隐藏对话框。
     */
    public final void close() {
        super.close();
        // Dialogs are created lazily and survive after the screen closes, so they must be hidden
        // explicitly.
        hideDialogs();
    }

    public final void onHide() {
    }

    /**
     * 隐藏所有已打开的对话框。
     */
    public final void hideDialogs() {
        if (exitDialog != null) {
            exitDialog.hide();
        }
        if (dialog != null) {
            dialog.hide();
        }
    }

    /**
     * 处理按键：模式6下按键10弹出确认对话框，对话框显示时按键9或10作出选择；
     * 其他模式下按键10交给GameController，其余交给渲染器。
     */
    public final void handleInput() {
        if (mode == 6) {
            if (dialog != null && dialog.isVisible()) {
                // Key 9 cancels: both selections become -1 and the controller state is reset with
                // false.
                if (Capabilities.isPressed(9)) {
                    dialog.hide();
                    CatanCanvas.setSelectionB(-1);
                    CatanCanvas.setSelectionA(-1);
                    GameController.resetState(false);
                    return;
                }
                // Key 10 accepts: selection B becomes 1 while selection A is cleared; no reset
                // happens. If the dialog is visible and neither key is pressed, input is ignored.
                if (Capabilities.isPressed(10)) {
                    dialog.hide();
                    CatanCanvas.setSelectionB(1);
                    CatanCanvas.setSelectionA(-1);
                    return;
                }
            } else if (Capabilities.isPressed(10)) {
                // A new dialog is built on each press of key 10, replacing any earlier one.
                dialog = DialogFactory.create(Strings.get(28),
                        Strings.get(155), 3);
                dialog.show();
                CatanCanvas.setSelectionA(0);
                CatanCanvas.setSelectionB(1);
                return;
            }
        } else if (Capabilities.isPressed(10)) {
            GameController.startTurnPhase();
            return;
        } else {
            // Only modes other than 6 move the cursor; in mode 6 other keys do nothing.
            GameController.getRenderer().moveCursor();
        }
    }

    /**
     * 设置倒计数。
     */
    public final void setCount(int n) {
        pendingCount = n;
    }

    /**
     * 倒计数减一，归零时调用onEnter()。
     */
    public final void countDown() {
        pendingCount--;
        // Only the step that lands exactly on zero closes the screen; if the count starts at zero
        // or below it goes negative and the screen stays open.
        if (pendingCount == 0) {
            close();
        }
    }

    /**
     * 模式5下在动作队列里等待时，继续处理其他手机发来的消息。
     */
    public final void handleConfirm() {
        if (mode == 5) {
            GameController.getSender().dequeueAndProcess();
        }
    }

    /**
     * 激活屏幕：模式6下弹出对话框，然后设置选择状态。
     */
    public final void onShow() {
        super.onShow();
        switch (mode) {
        case 6:
            exitDialog = DialogFactory.create(Strings.get(156),
                    Strings.get(157), 3);
            exitDialog.show();
            CatanCanvas.setSelectionA(-1);
            CatanCanvas.setSelectionB(3);
            break;
        default:
            CatanCanvas.setSelectionA(-1);
            CatanCanvas.setSelectionB(5);
            break;
        }
        // Input handling is refreshed after the selection values change, so it sees the new state.
        GameController.getInputHandler().refresh();
    }

    /**
     * 在屏幕底部居中绘制提示文字。
     */
    public final void drawScreen() {
        AppCanvas.splash.drawString(AppCanvas.graphics, 
        		Strings.get(153), AppCanvas.centerX,
                AppCanvas.height - CatanCanvas.getBottomBarHeight() - 1,
                Graphics.BOTTOM | Graphics.HCENTER);
    }
}
