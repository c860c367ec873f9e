// Stand-in of the Kingdee Cosmic platform: how a form is shown.
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage, NewWindow, Floating, InContainer, InCurrentForm, NonModal
}
