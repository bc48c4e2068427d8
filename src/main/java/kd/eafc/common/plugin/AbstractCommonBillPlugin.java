package kd.eafc.common.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.eafc.common.dto.perm.PermCollection;

/**
 * 电子档案单据插件基类。
 * <p>
 * 提供有权组织的查询；{@link #getListenerCustomKeys()} 为子类声明需要基类监听的控件（默认无）。
 * </p>
 */
public abstract class AbstractCommonBillPlugin extends AbstractBillPlugIn {

    /**
     * 需要由基类监听的控件标识，默认不监听任何控件。
     *
     * @return 字段标识列表，不为 null
     */
    protected List<String> getListenerCustomKeys() {
        return new ArrayList<>();
    }

    /**
     * 当前用户有权使用的组织主键（行政组织和档案组织）
     *
     * @param reload true 时不用页面缓存的权限快照，重新读取
     * @return 组织主键列表，不为 null
     */
    protected List<Long> getPermOrgIds(boolean reload) {
        return PermCollection.getInstance(this.getPageCache(), this, reload).getPermOrgIds();
    }
}
