<#ftl output_format="XML">
<?xml version="1.0" encoding="UTF-8"?>
<erm:电子档案移交目录 xmlns:erm="http://www.saac.gov.cn/standards/ERM/encapsulation">
  <erm:目录文件>
    <载体编号>${data.carrierNumber!}</载体编号>
    <全宗号>${data.generalOrgNo!}</全宗号>
    <全宗名称>${data.generalOrgName!}</全宗名称>
    <案卷档号>${data.archiveNum!}</案卷档号>
    <案卷题名>${data.volumeName!}</案卷题名>
<#list data.itemEntityList![] as item>
    <条目>
      <档号>${item.archiveNum!}</档号>
      <题名>${item.fileSign!}</题名>
      <文件编号>${item.fileCode!}</文件编号>
      <保管期限>${item.storagePeriod!}</保管期限>
      <文件数>${item.fileTotalCnt!}</文件数>
      <文件元数据摘要>${item.fileMetaDataXmlSM3!}</文件元数据摘要>
    </条目>
</#list>
  </erm:目录文件>
</erm:电子档案移交目录>
