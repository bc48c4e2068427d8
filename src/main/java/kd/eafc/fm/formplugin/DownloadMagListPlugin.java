/*
 * List plugin for download records. The list shows only records whose eafc_opt_user is the current
 * user. The file_download operation looks up the stored file path of the first selected record and
 * opens it through the attachment download endpoint. The download runs in beforeDoOperation and
 * does not cancel the operation.
 */
package kd.eafc.fm.formplugin;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang.StringUtils;

public class DownloadMagListPlugin extends AbstractListPlugin {
	
	/**
	 * Shared attachment file service, used to check that a stored path exists before a download is
	 * opened.
	 */
	private static final FileService fileService = FileServiceFactory.getAttachmentFileService();
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate source = (FormOperate)args.getSource();
		String key = source.getOperateKey();
		if ("file_download".equals(key)) {
			downloadAttachment(args);
		}
	}
	public void downloadAttachment(BeforeDoOperationEventArgs args) {
		ListSelectedRowCollection listSelectedData = args.getListSelectedData();
		Object[] primaryKeyValues = listSelectedData.getPrimaryKeyValues();
		// Only the first selected row is downloaded; with no selection nothing happens.
		if (primaryKeyValues != null && primaryKeyValues.length > 0) 
		{
			Object primaryKeyValue = primaryKeyValues[0];
			DynamicObject downloadMagObj = QueryServiceHelper.queryOne("eafc_download_mag", "eafc_downloadurl",new QFilter("id", "=", primaryKeyValue).toArray());
			if(downloadMagObj != null) 
			{
				//下载
				String eafcDownloadurl = downloadMagObj.getString("eafc_downloadurl");
				if(StringUtils.isNotBlank(eafcDownloadurl)) 
				{
					// The path is opened only when it is non-blank and the attachment service
					// reports that it exists; otherwise the operation shows nothing.
					if(fileService.exists(eafcDownloadurl)) 
					{
						eafcDownloadurl = "attachment/download.do?path=" + eafcDownloadurl;
						this.getView().openUrl(eafcDownloadurl);
					}
				}
			}
			
			
		}
	}
	
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		RequestContext context = RequestContext.get();
		// The filter is added on each list load, so records of other users never appear in this
		// list.
		long userId = context.getCurrUserId();
		e.addCustomQFilter(new QFilter("eafc_opt_user.id", "=", userId));
	}
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
	}
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
	}
}
