<#ftl output_format="XML">
<?xml version="1.0" encoding="UTF-8"?>
<erm:文件元数据 xmlns:erm="http://www.saac.gov.cn/standards/ERM/encapsulation">
  <erm:被签名对象>
    <erm:载体编号>${(volumeCatalogueEntity.carrierNumber)!}</erm:载体编号>
    <erm:全宗号>${data.generalOrgNo!}</erm:全宗号>
    <erm:全宗名称>${data.generalOrgName!}</erm:全宗名称>
    <erm:档号>${data.archiveNum!}</erm:档号>
    <erm:案卷档号>${data.volumeArchiveNum!}</erm:案卷档号>
    <erm:题名>${data.fileSign!}</erm:题名>
    <erm:文件编号>${data.fileCode!}</erm:文件编号>
    <erm:年度>${data.year!}</erm:年度>
    <erm:保管期限>${data.storagePeriodEnglish!}</erm:保管期限>
    <erm:密级>${data.encryptType!}</erm:密级>
    <erm:文件数>${data.fileTotalCnt!}</erm:文件数>
    <erm:组合类型>${data.combineType!}</erm:组合类型>
    <erm:创建时间>${data.eepCreateTime!}</erm:创建时间>
    <erm:电子文件>
<#list data.fileInfoList![] as file>
      <erm:文档>
        <erm:文档序号>${file.fileSeqNo!}</erm:文档序号>
        <erm:计算机文件名>${file.fileName!}</erm:计算机文件名>
        <erm:题名>${file.fileSign!}</erm:题名>
        <erm:格式名称>${file.fileSuffix!}</erm:格式名称>
        <erm:计算机文件大小>${file.fileSize!}</erm:计算机文件大小>
        <erm:数字摘要 算法="SM3">${file.fileSm3!}</erm:数字摘要>
        <erm:摘要时间>${file.encryptionTime!}</erm:摘要时间>
      </erm:文档>
</#list>
    </erm:电子文件>
    <erm:业务行为>
<#list behaviorData![] as b>
      <erm:行为>
        <erm:序号>${b.seqNo!}</erm:序号>
        <erm:行为>${b.bizBehavior!}</erm:行为>
        <erm:状态>${b.bizStatus!}</erm:状态>
        <erm:时间>${b.bizBehaviorTime!}</erm:时间>
        <erm:机构人员标识>${b.userId!}</erm:机构人员标识>
      </erm:行为>
</#list>
    </erm:业务行为>
    <erm:机构人员>
<#list behaviorUserData![] as u>
      <erm:人员>
        <erm:标识>${u.userId!}</erm:标识>
        <erm:名称>${u.userName!}</erm:名称>
        <erm:类型>${u.userType!}</erm:类型>
      </erm:人员>
</#list>
    </erm:机构人员>
  </erm:被签名对象>
  <erm:电子签名块>
    <erm:电子签名>
      <erm:签名规则>SM3</erm:签名规则>
      <erm:签名时间>${data.eepCreateTime!}</erm:签名时间>
      <erm:签名结果></erm:签名结果>
      <erm:签名算法标识>SM3</erm:签名算法标识>
    </erm:电子签名>
  </erm:电子签名块>
</erm:文件元数据>
