// Stand-in of the Kingdee Cosmic platform: the view of a mobile bill form.
package kd.bos.mvc.bill;

import standin.FormView;

public class MobileBillView extends FormView {

    public String getFormId() {
        return getFormShowParameter().getFormId();
    }
}
