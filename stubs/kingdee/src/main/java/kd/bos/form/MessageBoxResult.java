// Stand-in of the Kingdee Cosmic platform: the button a user pressed in a message box.
package kd.bos.form;

public enum MessageBoxResult {
    None, Yes, No, Cancel, OK
}
