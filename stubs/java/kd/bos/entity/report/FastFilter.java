package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Stand-in of the Cosmic platform's FastFilter (not Kingdee code): quick-search groups (keys "FieldName", "Value"). */
public class FastFilter {

    private final List<Map<String, List<Object>>> fastFilter = new ArrayList<>();

    public List<Map<String, List<Object>>> getFastFilter() {
        return fastFilter;
    }
}
