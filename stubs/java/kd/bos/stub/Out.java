package kd.bos.stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in of the platform's client (not Kingdee code): every thing the platform would show a user
 * is printed as one line "kind: text" and kept for tests.
 */
public final class Out {

    private static final List<String> LINES = Collections.synchronizedList(new ArrayList<>());

    private Out() {
    }

    public static void line(String kind, Object text) {
        String line = kind + ": " + text;
        LINES.add(line);
        System.out.println(line);
    }

    public static List<String> lines() {
        synchronized (LINES) {
            return new ArrayList<>(LINES);
        }
    }

    public static void reset() {
        LINES.clear();
    }
}
