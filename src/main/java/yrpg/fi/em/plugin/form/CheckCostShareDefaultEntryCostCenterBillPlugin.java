/*
 * Fills an empty yrpg_entrycostcenter on yrpg_costshareentry rows from the
 * department-to-cost-center mapping in bos_costcentersourcemap. The same lookup runs in three
 * cases: a change of yrpg_entrycostdept on the current row, creation of new bill data for any rows
 * it already holds, and rows added to that entry. Each lookup matches the department number
 * against the map's source data and keeps only mappings whose expdate is later than now. It then
 * takes the first row returned, loads that bos_costcenter and writes it to the row; with no match,
 * the row is left empty. A cost center that is already filled in is never overwritten.
 */
package yrpg.fi.em.plugin.form;

import java.util.Date;
import java.util.EventObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * @Description: 费用摊销单: 当分摊部门值改变、新建单据或新增分录行时，若成本中心为空，根据分摊部门从成本中心映射关系中找出对应的成本中心
 */
public class CheckCostShareDefaultEntryCostCenterBillPlugin extends AbstractBillPlugIn implements Plugin {
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("yrpg_entrycostdept".equals(name)) {//分摊部门值改变
            // The value is read from the current row, which is taken to be the row whose
            // department just changed.
            int index = this.getModel().getEntryCurrentRowIndex("yrpg_costshareentry");
            Object entrycostdept = getModel().getValue("yrpg_entrycostdept", index);//分摊部门
            Object std_entrycostcenter = getModel().getValue("yrpg_entrycostcenter", index);//成本中心
            // Clearing the department, or a row that already has a cost center, skips the lookup.
            if (std_entrycostcenter == null && entrycostdept != null) {
                DynamicObject deptinfo = (DynamicObject) entrycostdept;
                QFilter filter = new QFilter("entryentity.sourcedata.number", QCP.equals, deptinfo.getString("number"));
                // large_than keeps only mappings whose expiry is after the current time, so
                // expired mappings never match.
                filter = filter.and(new QFilter("expdate", QCP.large_than, new Date()));
                // No sort order is given, so when several unexpired mappings match, which one
                // comes first depends on the query.
                DataSet bosCostcentersourcemap = QueryServiceHelper.queryDataSet("",
                        "bos_costcentersourcemap",
                        "costcenter.id,expdate",
                        new QFilter[]{filter},
                        "");
                // Only the first matching row is used, and any further rows are not read.
                if (bosCostcentersourcemap.hasNext()) {
                    Row next = bosCostcentersourcemap.next();
                    Long costcenterId = next.getLong("costcenter.id");
                    DynamicObject costcenterInfo = BusinessDataServiceHelper.loadSingle(costcenterId, "bos_costcenter");
                    // Writing through the model with the same index updates the row that was read
                    // above.
                    this.getModel().setValue("yrpg_entrycostcenter",costcenterInfo,index);
                }
                // The DataSet is closed whether or not a row matched, which releases the query
                // result.
                bosCostcentersourcemap.close();
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Rows present when new data is created are checked, and an empty entry does nothing.
        Object entryValue = this.getModel().getValue("yrpg_costshareentry");
        DynamicObjectCollection expenseentryentity = (DynamicObjectCollection) entryValue;
        for (DynamicObject entry : expenseentryentity) {
            DynamicObject entrycostdept = entry.getDynamicObject("yrpg_entrycostdept");
            DynamicObject stdEntrycostcenter = entry.getDynamicObject("yrpg_entrycostcenter");
            if (stdEntrycostcenter == null && entrycostdept != null) {
                QFilter filter = new QFilter("entryentity.sourcedata.number", QCP.equals, entrycostdept.getString("number"));
                filter = filter.and(new QFilter("expdate", QCP.large_than, new Date()));
                DataSet bosCostcentersourcemap = QueryServiceHelper.queryDataSet("",
                        "bos_costcentersourcemap",
                        "costcenter.id,expdate",
                        new QFilter[]{filter},
                        "");
                if (bosCostcentersourcemap.hasNext()) {
                    Row next = bosCostcentersourcemap.next();
                    Long costcenterId = next.getLong("costcenter.id");
                    DynamicObject costcenterInfo = BusinessDataServiceHelper.loadSingle(costcenterId, "bos_costcenter");
                    // The value is set on the row object directly rather than through the model.
                    entry.set("yrpg_entrycostcenter",costcenterInfo);
                }
                bosCostcentersourcemap.close();
            }
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        // Rows added to any other entry are ignored.
        if (StringUtils.equals("yrpg_costshareentry", e.getEntryProp().getName())) {
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            // One add can insert several rows, and each row gets its own lookup and query.
            for (RowDataEntity entryinfo : rowDataEntities) {
                DynamicObject entry = entryinfo.getDataEntity();
                DynamicObject entrycostdept = entry.getDynamicObject("yrpg_entrycostdept");
                DynamicObject stdEntrycostcenter = entry.getDynamicObject("yrpg_entrycostcenter");
                if (stdEntrycostcenter == null && entrycostdept != null) {
                    QFilter filter = new QFilter("entryentity.sourcedata.number", QCP.equals, entrycostdept.getString("number"));
                    filter = filter.and(new QFilter("expdate", QCP.large_than, new Date()));
                    DataSet bosCostcentersourcemap = QueryServiceHelper.queryDataSet("",
                            "bos_costcentersourcemap",
                            "costcenter.id,expdate",
                            new QFilter[]{filter},
                            "");
                    if (bosCostcentersourcemap.hasNext()) {
                        Row next = bosCostcentersourcemap.next();
                        Long costcenterId = next.getLong("costcenter.id");
                        DynamicObject costcenterInfo = BusinessDataServiceHelper.loadSingle(costcenterId, "bos_costcenter");
                        entry.set("yrpg_entrycostcenter", costcenterInfo);
                        // The value was written to the row object rather than through the model,
                        // so the view is refreshed to show it; this runs once for each row that is
                        // filled.
                        this.getView().updateView();
                    }
                    bosCostcentersourcemap.close();
                }
            }
        }
    }
}
