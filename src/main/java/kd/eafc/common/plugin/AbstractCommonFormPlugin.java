package kd.eafc.common.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.eafc.common.dto.perm.PermCollection;

/**
 * 电子档案动态表单插件基类。
 * <p>
 * 为 {@link #getListenerCustomKeys()} 列出的基础资料字段注册 F7 监听，打开这些 F7 时按当前用户有权的组织过滤；
 * 子类可以在 {@link #beforeF7Select(BeforeF7SelectEvent)} 中先调用本类方法，再追加自己的过滤。
 * </p>
 */
public abstract class AbstractCommonFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * 需要由基类注册 F7 监听、并按有权组织过滤的基础资料字段标识。默认不监听任何字段。
     *
     * @return 字段标识列表，不为 null
     */
    protected List<String> getListenerCustomKeys() {
        return new ArrayList<>();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        for (String key : listenerKeys()) {
            Control control = this.getView().getControl(key);
            if (control instanceof BasedataEdit) {
                ((BasedataEdit) control).addBeforeF7SelectListener(this);
            }
        }
    }

    /**
     * 对 {@link #getListenerCustomKeys()} 中的字段追加 "id in 有权组织" 过滤，其他字段不做处理；
     * 不取消事件，也不替换已有的过滤条件。
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        Object source = evt.getSource();
        if (!(source instanceof Control)) {
            return;
        }
        if (listenerKeys().contains(((Control) source).getKey())) {
            evt.getCustomQFilters().add(new QFilter("id", "in", getPermOrgIds(false)));
        }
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

    private List<String> listenerKeys() {
        List<String> keys = getListenerCustomKeys();
        return keys == null ? new ArrayList<>() : keys;
    }
}
