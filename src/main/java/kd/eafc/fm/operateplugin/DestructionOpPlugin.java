/*
 * Handles the workflow operations on a destruction list bill. Submit and unsubmit set its status,
 * and submit also fills in the creator, operator and operator org. Audit marks the listed volumes
 * or in-volume files as destroyed, detaches them, and deletes their records, relation rows, serial
 * entries and stored files. Deletion runs from deleteRelForBaseBill, which decides which linked
 * bills, receipts and invoices may go, through deleteWithFile into deleteBill, deleteInvoice and
 * deleteSerial. Once an audit has committed, a detail list is built for each destruction on a pool
 * thread.
 */
package kd.eafc.fm.operateplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.base.EafcInvoiceConstant;
import kd.eafc.common.constant.collect.EafcCollectConstant;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.constant.fm.EafcDestructionInfoConstant;
import kd.eafc.common.dto.archive.ArcBankDto;
import kd.eafc.common.dto.archive.ArcCollectionDataDto;
import kd.eafc.common.dto.archive.ArcInvoiceDto;
import kd.eafc.common.dto.archive.ArcVoucherDto;
import kd.eafc.common.enums.InputInvoiceTypeEnum;
import kd.eafc.common.enumz.ArcBaseRelTypeEnum;
import kd.eafc.common.helper.BusRelationHelper;
import kd.eafc.common.helper.SerialHelper;
import kd.eafc.common.service.IVolumeService;
import kd.eafc.common.service.impl.VolumeServiceImpl;
import kd.eafc.common.servicehelper.DetailListSaveHelper;
import kd.eafc.common.util.CollectionUtil;
import kd.eafc.common.util.ConvertFieldUtil;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.FileUtils;
import kd.eafc.common.util.QueryUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.VolumeUtil;

public class DestructionOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * 附件服务
     */
    private static final FileService FILE_SERVICE  = FileServiceFactory.getAttachmentFileService();

    private static final Log         LOGGER        = LogFactory.getLog(DestructionOpPlugin.class);

    /**
     * Instance helper that the pooled task started in afterExecuteOperationTransaction also uses,
     * so it is shared with that background thread.
     */
    DetailListSaveHelper             detailListSaveHelper =new DetailListSaveHelper();

    public DestructionOpPlugin() {
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Adds the bill entity type's fields to the properties prepared for the operation, so that
        // status, dimension and entry fields read later in this plugin are loaded on the data
        // entities.
        EafcUtil.addFields(e, this.billEntityType);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String opKey = e.getOperationKey();
        DynamicObject[] destructions = e.getDataEntities();
        // "audit1" and "audit" take the same path here and again in
        // afterExecuteOperationTransaction, so both keys get the deletion and the detail list.
        if ("audit1".equals(opKey)) {
            // 审核
            audit(destructions);
        } else if ("unsubmit".equals(opKey)) { // 销毁清单单据 反提交
            for (DynamicObject destruction : destructions) {
                destruction.set("eafc_status", EafcDestructionInfoConstant.Status.VAR_1.getValue());
            }
        } else if ("submit".equals(opKey)) { // 销毁清单单据 提交
            for (DynamicObject destruction : destructions) {
                destruction.set("eafc_status", EafcDestructionInfoConstant.Status.VAR_2.getValue());

                // 设置当前的归档操作人,申请人
                Long userId = Long.parseLong(RequestContext.get().getUserId());
                DynamicObject user = QueryUtil.getDynamicObjectOrId("bos_user", userId);
                // Creator and operator are only filled when empty, so resubmitting keeps whoever
                // was recorded first.
                if (destruction.getDynamicObject("creator") == null) {
                    destruction.set("creator", user);
                }
                if (destruction.getDynamicObject("eafc_operator") == null) {
                    // The operator org is set only together with the operator, so a bill that
                    // already has an operator keeps its existing org, even if that org is empty.
                    destruction.set("eafc_operator", user);
                    // 归档操作组织
                    long mainOrgId = UserServiceHelper.getUserMainOrgId(user.getLong("id"));
                    DynamicObject mainOrg = QueryUtil.getDynamicObjectOrId("bos_org", mainOrgId);
                    destruction.set("eafc_operator_org", mainOrg);
                }
            }
        } else if ("audit".equals(opKey)) { // 销毁清单单据 审核
            // 审核
            audit(destructions);
        } else if ("unaudit1".equals(opKey)) {
            // 反审核
        }
    }

    /**
     * Updates and saves the destructions first, then for each one handles its entries according to
     * the dimension. Volume-dimension entries hold volume ids and file-dimension entries hold base
     * bill ids, both read from eafc_relation_fid. A dimension matching neither value changes only
     * the status and time.
     */
    private void audit(DynamicObject[] destructions) {
        for (DynamicObject destruction : destructions) {
            // The status is written as a literal instead of through the Status enum used for
            // submit and unsubmit.
            destruction.set("eafc_status", "3");
            destruction.set("eafc_destruction_time", new Date());
        }
        // The destructions are saved before any volume or base bill is touched, so the status and
        // destruction time are persisted ahead of the deletions that follow.
        SaveServiceHelper.save(destructions);

        for (DynamicObject destruction : destructions) {
            String dimension = destruction.getString("eafc_dimension");
            DynamicObjectCollection entryentity = destruction.getDynamicObjectCollection("eafc_entryentity");
            // 按案卷（案卷集）
            if (EafcDestructionInfoConstant.Dimension.VAR_1.getValue().equals(dimension)) {
                // In this branch eafc_relation_fid holds volume ids, and every base bill attached
                // to those volumes is destroyed with them.
                List<Long> volumeIds = CollectionUtil.convertToLongList(entryentity.stream()
                    .map( entity -> entity.get("eafc_relation_fid") ).collect(Collectors.toList()));
                // 修改案卷状态
                QFilter filter = new QFilter("id", "in", volumeIds);
                DynamicObject[] volumeObjs =
                    BusinessDataServiceHelper.load("eafc_volume", EafcUtil.getAllFieldSql("eafc_volume"), filter.toArray());
                for (DynamicObject volumeObj : volumeObjs) {
                    volumeObj.set("eafc_volume_stauts", EafcVolumeConstant.VolumeStauts.VAR_9.getValue());
                }
                // 修改案卷页
                DynamicObject[] baseBills = BusinessDataServiceHelper.load("eafc_base_bill",
                    "id,eafc_data_stauts,eafc_file_status,eafc_file_code,eafc_check_result,eafc_inspect_status,eafc_business,eafc_volume_relationid,eafc_volume,eafc_remove_symbol,eafc_remove_reason,eafc_sign_status,eafc_entity_status",
                    new QFilter("eafc_volume_relationid", "in", volumeIds).toArray());
                // Each base bill is marked destroyed and detached from its volume: the relation id
                // is set to 0 and the volume reference is cleared. It is then queued so that
                // deleteRelForBaseBill can remove it by its business number.
                List<DynamicObject> delBaseBills =new ArrayList<>();
                for (DynamicObject baseBill : baseBills) {
                    baseBill.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_9.getValue());
                    baseBill.set("eafc_volume_relationid", 0L);
                    baseBill.set("eafc_volume", null);
                    // The business number is read here and the result is discarded.
                    // deleteRelForBaseBill later reads the same path to pick vouchers and group
                    // bills.
                    baseBill.getString("eafc_business.number");
                    delBaseBills.add(baseBill);
                }
                VolumeUtil.syncBaseBillData(baseBills);
                IVolumeService volumeService = new VolumeServiceImpl();
                // 更新归档信息及移除
                volumeService.updateVolumesFileInfo(volumeObjs);
                volumeService.updateVolumesBookInfo(volumeObjs, false);
                SaveServiceHelper.save(volumeObjs);
                //删除关联及业务单据文件等
                deleteRelForBaseBill(delBaseBills);
            } else if (EafcDestructionInfoConstant.Dimension.VAR_2.getValue().equals(dimension)) { // 按案卷专页（卷内件）
                List<DynamicObject> delBaseBills =new ArrayList<>();
                // Here the entry ids are base bill ids. Only those bills are destroyed, and their
                // volumes stay but have their cover info refreshed.
                List<Long> fileIds = CollectionUtil.convertToLongList(entryentity.stream()
                    .map( entity -> entity.get("eafc_relation_fid") ).collect(Collectors.toList()));
                Set<Long> volumeSet = new HashSet<>();
                // 修改案卷页
                QFilter filter = new QFilter("id", "in", fileIds);
                DynamicObject[] baseBills = BusinessDataServiceHelper.load("eafc_base_bill",
                    "id,eafc_data_stauts,eafc_file_status,eafc_file_code,eafc_check_result,eafc_inspect_status,eafc_business,eafc_volume_relationid,eafc_volume,eafc_remove_symbol,eafc_remove_reason,eafc_sign_status,eafc_entity_status",
                    filter.toArray());
                for (DynamicObject baseBill : baseBills) {
                    // 先记下所属案卷，再清空关联
                    volumeSet.add(baseBill.getLong("eafc_volume_relationid"));
                    baseBill.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_9.getValue());
                    baseBill.set("eafc_volume_relationid", 0L);
                    baseBill.set("eafc_volume", null);
                    baseBill.getString("eafc_business.number");
                    delBaseBills.add(baseBill);
                }
                VolumeUtil.syncBaseBillData(baseBills);
                IVolumeService volumeService = new VolumeServiceImpl();
                // 更新卷封面项
                volumeService.updateVolumeInfo(volumeSet);
                //删除关联及业务单据文件等
                deleteRelForBaseBill(delBaseBills);
            }
        }
    }

    /**
     * Builds busDelMap, a map from business number to the ids to delete. For voucher bills it
     * first uses the relation helper to find linked bills, bank receipts and invoices, and keeps
     * any that are also tied to a voucher outside this destruction. It then adds every base bill
     * by its own business number and passes the map to deleteWithFile. An empty or null list
     * returns at once, so nothing is deleted.
     */
    private void deleteRelForBaseBill(List<DynamicObject> baseBills) {
        // 删除卷内件的相应关联数据 若存档同时关联了其他的卷内件，不进行删除 凭证是必须删除的
        Map<String, Set<Long>> busDelMap =new HashMap<>();
        if(baseBills==null||baseBills.isEmpty()){
            return;
        }

        List<DynamicObject> delVouchers = baseBills.stream().filter(item -> "PZ".equals(item.getString("eafc_business.number"))).collect(Collectors.toList());
        // This filter also matches "PZ" bills, so voucher ids reach busDelMap both from
        // voucherIdList and from their own base bills. The union happens later through
        // computeIfAbsent.
        List<DynamicObject> delOtherBills = baseBills.stream().filter(item -> StringUtil.isNotBlank(item.getString("eafc_business.number"))).collect(Collectors.toList());
        // 凭证关联的其他业务单据亦删除
        if(!delVouchers.isEmpty()){
            ArcCollectionDataDto arcData = BusRelationHelper.getArcCollectionData(delVouchers.stream().map(item->item.getLong("id")).collect(Collectors.toList()), "PZ", false,false);
            List<ArcVoucherDto> voucherDtoList = arcData.getVoucherDtoList();
            if(!voucherDtoList.isEmpty()){
                List<Long> voucherIdList = voucherDtoList.stream().map(item -> item.getId()).collect(Collectors.toList());
                Set<Long> bankSet =new HashSet<>();
                Set<Long> billSet =new HashSet<>();
                Set<Long> invoiceSet =new HashSet<>();
                // 关联和删除同时存在
                Set<Long> delRelBillSet =new HashSet<>();
                Set<Long> delDecBillSet =new HashSet<>();

                Set<Long> delDecInvoiceSet =new HashSet<>();
                Set<Long> delDecBankSet =new HashSet<>();
                // 凭证关联的单据也要查，需要判断是否删除
                Set<Long> relBillInvoiceSet =new HashSet<>();
                Set<Long> relBillBankSet =new HashSet<>();
                // 凭证内单据
                voucherDtoList.stream().map(item->item.getVoucherBills()).forEach(item->{
                    item.forEach(sonItem->{
                        billSet.add(sonItem.getId());
                        Set<ArcInvoiceDto> billInvoices = sonItem.getBillInvoices();
                        Set<ArcBankDto> billBanks = sonItem.getBillBanks();
                        billInvoices.stream().forEach(tmpItem->relBillInvoiceSet.add(tmpItem.getId()));
                        billBanks.stream().forEach(tmpItem->relBillBankSet.add(tmpItem.getId()));
                    });
                });
                // 凭证内回单
                voucherDtoList.stream().map(item->item.getVoucherBanks()).forEach(item->{
                    item.forEach(sonItem->bankSet.add(sonItem.getId()));
                });
                voucherDtoList.stream().map(item->item.getVoucherInvoices()).forEach(item->{
                    item.forEach(sonItem->invoiceSet.add(sonItem.getId()));
                });
                // 其他关联删除
                // 关联的那些单据和凭证也不删凭证
                Map<String, Map<Long, Long>> archiveRelVoucherMaps = BusRelationHelper.getArchiveRelVoucherMaps(billSet, Stream.concat(bankSet.stream(), relBillBankSet.stream()).collect(Collectors.toSet()),
                        Stream.concat(invoiceSet.stream(), relBillInvoiceSet.stream()).collect(Collectors.toSet()));
                // 凭证要删除
                delDecBillSet.addAll(billSet);
                delRelBillSet.addAll(billSet);
                Map<Long, Long> voucherBillMap = archiveRelVoucherMaps.getOrDefault(ArcBaseRelTypeEnum.PZ_DY.getName(),new HashMap<>());
                if(voucherBillMap!=null){
                    // A bill is kept when it is linked to a voucher that is not being destroyed.
                    // For example, with vouchers [10, 11] being destroyed and bill 7 mapped to
                    // voucher 42, bill 7 is kept, while a bill mapped to voucher 10 is deleted.
                    Set<Long> noDelBills =  billSet.stream().filter(item->{
                        Long tmpId = voucherBillMap.get(item);
                        return voucherBillMap.get(item)!=null&&!voucherIdList.contains(tmpId);
                    }).collect(Collectors.toSet());
                    delRelBillSet.removeAll(noDelBills);
                    delDecBillSet.removeAll(noDelBills);
                }


                // 凭证也有可能
                Map<Long, Long> voucherBankMap = archiveRelVoucherMaps.get(ArcBaseRelTypeEnum.PZ_HD.getName());
                // The bank candidates include receipts attached directly to the vouchers and
                // receipts reached through their bills.
                delDecBankSet.addAll(bankSet);
                delDecBankSet.addAll(relBillBankSet);
                if(voucherBankMap!=null){
                    // This uses the same rule as for bills: a receipt mapped under PZ_HD to a
                    // voucher outside voucherIdList is kept.
                    Set<Long> noDelBanks =  delDecBankSet.stream().filter(item->{
                        Long tmpId = voucherBankMap.get(item);
                        return voucherBankMap.get(item)!=null&&!voucherIdList.contains(tmpId);
                    }).collect(Collectors.toSet());
                    delDecBankSet.removeAll(noDelBanks);
                }
                // 回单
                Map<Long, Long> billBankMap = archiveRelVoucherMaps.get(ArcBaseRelTypeEnum.DY_HD.getName());
                if(billBankMap!=null&&voucherBillMap!=null){
                    // A receipt linked under DY_HD to a bill is kept unless that bill's voucher is
                    // being destroyed. A bill with no voucher entry yields 0, which counts as not
                    // destroyed unless 0 is in voucherIdList, so the receipt stays.
                    Set<Long> noDelBanks =  delDecBankSet.stream().filter(item->{
                        Long tmpId = billBankMap.get(item);
                        if(tmpId!=null){
                            return !voucherIdList.contains(voucherBillMap.getOrDefault(tmpId, 0L));
                        }

                        return false;
                    }).collect(Collectors.toSet());
                    delDecBankSet.removeAll(noDelBanks);
                }
                Map<Long, Long> voucherInvoiceMap = archiveRelVoucherMaps.get(ArcBaseRelTypeEnum.PZ_FP.getName());
                delDecInvoiceSet.addAll(invoiceSet);
                delDecInvoiceSet.addAll(relBillInvoiceSet);
                if(voucherInvoiceMap!=null){
                    // Invoices follow the same two checks as receipts: first direct voucher links
                    // under PZ_FP, then links through bills under DY_FP.
                    Set<Long> noDelInvoices =  delDecInvoiceSet.stream().filter(item->{
                        Long tmpId = voucherInvoiceMap.get(item);
                        return voucherInvoiceMap.get(item)!=null&&!voucherIdList.contains(tmpId);
                    }).collect(Collectors.toSet());
                    delDecInvoiceSet.removeAll(noDelInvoices);
                }
                // 关联发票
                Map<Long, Long> billInvoiceMap = archiveRelVoucherMaps.get(ArcBaseRelTypeEnum.DY_FP.getName());
                if(billInvoiceMap!=null&&voucherBillMap!=null){
                    Set<Long> noDelInvoices =  delDecInvoiceSet.stream().filter(item->{
                        Long tmpId = billInvoiceMap.get(item);
                        if(tmpId!=null){
                            return !voucherIdList.contains(voucherBillMap.getOrDefault(tmpId, 0L));
                        }

                        return false;
                    }).collect(Collectors.toSet());
                    delDecInvoiceSet.removeAll(noDelInvoices);
                }
                busDelMap.put("FP",delDecInvoiceSet);
                busDelMap.put("HD",delDecBankSet);
                busDelMap.put("DY",delDecBillSet);
                // Every voucher found is deleted whatever the outcome for its bills, receipts and
                // invoices.
                busDelMap.put("PZ",new HashSet<>(voucherIdList));

                // Bill relation rows are removed only for bills still in delRelBillSet. Voucher
                // relation rows are removed for every voucher in the destruction.
                DeleteServiceHelper.delete("eafc_bill_invoice", new QFilter("eafc_billid", "in", delRelBillSet).toArray());
                DeleteServiceHelper.delete("eafc_bill_bank_receipt", new QFilter("eafc_billid", "in", delRelBillSet).toArray());
                DeleteServiceHelper.delete("eafc_voucher_bill", new QFilter("eafc_voucherid", "in", voucherIdList).toArray());
                DeleteServiceHelper.delete("eafc_voucher_bank_receipt", new QFilter("eafc_voucherid", "in", voucherIdList).toArray());
                DeleteServiceHelper.delete("eafc_voucher_invoice", new QFilter("eafc_voucherid", "in", voucherIdList).toArray());
            }

        }
        if(!delOtherBills.isEmpty()){
            // Each base bill is added under its own business number, merging into any set made
            // above. For example, a "PZ" bill with id 5 joins the voucher ids, and a "DY" bill
            // with id 9 joins the "DY" set.
            delOtherBills.stream().collect(Collectors.groupingBy(item -> item.getString("eafc_business.number"))).forEach((k,v)->{
                Set<Long> busIds = busDelMap.computeIfAbsent(k, tk -> new HashSet<>());
                if(v!=null&&!v.isEmpty()){
                    busIds.addAll(v.stream().map(item->item.getLong("id")).collect(Collectors.toSet()));
                }
            });
        }
        deleteWithFile(busDelMap);
    }




    /**
     * Processes each business number in turn. "FP" ids go to deleteInvoice. Any other key has its
     * records loaded with their file entries, then its base bill and business records deleted, and
     * only then its files removed. Serial entries for all keys are dropped at the end.
     */
    private void deleteWithFile(Map<String, Set<Long>> busDelMap) {

        Set<String> businessSet = busDelMap.keySet();
        for (String businessNum:businessSet) {
            Set<Long> busDelSet = busDelMap.get(businessNum);
            //获取业务对象
            String entityId = EafcCollectConstant.getEntityMap().get(businessNum);
            QFilter[] filterBusDels = new QFilter("id", "in", busDelSet).toArray();
            if("FP".equals(businessNum)){
                DynamicObject[] invoices = BusinessDataServiceHelper.load("eafc_invoice",
                        "id,invoice_code,invoice_type,eafc_file_code,download_url,open_xbrl,receive_xbrl,snapshot_url,serial_no"
                        ,filterBusDels);
                deleteInvoice(invoices);
            }else {
                // 文件
                DynamicObject[] bills = BusinessDataServiceHelper.load(entityId,
                        "id,eafc_file_code,eafc_file_sign,eafc_entryfile.id,eafc_entryfile.eafc_fileurl,eafc_entryfile.eafc_filename"
                        ,filterBusDels);
                //删除业务单据
                DeleteServiceHelper.delete("eafc_base_bill", filterBusDels);
                DeleteServiceHelper.delete(entityId, filterBusDels);
                deleteBill(bills);
            }

        }
        deleteSerial(busDelMap);
    }

    private void deleteSerial(Map<String, Set<Long>> busDelMap) {
        // Each business number with a non-blank key and a non-empty id set has its serial entries
        // removed, and the others are skipped.
        SerialHelper serialHelper = new SerialHelper(null);
        if(!busDelMap.isEmpty()){
            busDelMap.forEach((k,v)->{
                if(StringUtil.isNotBlank(k)&&!v.isEmpty()){
                    serialHelper.delSerial(k,new ArrayList<>(v));
                }
            });
        }
    }

    /**
     * Removes a stored file only when no remaining record of the same entity still refers to its
     * url. This check runs after the records were deleted in deleteWithFile, so a file shared with
     * a surviving record is left in place.
     */
    private void deleteBill(DynamicObject[] billObjs) {
        for(DynamicObject billObj : billObjs){
            DynamicObjectCollection collection = billObj.getDynamicObjectCollection("eafc_entryfile");
            for(DynamicObject fileObj : collection){
                if(!ORM.create().exists(billObj.getDataEntityType().getName(),
                        new QFilter[]{new QFilter("eafc_entryfile.eafc_fileurl", "=", fileObj.get("eafc_fileurl"))})){
                    // A missing file or a path that isArchiveDir rejects is raised as an exception
                    // and caught just below. The failure is logged and the loop goes on, so one
                    // bad file does not stop the rest of the destruction.
                    try {
                        if(!FILE_SERVICE.exists(fileObj.getString("eafc_fileurl"))){
                            throw new Exception("文件不存在,url:"+FileUtils.getRealPath(fileObj.getString("eafc_fileurl")));
                        }
                        if(!EafcUtil.isArchiveDir(FileUtils.getRealPath(fileObj.getString("eafc_fileurl")))){
                            throw new Exception("文件路径不包含eafc,url:"+FileUtils.getRealPath(fileObj.getString("eafc_fileurl")));
                        }
                        FILE_SERVICE.delete(fileObj.getString("eafc_fileurl"));
                        LOGGER.info("删除文件成功,文件名:{},文件题名:{},文件编码:{}"
                                ,fileObj.getString("eafc_filename"),billObj.getString("eafc_file_sign")
                                ,billObj.getString("eafc_file_code"));
                    }catch (Exception e){
                        LOGGER.info("删除文件失败,文件名:{},文件题名:{},文件编码:{}"
                                ,fileObj.getString("eafc_filename"),billObj.getString("eafc_file_sign")
                                ,billObj.getString("eafc_file_code"),e);
                    }
                }
            }
        }
    }

    /**
     * Groups invoice serial numbers by the entity that the invoice type maps to, deletes those
     * entity records by serial number, and deletes the invoice records by id. Invoices with a
     * blank type are skipped completely, so their records and files stay.
     */
    private void deleteInvoice(DynamicObject[] billObjs){

        // The invoice codes are collected only for the log line that follows.
        List<String> invoiceCode =Arrays.stream(billObjs).map(item->item.getString("invoice_code")).collect(Collectors.toList());
        LOGGER.info("开始删除发票,invoiceNo:{}",invoiceCode);
        Map<String, List<String>> delInvoiceMap=new HashMap<>();
        List<Long> delInvoiceIds =new ArrayList<>();
        for(DynamicObject billObj :billObjs){
            String invoiceType = billObj.getString("invoice_type.number");
            if(StringUtil.isNotBlank(invoiceType)){
                InputInvoiceTypeEnum inputInvoiceTypeEnum = InputInvoiceTypeEnum.getByType(invoiceType);
                String entityName = ConvertFieldUtil.getDataEntity(inputInvoiceTypeEnum.getEntityClazz());
                List<String> delBizInvoice = delInvoiceMap.computeIfAbsent(entityName, k -> new ArrayList<>());
                delBizInvoice.add(billObj.getString("serial_no"));

                // Invoice files are deleted before any record is removed, and without the
                // shared-url check used in deleteBill.
                deleteInvoiceFile(billObj);
                delInvoiceIds.add(billObj.getLong("id"));
            }
        }
        Set<String> invoiceForms = delInvoiceMap.keySet();
        for(String invoiceForm:invoiceForms){
            List<String> serialNos = delInvoiceMap.get(invoiceForm);
            QFilter qFilter = new QFilter("serial_no", "in", serialNos);
            DeleteServiceHelper.delete(invoiceForm, qFilter.toArray());
        }
        DeleteServiceHelper.delete(EafcInvoiceConstant.DT, delInvoiceIds.toArray());

    }

    /**
     * Each of the four url fields is handled on its own. Blank ones are skipped, and the file code
     * is passed along only for logging.
     */
    private void deleteInvoiceFile(DynamicObject invoice) {
        if(StringUtil.isNotBlank(invoice.getString("download_url"))){
            deleteInvoiceFile(invoice.getString("eafc_file_code"),invoice.getString("download_url"));
        }
        if(StringUtil.isNotBlank(invoice.getString("snapshot_url"))){
            deleteInvoiceFile(invoice.getString("eafc_file_code"),invoice.getString("snapshot_url"));
        }
        if(StringUtil.isNotBlank(invoice.getString("open_xbrl"))){
            deleteInvoiceFile(invoice.getString("eafc_file_code"),invoice.getString("open_xbrl"));
        }
        if(StringUtil.isNotBlank(invoice.getString("receive_xbrl"))){
            deleteInvoiceFile(invoice.getString("eafc_file_code"),invoice.getString("receive_xbrl"));
        }

    }

    /**
     * Uses the same existence and archive-path checks as deleteBill. A failure is caught and
     * logged at info level, so the caller always carries on.
     */
    private void deleteInvoiceFile(String fileCode,String url){
        try {
            if(!FILE_SERVICE.exists(url)){
                throw new Exception("发票文件不存在,fileCode:"+fileCode+",url:"+ FileUtils.getRealPath(url));
            }
            if(!EafcUtil.isArchiveDir(FileUtils.getRealPath(url))){
                throw new Exception("文件路径不包含eafc,url:"+FileUtils.getRealPath(url));
            }
            FILE_SERVICE.delete(url);
            LOGGER.info("删除发票文件成功,fileCode:{},url:{}",fileCode, FileUtils.getRealPath(url));
        }catch (Exception e){
            LOGGER.info("删除发票文件失败,fileCode:{},url:{}",fileCode, FileUtils.getRealPath(url),e);
        }
    }




    /**
     * This runs after the operation transaction, and the list is built on a pool thread that
     * carries the request context, so a failure there does not roll back the audit.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String optKey=e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        if("audit".equals(optKey) || "audit1".equals(optKey)){
            ThreadPools.executeOnceIncludeRequestContext("DestructionOpPlugin", () ->createDetailedList(dataEntities) );
        }
    }
    /**
     * A null or empty array returns without doing anything. Otherwise the shared helper builds one
     * detail list for each destruction, in order.
     */
    private void createDetailedList(DynamicObject[] dataEntities) {
        if(dataEntities==null||dataEntities.length==0){
            return;
        }
        for(DynamicObject destruction:dataEntities){
            detailListSaveHelper.createDestructionDetailList(destruction);
        }
    }
}
