// Stand-in of the Kingdee Cosmic platform: a field referring to a bill, picked through an F7 like base data.
package kd.bos.form.field;

public class RefBillEdit extends BasedataEdit {
}
