import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ResultScreen {
    private static int[] values = new int[8];
    private static int defaultSize;

    public static void load(DataInputStream in) throws IOException {
        for (int i = 0; i < values.length; ++i) {
            values[i] = in.readByte();
        }
    }

    public static void save(DataOutputStream out) throws IOException {
        for (int i = 0; i < values.length; ++i) {
            out.writeByte(values[i]);
        }
    }

    public static void reset() {
        values = new int[8];
    }

    public static void setDefaultSize(int size) {
        defaultSize = size;
    }

    public static int getSetupType() {
        return values[0];
    }

    public static int getSize() {
        return values[1] == 0 ? defaultSize : values[1];
    }

    public static boolean isRandom() {
        return values[2] != 0;
    }

    public static int getDifficulty() {
        return values[3];
    }

    public static int getSpeed() {
        return values[4];
    }

    public static int getTurnTime() {
        return values[5];
    }

    public static int getStartPlayer() {
        return values[6];
    }

    public static int getStartPlayerIndex() {
        return values[7];
    }

    public void setPlayerNames(String[] names) {
    }

    public void show() {
    }

    public void handleInput() {
        if (Capabilities.isPressed(10)) {
            CatanCanvas.setState(12);
        } else if (Capabilities.isPressed(4) || Capabilities.isPressed(9)) {
            CatanCanvas.enterGameSetup();
        }
    }
}
