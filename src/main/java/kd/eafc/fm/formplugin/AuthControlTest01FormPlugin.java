/*
 * Form plugin that adds no behaviour, so AbstractFormPlugin's handling applies unchanged.
 */
package kd.eafc.fm.formplugin;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AuthControlTest01FormPlugin extends AbstractFormPlugin {
}
