/*
 * Turns raw key codes into logical key bits and feeds them to the game one frame at a time.
 * pressKey sets the held bit and queues the code, clearKeys pops one queued code into raw and
 * pressed, and isPressed and isHeld test the bits. The text editor reads raw and the right soft
 * key each frame in update to build multi-tap text, and getResult commits the letter still being
 * composed. attach must come first, as game actions are looked up on the attached canvas.
 */
import javax.microedition.lcdui.Canvas;

/**
 * Key state and the multi-tap text editor. Logical keys: 0 left, 1 right, 2 up, 3 down, 4 fire,
 * 9 left soft key, 10 right soft key; shortcuts 12 (1), 19 (3), 22 (7), 23 (9), 21 (*), 15 (#).
 * Presses are queued: each frame (ended by clearKeys) sees the next one, so none is lost.
 */
public final class Capabilities {
    /**
     * By mode index: 1 capitalises every letter, 2 types digits directly, 3 capitalises at the
     * start of the text and 4 also after a space, as getComposing and update decide.
     */
    public static final String[] modeNames = { "abc", "ABC", "123", "Abc", "Ab Cd" };
    /**
     * Indexed by digit key; each string is the cycle of characters for that key.
     */
    private static final String[] letters = { " 0", ".,?!-'1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7",
            "tuv8", "wxyz9" };
    private static Canvas canvas;
    /**
     * Ring buffer of up to 16 codes: head is the oldest, count how many wait; presses beyond 16
     * are not queued.
     */
    private static final int[] queue = new int[16];
    private static int head, count, raw, pressed, held;
    private static StringBuffer text = new StringBuffer();
    private static int maxLength, mode, tapKey = -1, tapIndex;
    private static long tapTime;
    private static boolean switchable;

    public static void attach(Canvas c) {
        canvas = c;
    }

    private static int bits(int raw) {
        switch (raw) {
        case -6: return 1 << 9;
        case -7: return 1 << 10;
        case Canvas.KEY_NUM1: return 1 << 12;
        case Canvas.KEY_NUM3: return 1 << 19;
        case Canvas.KEY_NUM7: return 1 << 22;
        case Canvas.KEY_NUM9: return 1 << 23;
        case Canvas.KEY_STAR: return 1 << 21;
        case Canvas.KEY_POUND: return 1 << 15;
        }
        int action = 0;
        try {
            // getGameAction throws for codes it does not know, and the lookup fails before attach;
            // either way the code maps to no logical key.
            action = canvas.getGameAction(raw);
        } catch (Exception e) {
        }
        switch (action) {
        case Canvas.LEFT: return 1;
        case Canvas.RIGHT: return 1 << 1;
        case Canvas.UP: return 1 << 2;
        case Canvas.DOWN: return 1 << 3;
        case Canvas.FIRE: return 1 << 4;
        }
        return 0;
    }

    public static synchronized void pressKey(int code) {
        held |= bits(code);
        if (count < queue.length) {
            // The slot wraps around: head 14 with 3 waiting stores at (14 + 3) % 16 = 1.
            queue[(head + count++) % queue.length] = code;
        }
    }

    public static synchronized void releaseKey(int code) {
        held &= ~bits(code);
    }

    public static synchronized void clearKeys() {
        raw = pressed = 0;
        if (count > 0) {
            raw = queue[head];
            head = (head + 1) % queue.length;
            count--;
            // Bit 30 marks that some key arrived this frame even when its code maps to no logical
            // key, so isAnyKeyPressed still sees it.
            pressed = bits(raw) | 1 << 30;
        }
    }

    public static boolean isPressed(int k) {
        return (pressed & 1 << k) != 0;
    }

    public static boolean isHeld(int k) {
        return (held & 1 << k) != 0;
    }

    public static boolean isAnyKeyPressed() {
        return pressed != 0;
    }

    public static void startInput(String s, int maxLen, int m, boolean canSwitch) {
        text = new StringBuffer(s);
        maxLength = maxLen;
        mode = m;
        switchable = canSwitch;
        tapKey = -1;
    }

    public static boolean update(long dt) {
        tapTime += dt;
        // A pending letter is committed once more than a second passes since the last digit.
        if (tapTime > 1000) {
            commit();
        }
        // The right soft key first cancels a letter being composed, otherwise deletes the last
        // character.
        boolean used = isPressed(10);
        if (used) {
            if (tapKey >= 0) {
                tapKey = -1;
            } else if (text.length() > 0) {
                text.setLength(text.length() - 1);
            }
        }
        // Digit key codes equal the characters '0' to '9', so k falls in 0..9 only for digit keys.
        int k = raw - '0';
        if (raw == '#' && switchable) {
            commit();
            mode = (mode + 1) % modeNames.length;
            used = true;
        } else if (k >= 0 && k <= 9) {
            used = true;
            // In digit mode or on a different key, the pending letter is committed and a new one
            // begins; the same key again cycles, so three presses of 2 give index 2, 'c'.
            if (mode == 2 || k != tapKey) {
                commit();
                // The letter being composed is not counted in text, so the length check is made
                // before it starts.
                if (text.length() < maxLength) {
                    if (mode == 2) {
                        text.append((char) raw);
                    } else {
                        tapKey = k;
                        tapIndex = 0;
                    }
                }
            } else {
                tapIndex = (tapIndex + 1) % letters[k].length();
            }
            // Every digit press restarts the one-second commit timer.
            tapTime = 0;
        }
        return used;
    }

    private static void commit() {
        if (tapKey >= 0) {
            text.append(getComposing());
            tapKey = -1;
        }
    }

    public static String getText() {
        return text.toString();
    }

    public static String getComposing() {
        if (tapKey < 0) {
            return null;
        }
        String s = letters[tapKey].substring(tapIndex, tapIndex + 1);
        int n = text.length();
        // Mode 1 is always upper case, modes 3 and 4 at the start of the text, mode 4 also after a
        // space: in mode 4 with text "ab " the letter is upper case.
        return mode == 1 || mode > 2 && (n == 0 || mode == 4 && text.charAt(n - 1) == ' ') ? s.toUpperCase() : s;
    }

    public static String getResult() {
        // Commits first so a letter still being composed is part of the result.
        commit();
        return text.toString();
    }

    public static int getMode() {
        return mode;
    }
}
