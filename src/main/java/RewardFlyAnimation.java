/*
 * Animates reward frames flying from one slot's screen position to another's, using the centre of
 * the screen for a missing slot. onShow works out the positions and the list of frames with
 * labels, drawScreen moves each frame along a staggered path, and close moves the counts from the
 * source item to the target.
 */
import javax.microedition.lcdui.Image;

public final class RewardFlyAnimation extends Action {
    private final Director director = GameController.getDirector();
    private final Item fromSlot;
    private final Item toSlot;
    private final int[] counts;
    private final boolean multiple;
    private final Image background;
    private boolean singleStep;
    private int fromX;
    private int fromY;
    private int toX;
    private int toY;
    private int[] frameIndices;
    private String[] labels;

    public RewardFlyAnimation(int[] counts, Item fromSlot, Item toSlot, boolean multiple, boolean large) {
        // A transfer between two slots lasts 2000 ms; when either end is missing it lasts 3000 ms.
        super(fromSlot != null && toSlot != null ? 2000L : 3000L);
        this.fromSlot = fromSlot;
        this.toSlot = toSlot;
        this.counts = counts;
        this.multiple = multiple;
        // With exactly six counts the animation is only visual, and close moves nothing.
        if (counts.length == 6) {
            singleStep = true;
        } else {
            singleStep = false;
        }
        if (this.fromSlot != null && this.toSlot != null) {
            background = null;
            return;
        }
        // The background icon is drawn only when one end is the screen centre.
        background = large ? Director.largeIcon() : Director.smallIcon();
    }

    @Override
    public final void onShow() {
        super.onShow();
        if (fromSlot != null) {
            fromX = director.xOf(fromSlot);
            fromY = director.yOf(fromSlot);
        } else {
            fromX = AppCanvas.centerX;
            fromY = AppCanvas.centerY;
        }
        if (toSlot != null) {
            toX = director.xOf(toSlot);
            toY = director.yOf(toSlot);
        } else {
            toX = AppCanvas.centerX;
            toY = AppCanvas.centerY;
        }
        // Multiple mode shows one frame per positive count and labels it only when the count is
        // not 1. For example, counts {0,2,0,1} give frames {1,3} with labels {"2", null}.
        if (multiple) {
            int count = 0;
            for (int idx = 0; idx < this.counts.length; idx++) {
                if (this.counts[idx] > 0) {
                    count++;
                }
            }
            frameIndices = new int[count];
            labels = new String[count];
            int out = 0;
            for (int src = 0; src < this.counts.length; src++) {
                if (this.counts[src] > 0) {
                    frameIndices[out] = src;
                    if (this.counts[src] != 1) {
                        labels[out] = Integer.toString(this.counts[src]);
                    }
                    out++;
                }
            }
        } else {
            frameIndices = new int[1];
            labels = new String[1];
            frameIndices[0] = 42;
            int sum;
            // One combined frame, labelled with the total unless that total is 1.
            if ((sum = BluetoothConnector.sumArray(counts)) != 1) {
                labels[0] = Integer.toString(sum);
            }
        }
    }

    @Override
    protected final void drawScreen() {
        if (background != null) {
            AppCanvas.graphics.drawImage(background, AppCanvas.centerX, AppCanvas.centerY, 3);
        }
        // each frame starts 200 ms after the previous one and moves from the source to the target
        long span = duration - (frameIndices.length - 1) * 200;
        // Frames are drawn from last to first, so frame 0 is drawn on top.
        for (int i = frameIndices.length - 1; i >= 0; i--) {
            long t = BluetoothConnector.interpolate(Math.min(span, Math.max(0L, elapsed - i * 200)), span);
            int x = (int)(toX * t / span + fromX * (span - t) / span);
            int y = (int)(toY * t / span + fromY * (span - t) / span);
            AppCanvas.graphics.drawImage(Director.frameImage(frameIndices[i]), x, y, 3);
            if (labels[i] != null) {
                AppCanvas.splash.drawString(AppCanvas.graphics, labels[i], x, y, 17);
            }
        }
    }

    @Override
    public final void close() {
        // Counts are taken from the source and given to the target only here, after the animation,
        // and only for a slot that is present.
        if (fromSlot != null && !singleStep) {
            fromSlot.subtract(counts);
        }
        if (toSlot != null && !singleStep) {
            toSlot.add(counts);
        }
        super.close();
    }
}
