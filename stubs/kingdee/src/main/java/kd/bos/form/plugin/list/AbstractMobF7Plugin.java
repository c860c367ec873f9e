// Stand-in of the Kingdee Cosmic platform: base of plug-ins of a mobile F7 selection form.
package kd.bos.form.plugin.list;

import kd.bos.form.plugin.AbstractMobFormPlugin;

public abstract class AbstractMobF7Plugin extends AbstractMobFormPlugin {
}
