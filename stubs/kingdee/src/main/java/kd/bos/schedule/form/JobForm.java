// Stand-in of the Kingdee Cosmic platform: dispatches a job from a form, showing its progress dialog (kept by standin.Tasks).
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import standin.Tasks;

public final class JobForm {

    private JobForm() {
    }

    public static void dispatch(JobFormInfo jobFormInfo, IFormView view) {
        Tasks.dispatched(jobFormInfo);
    }
}
