package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

/** Stand-in of the Cosmic platform's PreparePropertysEventArgs (not Kingdee code): fields an operation must load. */
public class PreparePropertysEventArgs {

    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
