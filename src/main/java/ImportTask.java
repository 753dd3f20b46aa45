public final class ImportTask extends Thread {
    public ImportTask(byte[] data, boolean resume) {
    }

    public void run() {
        AppCanvas.loading = false;
    }
}
