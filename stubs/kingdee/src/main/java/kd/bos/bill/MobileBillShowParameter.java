// Stand-in of the Kingdee Cosmic platform: what a mobile bill form is opened with.
package kd.bos.bill;

public class MobileBillShowParameter extends BillShowParameter {
}
