/*
 * Runs the game loop on its own thread, started once when the canvas is created. Each frame ticks
 * the canvas, paints it synchronously, finishes the frame and flushes sound, aiming for about 40
 * ms per frame. The frame step in AppCanvas.timeStep is clamped, and it drops to 1 ms right after
 * stateChanged is set. Pausing sets a shared flag and frees memory; the next startApp clears the
 * flag and resumes, and destroyApp ends the loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Catan2 extends MIDlet implements Runnable {
    public static boolean stateChanged = false;

    private static CatanCanvas canvas;
    private static boolean running;

    protected void startApp() {
        // The canvas and thread are created only on the first start; later starts just resume from
        // a pause.
        if (canvas == null) {
            canvas = new CatanCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            running = true;
            new Thread(this).start();
        } else if (AppCanvas.paused) {
            AppCanvas.paused = false;
            canvas.gcAndResume();
        }
    }

    protected void pauseApp() {
        AppCanvas.paused = true;
        AppCanvas.freeMemory();
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            // A 500 ms stall still counts as 200 ms, and two frames in the same millisecond count
            // as 1.
            AppCanvas.timeStep = Math.min(Math.max(now - last, 1), 200);
            last = now;
            if (stateChanged) {
                stateChanged = false;
                // The first frame after a state change moves only 1 ms, so time spent in a slow
                // switch is not played out.
                AppCanvas.timeStep = 1;
            }
            try {
                canvas.tick();
                canvas.repaint();
                canvas.serviceRepaints();
                canvas.finishFrame();
                SoundPlayer.flush();
            } catch (Throwable t) {
                AppCanvas.recordError(t);
            }
            // A 35 ms frame sleeps 5 ms; a 60 ms frame still sleeps the 5 ms minimum.
            long rest = 40 - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(Math.max(rest, 5));
            } catch (InterruptedException e) {
            }
        }
    }
}
