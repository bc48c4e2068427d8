package kd.eafc.common.interfaces;

import java.util.List;
import java.util.Map;

/**
 * 分页执行回调：DataPagerExecHelper 每页调用一次。
 *
 * @param <T> 数据元素类型
 */
public interface IDataPagerExec<T> {

    /**
     * 处理一页数据。
     *
     * @param idList 本页数据
     * @param params 共享参数
     * @param start  起始下标（含）
     * @param end    结束下标（不含）
     */
    void pageProvideList(List<T> idList, Map<String, Object> params, int start, int end);
}
