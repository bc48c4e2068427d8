/*
 * Narrows a list to rows matching custom parameters passed by the form that opened it. Only when
 * "selectdata" was passed does it add filters: eafc_arcorg equal to "arcorg", eafc_business.number
 * equal to "number", and, if "bookTypeIds" was given, eafc_book_type in that value.
 */
package kd.eafc.fm.formplugin.deliver;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.eafc.common.license.LicenseListPlugin;

/**
 * 档案箱选择界面
 */
public class DeliverBoxListPlugin extends LicenseListPlugin {
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        Object selectdata = this.getView().getFormShowParameter().getCustomParam("selectdata");
        // Without selectdata, no custom filter is added and the list keeps whatever the inherited
        // setFilter leaves.
        if(null != selectdata) {
            Object arcorg = this.getView().getFormShowParameter().getCustomParam("arcorg");
            e.addCustomQFilter(new QFilter("eafc_arcorg", "=", arcorg));
            Object bookTypeIds = this.getView().getFormShowParameter().getCustomParam("bookTypeIds");
            // When bookTypeIds is absent, book type is left unrestricted.
            if(null != bookTypeIds) {
                e.addCustomQFilter(new QFilter("eafc_book_type", "in", bookTypeIds));
            }
            Object number = this.getView().getFormShowParameter().getCustomParam("number");
            e.addCustomQFilter(new QFilter("eafc_business.number", "=", number));
        }
    }
}
