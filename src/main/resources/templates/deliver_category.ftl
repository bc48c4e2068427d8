<?xml version="1.0" encoding="UTF-8"?>
<说明文件>
<#list data![] as d>
  <信息包名称>${d.ffileName!}</信息包名称>
  <生成日期>${d.fcreateTime!}</生成日期>
  <立档单位>${d.forgName!}</立档单位>
  <年度>${d.fyear!}</年度>
  <文件数量>${(d.ffileNum?c)!}</文件数量>
</#list>
</说明文件>
