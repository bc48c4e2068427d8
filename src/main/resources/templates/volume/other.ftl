<#ftl output_format="XML">
<?xml version="1.0" encoding="UTF-8"?>
<其他>
  <移交申请单号>${data.applyNo!}</移交申请单号>
  <任务号>${data.taskNo!}</任务号>
  <案卷档号>${data.archiveNum!}</案卷档号>
  <业务描述>${data.businessDesc!}</业务描述>
  <类别描述>${data.categoryDesc!}</类别描述>
  <门类描述>${data.archiveTypeDesc!}</门类描述>
  <签名码>${data.noticeSignCode!}</签名码>
</其他>
