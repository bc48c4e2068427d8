package kd.bos.report.plugin;

import java.util.List;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.events.SortAndFilterEvent;

/** Stand-in of the Cosmic platform's AbstractReportFormPlugin (not Kingdee code): base of report form plug-ins. */
public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {

    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
    }

    public void packageData(PackageDataEvent e) {
    }
}
