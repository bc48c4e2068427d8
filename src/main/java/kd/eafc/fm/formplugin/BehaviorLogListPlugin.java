package kd.eafc.fm.formplugin;

import kd.eafc.common.plugin.AbstractCommonListPlugin;

/**
 * 操作日志-列表
 */
public class BehaviorLogListPlugin extends AbstractCommonListPlugin {
}
