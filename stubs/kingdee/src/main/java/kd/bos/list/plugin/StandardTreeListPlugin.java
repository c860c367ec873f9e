// Stand-in of the Kingdee Cosmic platform: base of plug-ins of a list with a tree.
package kd.bos.list.plugin;

public class StandardTreeListPlugin extends AbstractListPlugin {
}
