/*
 * Splits a list into consecutive pages and passes each page, the shared params map and the page's
 * start and end to an IDataPagerExec callback, in order.
 */
package kd.eafc.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.eafc.common.interfaces.IDataPagerExec;

/**
 * 大数据量分页执行器：按页大小切分数据，逐页回调。
 *
 * @param <T> 数据元素类型
 */
public class DataPagerExecHelper<T> {

    private final List<T> data;
    private final int pageSize;
    private final Map<String, Object> params;

    public DataPagerExecHelper(List<T> data, int pageSize, Map<String, Object> params) {
        this.data = data == null ? new ArrayList<>() : data;
        // A page size of zero or less means the whole list is one page; max(1, ...) keeps the step
        // positive even for an empty list.
        this.pageSize = pageSize <= 0 ? Math.max(1, this.data.size()) : pageSize;
        this.params = params == null ? new HashMap<>() : params;
    }

    /** 逐页调用 exec.pageProvideList(子列表, 参数, start, end)；空数据不调用 */
    public void execProvidePager(IDataPagerExec<T> exec) {
        int total = data.size();
        // Example: five items with page size 2 give (0,2), (2,4), (4,5), with end exclusive.
        for (int start = 0; start < total; start += pageSize) {
            int end = Math.min(start + pageSize, total);
            // Each page is a new list, so the callback can change it without touching the source;
            // every page receives the same params object.
            exec.pageProvideList(new ArrayList<>(data.subList(start, end)), params, start, end);
        }
    }
}
