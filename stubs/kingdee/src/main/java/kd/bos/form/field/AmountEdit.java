// Stand-in of the Kingdee Cosmic platform: an amount field's edit control.
package kd.bos.form.field;

public class AmountEdit extends FieldEdit {
}
