package kd.eafc.fm;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.List;

import com.alibaba.fastjson.JSONArray;

import kd.bos.stub.Host;
import kd.bos.stub.Out;
import kd.bos.stub.Store;

/**
 * Runs a scenario through the host runner the way a user starts it, and reads what it printed and stored.
 */
public final class HostRun {

    private final List<String> lines;

    private HostRun(List<String> lines) {
        this.lines = lines;
    }

    public static HostRun run(String scenarioJson) {
        Host.run(scenarioJson);
        // The printed lines are read once, right after Host.run returns.
        return new HostRun(Out.lines());
    }

    public List<String> lines() {
        return lines;
    }

    /** Fails unless a printed line contains the text; returns that line. */
    public String has(String text) {
        // The first matching line wins, even when several lines contain the text.
        for (String line : lines) {
            if (line.contains(text)) {
                return line;
            }
        }
        // fail throws, so this return only gives the method its String result.
        return fail("no line contains '" + text + "' in:\n" + String.join("\n", lines));
    }

    public void hasNot(String text) {
        // Fails on the first line that contains the text; with no printed lines it passes.
        for (String line : lines) {
            assertTrue(!line.contains(text), "unexpected line '" + line + "'");
        }
    }

    /** The rows the store holds now for the entity. */
    public static JSONArray stored(String entity) {
        return Store.dump(entity);
    }
}
