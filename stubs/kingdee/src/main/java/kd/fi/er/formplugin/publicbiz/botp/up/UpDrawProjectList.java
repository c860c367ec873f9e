// Stand-in of the Kingdee Cosmic platform: list of project applications to draw from (the project's own list plug-in extends it).
package kd.fi.er.formplugin.publicbiz.botp.up;

import kd.bos.list.plugin.AbstractListPlugin;

public class UpDrawProjectList extends AbstractListPlugin {
}
