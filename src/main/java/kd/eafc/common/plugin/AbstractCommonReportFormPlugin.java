package kd.eafc.common.plugin;

import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * 电子档案报表界面插件基类
 */
public abstract class AbstractCommonReportFormPlugin extends AbstractReportFormPlugin {
}
