// Stand-in of the Kingdee Cosmic platform: the look of a confirm box.
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save, Delete, Wait
}
