// Stand-in of the Kingdee Cosmic platform: the view of a report form: a form view with the report's query.
package kd.bos.report;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;

public interface IReportView extends IFormView {

    ReportQueryParam getQueryParam();
}
