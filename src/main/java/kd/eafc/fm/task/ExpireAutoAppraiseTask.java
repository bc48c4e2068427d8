/*
 * Raises appraisal applications for archive records whose retention expires in the current
 * calendar month. The scheduled run reads each configured business type's aggregation level from
 * the default category scheme. For level 1 it selects matching volumes, and for level 2 it selects
 * matching base bills. The ids are fed through a pager in batches of 10000, and each batch is
 * grouped by archive organization into new appraisal documents. Each document gets a daily serial
 * number from a shared cache counter and is saved in one operation per batch.
 */
package kd.eafc.fm.task;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.category.CategoryScheme;
import kd.eafc.common.category.ManagementStandard;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.constant.fm.EafcAppraiseInfoConstant;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.enumz.CacheDbEnum;
import kd.eafc.common.interfaces.IDataPagerExec;
import kd.eafc.common.util.CacheHelper;
import kd.eafc.common.util.DataPagerExecHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.StringUtil;

/**
 * 档案到期自动鉴定任务
 */
public class ExpireAutoAppraiseTask extends AbstractTask {
	private static final Log log = LogFactory.getLog(ExpireAutoAppraiseTask.class);
	/**
	 * Prefix of the cache counter key; the current day in yyyyMMdd is appended, so each day's
	 * numbering starts its own counter.
	 */
	private static final String REDIS_JD_KEY = "JD:NUM";
	/**
	 * Entry point for the scheduler. Failed saves are only logged, so later batches and business
	 * types are still processed.
	 */
	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		log.info("开始执行档案到期自动鉴定任务");
		BusinessTypeConfig businessTypeConfig = new BusinessTypeConfig();
		// Business types in the second list are excluded from the volume path below.
		List<BusinessTypeDto> businessDtoList = businessTypeConfig.getBusinessDtoList();
		List<BusinessTypeDto> pzRelBusinessDto = businessTypeConfig.getPzRelBusinessDto();
		CategoryManagerHelper helper = new CategoryManagerHelper(null, null);
		// Both helper constructor arguments are null here, and only the default scheme is
		// consulted for every business type.
		CategoryScheme categoryScheme = helper.defaultScheme();
		businessDtoList.forEach(businessDto->{
			Long businessId = Long.parseLong(businessDto.getId());
			ManagementStandard managementStandard = categoryScheme.getManagementStandard(businessId);
			Integer aggregLevel = managementStandard.getAggregLevel();
			// Level 1 appraises whole volumes, but only for business types not in the related
			// list. Level 2 appraises individual base bills. A level-1 type that is in that list,
			// or any other level, matches neither branch and is skipped.
			if(aggregLevel == 1 && !pzRelBusinessDto.contains(businessDto)){
				List<Object> fileIds = queryExpireVolume(businessId);
				// The pager hands out the id list in slices of at most 10000, calling
				// pageProvideList once per slice with its start and end offsets.
				DataPagerExecHelper<Object> dataHelper = new DataPagerExecHelper<>(fileIds, 10000, new HashMap<>());
				dataHelper.execProvidePager(new IDataPagerExec<Object>() {
					@Override
					public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
						// Loads the full volume records for this slice only, so memory stays
						// bounded by the page size. The property list must include every field
						// that saveVolumeAppraiseInfo reads, such as eafc_arcorg, eafc_archivenum
						// and eafc_expire_time.
						DynamicObject[] fileList = BusinessDataServiceHelper.load("eafc_volume", "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,eafc_org,eafc_eafc_book_type,eafc_volume_name,eafc_eafc_period,eafc_eafc_basedatafield,eafc_eafc_business,eafc_volume_user,eafc_volume_time,eafc_eafc_update_time,eafc_archivenum,eafc_eafc_data_stauts,eafc_eafc_storage_period,eafc_eafc_eafc_entity_status,eafc_source_system,eafc_eafc_check_status,eafc_eafc_volume,eafc_eafc_encrypt_type,eafc_catalogue,eafc_boxcount,eafc_eafc_open_log,eafc_eafc_desc,eafc_filecount,eafc_pagecount,eafc_duty_user,eafc_save_location,eafc_reviewer,eafc_register,eafc_register_time,eafc_year,eafc_month,eafc_billdatestart,eafc_billdateend,eafc_billnumrange,eafc_attachmentcount,eafc_maskmsg,eafc_boxnumber,eafc_boxwidth,eafc_boxcapacity,eafc_volume_stauts,eafc_errmsg,eafc_halfyear,eafc_quarter,eafc_showperiod,eafc_record_pk,eafc_book_show,eafc_book_total_show,eafc_book,eafc_book_total,eafc_box,eafc_record_person,eafc_record_time,eafc_record_no,eafc_expire_time,eafc_check_result,eafc_inspect_detail,eafc_voucher_type,eafc_arch_detail,eafc_shelf_location_obj,eafc_arcorg,eafc_general_org,fpy_volume_mode", new QFilter[]{new QFilter("id", "in", idList)});
						saveVolumeAppraiseInfo(fileList);
					}
				});
			}else if(aggregLevel == 2){
				// Same flow as the volume branch, but over base bills filtered by their own
				// business and expiry fields.
				List<Object> fileIds = queryExpireFile(businessId);
				DataPagerExecHelper<Object> dataHelper = new DataPagerExecHelper<>(fileIds, 10000, new HashMap<>());
				dataHelper.execProvidePager(new IDataPagerExec<Object>() {
					@Override
					public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
						// The selected properties must cover every field that saveFileAppraiseInfo
						// reads.
						DynamicObject[] fileList = BusinessDataServiceHelper.load("eafc_base_bill", "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,eafc_batchnum,eafc_archivenum,eafc_stock_status,eafc_data_stauts,eafc_fexpire_time,eafc_transfer_time,eafc_transfer_status,eafc_entity_status,eafc_uniqueid,eafc_book_type,eafc_archive_user,eafc_basedatafield,eafc_check_status,eafc_file_code,eafc_file_sign,eafc_period,eafc_archive_time,eafc_update_time,eafc_business,eafc_volume,eafc_encrypt_type,eafc_file_way,eafc_filecount,eafc_pagecount,eafc_box_no,eafc_duty_user,eafc_open_log,eafc_desc,eafc_storage_period,eafc_register_time,eafc_register,eafc_relation,eafc_volume_relationid,eafc_volume_serial_no,eafc_subjectword,eafc_book_relationid,eafc_volume_type,eafc_file_status,eafc_check_result,eafc_volcheck_status,eafc_volcheck_result,eafc_box_status,eafc_inspect_status,eafc_inspect_detail,eafc_remove_reason,eafc_remove_symbol,eafc_source_system,eafc_arc_year,eafc_arc_month,eafc_attachment_count,eafc_sign_status,eafc_box,eafc_shelf_location_obj,eafc_volume_oldrelid,eafc_arcorg,eafc_period_new,eafc_general_org,fpy_storage_status", new QFilter[]{new QFilter("id", "in", idList)});
						saveFileAppraiseInfo(fileList);
					}
				});
			}
		});
		log.info("结束执行档案到期自动鉴定任务");
	}


	/**
	 * Returns ids of volumes for the given business whose status equals VAR_8 and whose expiry
	 * date falls between the first and last day of the current month, as computed by DateUtils.
	 */
	private List<Object> queryExpireVolume(Long businessId) {
		QFilter qFilter = new QFilter("eafc_eafc_business", "=", businessId)
				.and("eafc_volume_stauts", "=", EafcVolumeConstant.VolumeStauts.VAR_8.getValue())
				.and("eafc_expire_time", ">=", DateUtils.getFirstDateOfMonth(new Date()))
				.and("eafc_expire_time", "<=", DateUtils.getLastDateOfMonth(new Date()));
		return QueryServiceHelper.queryPrimaryKeys("eafc_volume", qFilter.toArray(), null, -1);
	}

	/**
	 * Base-bill counterpart of queryExpireVolume. It filters on eafc_data_stauts VAR_5 and on
	 * eafc_fexpire_time within the current month.
	 */
	private List<Object> queryExpireFile(Long businessId) {
		QFilter qFilter = new QFilter("eafc_business", "=", businessId)
				.and("eafc_data_stauts", "=", EafcBaseBillConstant.DataStauts.VAR_5.getValue())
				.and("eafc_fexpire_time", ">=", DateUtils.getFirstDateOfMonth(new Date()))
				.and("eafc_fexpire_time", "<=", DateUtils.getLastDateOfMonth(new Date()));
		return QueryServiceHelper.queryPrimaryKeys("eafc_base_bill", qFilter.toArray(), null, -1);
	}

	/**
	 * Builds one appraisal header per archive organization found in the batch, with one entry row
	 * per volume, and saves all headers together. For example, 5 volumes spread across 2 archive
	 * organizations give 2 headers with 3 and 2 rows.
	 */
	private void saveVolumeAppraiseInfo(DynamicObject[] files){
		// An empty page creates and saves nothing.
		if(files.length == 0){
			return;
		}
		// Groups by archive organization id, so each resulting list is non-empty and get(0) below
		// is always valid.
		Map<Long, List<DynamicObject>> filesByArcOrg = Arrays.stream(files).collect(Collectors.groupingBy(file -> file.getLong("eafc_arcorg.id")));
		List<DynamicObject> dynamicObjectList = Lists.newArrayList();
		filesByArcOrg.values().forEach(fileList->{
			DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_appraise_info");
			dynamicObject.set("eafc_arcorg", fileList.get(0).get("eafc_arcorg"));
			// The business organization is looked up from the archive organization record, which
			// costs one extra load per group.
			dynamicObject.set("org", getOrgByArcOrg(fileList.get(0).getDynamicObject("eafc_arcorg")));
			// Each header takes its own counter increment, so headers in the same batch get
			// consecutive serials.
			dynamicObject.set("billno", getAppraiseNum());
			dynamicObject.set("billstatus", EafcAppraiseInfoConstant.Billstatus.VAR_A.getValue());
			dynamicObject.set("eafc_status", EafcAppraiseInfoConstant.Status.VAR_2.getValue());
			dynamicObject.set("eafc_type", EafcAppraiseInfoConstant.Type.VAR_1.getValue());
			dynamicObject.set("eafc_dimension", EafcAppraiseInfoConstant.Dimension.VAR_1.getValue());
			// The name is built from the type's display name and a millisecond timestamp taken
			// separately for each header.
			dynamicObject.set("eafc_appraise_name", String.format("会计档案-%s-%s", EafcAppraiseInfoConstant.Type.VAR_1.getName(), DateUtils.format(new Date(), "yyyyMMddHHmmssSSS")));
			// Rows are created from the entry collection's own type so that they match the
			// header's entry schema.
			DynamicObjectCollection objectCollection = dynamicObject.getDynamicObjectCollection("eafc_entryentity");
			DynamicObjectType objectType = objectCollection.getDynamicObjectType();
			for (DynamicObject file : fileList) {
				DynamicObject entryDynamicObject = new DynamicObject(objectType);
				entryDynamicObject.set("eafc_result", EafcAppraiseInfoConstant.Result.VAR_2.getValue());
				entryDynamicObject.set("eafc_archive_num", file.get("eafc_archivenum"));
				entryDynamicObject.set("eafc_file_sign", file.get("eafc_volume_name"));
				entryDynamicObject.set("eafc_period", file.get("eafc_eafc_period"));
				entryDynamicObject.set("eafc_item_org", file.get("eafc_org"));
				entryDynamicObject.set("eafc_item_arcorg", file.get("eafc_arcorg"));
				entryDynamicObject.set("eafc_book_type", file.get("eafc_eafc_book_type"));
				entryDynamicObject.set("eafc_encrypt_type", file.get("eafc_eafc_encrypt_type"));
				entryDynamicObject.set("eafc_entity_status", file.get("eafc_eafc_eafc_entity_status"));
				// VAR_1 marks the row, like the header, as a volume-level appraisal. The file path
				// uses VAR_2 instead.
				entryDynamicObject.set("eafc_item_dimension", EafcAppraiseInfoConstant.Dimension.VAR_1.getValue());
				entryDynamicObject.set("eafc_file_page", file.get("eafc_pagecount"));
				entryDynamicObject.set("eafc_file_count", file.get("eafc_filecount"));
				// The combo field repeats the archive number also stored in eafc_archive_num.
				entryDynamicObject.set("eafc_combofield", file.get("eafc_archivenum"));
				entryDynamicObject.set("eafc_storage_period", file.get("eafc_eafc_storage_period"));
				entryDynamicObject.set("eafc_fexpire_time", file.get("eafc_expire_time"));
				entryDynamicObject.set("eafc_archivetime", file.get("eafc_register_time"));
				// Links the row back to the source volume by its primary key.
				entryDynamicObject.set("eafc_relation_fid", file.get("id"));
				objectCollection.add(entryDynamicObject);
			}
			dynamicObjectList.add(dynamicObject);
		});
		// Saves all headers of the batch in a single operation. The result is checked only for
		// logging, and nothing is thrown.
		if(!dynamicObjectList.isEmpty()){
			OperationResult result = SaveServiceHelper.saveOperate("eafc_appraise_info", dynamicObjectList.toArray(new DynamicObject[0]), OperateOption.create());
			if(!result.isSuccess()){
				log.error("保存鉴定单申请失败:{}", this.getErrorInfo(result));
			}
		}
	}

	/**
	 * Mirrors saveVolumeAppraiseInfo for base bills. Rows read the bill's own field names, for
	 * example org instead of eafc_org and eafc_fexpire_time instead of eafc_expire_time.
	 */
	private void saveFileAppraiseInfo(DynamicObject[] files){
		if(files.length == 0){
			return;
		}
		Map<Long, List<DynamicObject>> filesByArcOrg = Arrays.stream(files).collect(Collectors.groupingBy(file -> file.getLong("eafc_arcorg.id")));
		List<DynamicObject> dynamicObjectList = Lists.newArrayList();
		filesByArcOrg.values().forEach(fileList->{
			DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_appraise_info");
			dynamicObject.set("eafc_arcorg", fileList.get(0).get("eafc_arcorg"));
			dynamicObject.set("org", getOrgByArcOrg(fileList.get(0).getDynamicObject("eafc_arcorg")));
			dynamicObject.set("billno", getAppraiseNum());
			dynamicObject.set("billstatus", EafcAppraiseInfoConstant.Billstatus.VAR_A.getValue());
			dynamicObject.set("eafc_status", EafcAppraiseInfoConstant.Status.VAR_2.getValue());
			dynamicObject.set("eafc_type", EafcAppraiseInfoConstant.Type.VAR_1.getValue());
			// VAR_2 tags both the header and its rows as file-level appraisals.
			dynamicObject.set("eafc_dimension", EafcAppraiseInfoConstant.Dimension.VAR_2.getValue());
			dynamicObject.set("eafc_appraise_name", String.format("会计档案-%s-%s", EafcAppraiseInfoConstant.Type.VAR_1.getName(), DateUtils.format(new Date(), "yyyyMMddHHmmssSSS")));
			DynamicObjectCollection objectCollection = dynamicObject.getDynamicObjectCollection("eafc_entryentity");
			DynamicObjectType objectType = objectCollection.getDynamicObjectType();
			for (DynamicObject file : fileList) {
				DynamicObject entryDynamicObject = new DynamicObject(objectType);
				entryDynamicObject.set("eafc_result", EafcAppraiseInfoConstant.Result.VAR_2.getValue());
				entryDynamicObject.set("eafc_archive_num", file.get("eafc_archivenum"));
				entryDynamicObject.set("eafc_file_sign", file.get("eafc_file_sign"));
				entryDynamicObject.set("eafc_period", file.get("eafc_period"));
				entryDynamicObject.set("eafc_item_org", file.get("org"));
				entryDynamicObject.set("eafc_item_arcorg", file.get("eafc_arcorg"));
				entryDynamicObject.set("eafc_book_type", file.get("eafc_book_type"));
				entryDynamicObject.set("eafc_encrypt_type", file.get("eafc_encrypt_type"));
				entryDynamicObject.set("eafc_entity_status", file.get("eafc_entity_status"));
				entryDynamicObject.set("eafc_item_dimension", EafcAppraiseInfoConstant.Dimension.VAR_2.getValue());
				entryDynamicObject.set("eafc_file_page", file.get("eafc_pagecount"));
				entryDynamicObject.set("eafc_file_count", file.get("eafc_filecount"));
				entryDynamicObject.set("eafc_combofield", file.get("eafc_archivenum"));
				entryDynamicObject.set("eafc_storage_period", file.get("eafc_storage_period"));
				entryDynamicObject.set("eafc_fexpire_time", file.get("eafc_fexpire_time"));
				entryDynamicObject.set("eafc_archivetime", file.get("eafc_register_time"));
				entryDynamicObject.set("eafc_relation_fid", file.get("id"));
				objectCollection.add(entryDynamicObject);
			}
			dynamicObjectList.add(dynamicObject);
		});
		if(!dynamicObjectList.isEmpty()){
			OperationResult result = SaveServiceHelper.saveOperate("eafc_appraise_info", dynamicObjectList.toArray(new DynamicObject[0]), OperateOption.create());
			if(!result.isSuccess()){
				log.error("保存鉴定单申请失败:{}", this.getErrorInfo(result));
			}
		}
	}

	/**
	 * Produces "JD" plus the current day plus a four-digit serial taken from a per-day cache
	 * counter that is shared by every run and caller using the same key.
	 */
	private String getAppraiseNum(){
		String format = DateUtils.format(new Date(), "yyyyMMdd");
		// The counter is incremented with an expiry argument of 24*60*60, and its key carries the
		// date, so the next day begins a separate count.
		long incr = CacheHelper.inc(CacheDbEnum.EAFC, REDIS_JD_KEY + format, 24 * 60 * 60);
		// Left-pads with four zeros and keeps only the last four characters. For example, incr 7
		// gives "00007", which becomes "0007".
		String serial = "0000" + incr;
		return "JD"+ format + serial.substring(serial.length() - 4);
	}

	/**
	 * 获取操作错误信息
	 *
	 * @param result :
	 * @return : String
	 */
	private String getErrorInfo(OperationResult result) {
		// Collects every error and validation entry from the save result.
		List<IOperateInfo> validateInfos = result.getAllErrorOrValidateInfo();

		String errMsg = "";
		// With no entries, the empty string is returned.
		if (validateInfos.size() > 0) {
			// Messages are joined with commas in the order the result lists them.
			List<String> messages = validateInfos.stream().map(item -> item.getMessage()).collect(Collectors.toList());
			errMsg = StringUtil.join(messages, ",");
		}
		return errMsg;
	}

	/**
	 * Maps an archive organization to the business organization held in its eafc_orgfield. It
	 * returns null when the argument is null or when no record with that id is loaded.
	 */
	private DynamicObject getOrgByArcOrg(DynamicObject arcOrg) {
		if (arcOrg == null) {
			return null;
		}
		// Reloads the archive organization by id because the reference carried on the volume or
		// bill may not include eafc_orgfield.
		DynamicObject[] arcOrgs = BusinessDataServiceHelper.load("eafc_arc_org",
				"id,number,name,status,creator,modifier,enable,createtime,modifytime,masterid,eafc_arcnumber,eafc_company_tax,eafc_type,eafc_remark,eafc_data_source,eafc_arc_data,eafc_org_status,eafc_orgfield,eafc_change_parent,eafc_is_root,eafc_general_org,eafc_general_num",
				new QFilter[] { new QFilter("id", "=", arcOrg.getLong("id")) });
		if (arcOrgs != null && arcOrgs.length > 0) {
			// Only the first match is used, and an id lookup yields at most one record.
			return arcOrgs[0].getDynamicObject("eafc_orgfield");
		}
		return null;
	}
}
