/*
 * Form side of the disposal report: it hides the configure button, trims the period column's
 * display text and makes the two batch columns clickable. A click reads the clicked row's bill id,
 * which the data plugin selects alongside each batch number, and opens that appraisal or
 * destruction bill in a new main tab.
 */
package kd.eafc.fm.formplugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.ReportColumn;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.report.ReportList;
import kd.bos.report.events.SortAndFilterEvent;
import kd.eafc.common.plugin.AbstractCommonReportFormPlugin;

import org.apache.commons.lang3.StringUtils;

public class DisposalFRReportListFormPlugin extends AbstractCommonReportFormPlugin implements HyperLinkClickListener{
	@Override
	public void afterCreateNewData(EventObject e) {
		//隐藏“配置”按钮
		getView().setVisible(false, "configurereport");
	}
	
	@Override
    public void packageData(PackageDataEvent evt)
    {
		ReportColumn source = (ReportColumn)evt.getSource();
		if(source != null)
		{
			String key = source.getFieldKey();
			// Only eafc_period_c is touched, and only its first formatted value, which loses its
			// last three characters; a 10-character value keeps its first 7.
			if(StringUtils.equals("eafc_period_c",key))
			{
				Object[] values = (Object[])evt.getFormatValue();
				if(null != values){
					String parseTime=values[0].toString();
					values[0]=parseTime.substring(0, parseTime.length()-3);
				}
			}
		}
    }
	
	@Override
	public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
		super.setSortAndFilter(allColumns);
	}
	
	@Override
    public void registerListener(EventObject e) {
		
		// Clicks are handled only when the list control exists on the form; otherwise no listener
		// is registered.
		ReportList list = this.getControl("reportlistap");
        if (list != null) {
            list.addHyperClickListener(this);
        }
    }
	
	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		String key = evt.getFieldName();
		ReportList reportList = (ReportList)evt.getSource();
		DynamicObject rowData = reportList.getReportModel().getRowData(evt.getRowIndex());
		// Each batch column opens its own bill type, using the id column selected for that side of
		// the join.
		switch (key) {
		case "eafc_disposal_batch":{
			BillShowParameter bsp = new BillShowParameter();
			bsp.setPkId(rowData.getString("eafc_disposal_fid"));
			bsp.setFormId("eafc_destruction_info");
			bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			bsp.setShowTitle(true);
			getView().showForm(bsp);
			break;
		}
		case "eafc_appraise_batch":{
			BillShowParameter bsp = new BillShowParameter();
			bsp.setPkId(rowData.getString("eafc_appraise_fid"));
			bsp.setFormId("eafc_appraise_info");
			bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			bsp.setShowTitle(true);
			getView().showForm(bsp);
			break;
		}
		default:
			break;
		}
	}
}
