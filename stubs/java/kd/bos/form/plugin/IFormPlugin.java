package kd.bos.form.plugin;

/** Stand-in of the Cosmic platform's IFormPlugin (not Kingdee code): the type of every form plug-in. */
public interface IFormPlugin {
}
