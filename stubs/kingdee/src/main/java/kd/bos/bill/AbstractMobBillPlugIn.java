// Stand-in of the Kingdee Cosmic platform: base of mobile bill form plug-ins.
package kd.bos.bill;

public abstract class AbstractMobBillPlugIn extends AbstractBillPlugIn {
}
