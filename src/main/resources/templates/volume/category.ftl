<#ftl output_format="XML">
<?xml version="1.0" encoding="UTF-8"?>
<目录案卷>
  <案卷>
    <档号>${data.archiveNum!}</档号>
    <全宗号>${data.generalOrgNo!}</全宗号>
    <全宗名称>${data.generalOrgName!}</全宗名称>
    <分类号>${data.categoryNumber!}</分类号>
    <年度>${data.year!}</年度>
    <卷号>${data.volume!}</卷号>
    <案卷题名>${data.volumeName!}</案卷题名>
    <保管期限>${data.storagePeriod!}</保管期限>
    <密级>${data.encryptType!}</密级>
    <件数>${data.fileCount!}</件数>
    <页数>${data.pageCount!}</页数>
    <起始日期>${data.billDateStart!}</起始日期>
    <终止日期>${data.billDateEnd!}</终止日期>
    <案卷级文件>${data.volumeRelativeAddress!}</案卷级文件>
    <卷内目录>
<#list data.itemEntityList![] as item>
      <条目>
        <件号>${item.serialNo!}</件号>
        <档号>${item.archiveNum!}</档号>
        <文件编号>${item.fileCode!}</文件编号>
        <题名>${item.fileSign!}</题名>
        <责任者>${item.dutyUser!}</责任者>
        <形成日期>${item.createTime!}</形成日期>
        <保管期限>${item.storagePeriod!}</保管期限>
        <页数>${item.pageCount!}</页数>
        <电子文件名>${item.fileNames!}</电子文件名>
        <文件级文件>${item.billRelativeAddress!}</文件级文件>
      </条目>
</#list>
    </卷内目录>
  </案卷>
</目录案卷>
