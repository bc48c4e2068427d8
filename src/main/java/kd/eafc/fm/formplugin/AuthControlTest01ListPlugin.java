/*
 * List plugin that keeps the common parent's filter handling but removes the main-organisation
 * restriction from the list query.
 */
package kd.eafc.fm.formplugin;

import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.eafc.common.plugin.AbstractCommonListPlugin;

public class AuthControlTest01ListPlugin extends AbstractCommonListPlugin {



    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
    }


    @Override
    public void setFilter(SetFilterEvent e) {
        // The parent runs first so that its main-organisation filter is set before being cleared.
        super.setFilter(e);
        // 取消主组织过滤
        e.setMainOrgQFilter(null);

    }
}
