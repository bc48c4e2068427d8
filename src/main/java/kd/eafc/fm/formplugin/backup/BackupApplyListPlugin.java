/*
 * Adds no behaviour of its own to the inherited common list plugin.
 */
package kd.eafc.fm.formplugin.backup;

import kd.eafc.common.plugin.AbstractCommonListPlugin;

public class BackupApplyListPlugin extends AbstractCommonListPlugin {

}
