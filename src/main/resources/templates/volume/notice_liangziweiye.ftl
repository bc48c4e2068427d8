<#ftl output_format="XML">
<?xml version="1.0" encoding="UTF-8"?>
<说明文件>
  <载体编号>${data.carrierNumber!}</载体编号>
  <移交单位>${data.arcOrgName!}</移交单位>
  <移交单位代码>${data.arcOrgNumber!}</移交单位代码>
  <全宗号>${data.generalOrgNo!}</全宗号>
  <全宗名称>${data.generalOrgName!}</全宗名称>
  <接收单位>${(data.receiverConfigEntity.orgName)!}</接收单位>
  <接收单位代码>${(data.receiverConfigEntity.orgNumber)!}</接收单位代码>
  <移交人>${data.userName!}</移交人>
  <移交时间>${data.deliverDate!}</移交时间>
  <生成时间>${data.currentTime!}</生成时间>
  <条目数>${data.fileCount!}</条目数>
  <电子文件数>${data.currentFileCount!}</电子文件数>
  <电子文件大小>${data.currentFileSize!}</电子文件大小>
</说明文件>
