/*
 * Fills the cost center of each expense entry row from that row's cost department, but only where
 * the row's cost center is empty. This happens in three cases: when a row's entrycostdept changes,
 * for every row present when a bill is created, and for rows added to expenseentryentity. Each
 * case runs the same lookup. It finds a source map row whose entry source number equals the
 * department number and whose expiry date is later than now, and loads the first matching cost
 * center into std_entrycostcenter.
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class DefaultEntryCostCenterBillPlugin extends AbstractBillPlugIn {
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String name = e.getProperty().getName();
        if("entrycostdept".equals(name)){
            // The changed row is located through the current row index of expenseentryentity, and
            // both fields are read from that row.
            int index = this.getModel().getEntryCurrentRowIndex("expenseentryentity");
            Object entrycostdept = this.getModel().getValue("entrycostdept", index);
            Object std_entrycostcenter = this.getModel().getValue("std_entrycostcenter", index);
            if (std_entrycostcenter == null){
                if(entrycostdept != null){
                    DynamicObject deptinfo = (DynamicObject) entrycostdept;
                    // Look up the cost center mapped to the department that has not expired yet
                    QFilter filter = new QFilter("entryentity.sourcedata.number", "=", deptinfo.getString("number"));
                    filter = filter.and(new QFilter("expdate", ">", new Date()));
                    // No sort order is given, so with several unexpired mappings the first row
                    // returned wins and the loop breaks.
                    DataSet bosCostcentersourcemap = QueryServiceHelper.queryDataSet("","bos_costcentersourcemap","costcenter.id,expdate",new QFilter[]{filter},"");
                    while (bosCostcentersourcemap.hasNext()){
                        Row next = bosCostcentersourcemap.next();
                        Long costcenterId = next.getLong("costcenter.id");

                        DynamicObject costcenterInfo = BusinessDataServiceHelper.loadSingle(costcenterId, "bos_costcenter");
                        // The value is written through the model at the same row index, so it
                        // lands on the row that was edited.
                        this.getModel().setValue("std_entrycostcenter", costcenterInfo, index);
                        break;
                    }
                    // The DataSet is closed whether or not a mapping was found.
                    bosCostcentersourcemap.close();
                }

            }
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        Object expenseEntryValue = this.getModel().getValue("expenseentryentity");
        // The entry field value is cast to a collection so that each existing row can be filled in
        // place.
        DynamicObjectCollection expenseentryentity = (DynamicObjectCollection)expenseEntryValue;

        // Every row with a department and no cost center runs its own query, so the number of
        // queries grows with the number of such rows.
        for (DynamicObject entry : expenseentryentity) {
            DynamicObject entrycostdept = entry.getDynamicObject("entrycostdept");
            DynamicObject stdEntrycostcenter = entry.getDynamicObject("std_entrycostcenter");
            if (stdEntrycostcenter == null){
                if(entrycostdept != null){
                    QFilter filter = new QFilter("entryentity.sourcedata.number", "=", entrycostdept.getString("number"));
                    filter = filter.and(new QFilter("expdate", ">", new Date()));
                    DataSet bosCostcentersourcemap = QueryServiceHelper.queryDataSet("","bos_costcentersourcemap","costcenter.id,expdate",new QFilter[]{filter},"");
                    while (bosCostcentersourcemap.hasNext()){
                        Row next = bosCostcentersourcemap.next();
                        Long costcenterId = next.getLong("costcenter.id");

                        DynamicObject costcenterInfo = BusinessDataServiceHelper.loadSingle(costcenterId, "bos_costcenter");
                        // Rows are set directly on the entry objects, and this method does not
                        // call updateView.
                        entry.set("std_entrycostcenter", costcenterInfo);
                        break;
                    }
                    bosCostcentersourcemap.close();
                }

            }
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);

        // Rows added to any other entry entity are ignored.
        if(StringUtils.equals("expenseentryentity", e.getEntryProp().getName())) {
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();

            for (RowDataEntity entryinfo : rowDataEntities) {
                DynamicObject entry = entryinfo.getDataEntity();

                DynamicObject entrycostdept = entry.getDynamicObject("entrycostdept");
                DynamicObject stdEntrycostcenter = entry.getDynamicObject("std_entrycostcenter");
                if (stdEntrycostcenter == null){
                    if(entrycostdept != null){
                        QFilter filter = new QFilter("entryentity.sourcedata.number", "=", entrycostdept.getString("number"));
                        filter = filter.and(new QFilter("expdate", ">", new Date()));
                        DataSet bosCostcentersourcemap = QueryServiceHelper.queryDataSet("","bos_costcentersourcemap","costcenter.id,expdate",new QFilter[]{filter},"");
                        while (bosCostcentersourcemap.hasNext()){
                            Row next = bosCostcentersourcemap.next();
                            Long costcenterId = next.getLong("costcenter.id");

                            DynamicObject costcenterInfo = BusinessDataServiceHelper.loadSingle(costcenterId, "bos_costcenter");
                            entry.set("std_entrycostcenter", costcenterInfo);
                            // The view is refreshed once for each added row that found a mapping,
                            // inside the loop.
                            this.getView().updateView();
                            break;
                        }
                        bosCostcentersourcemap.close();
                    }

                }

            }
        }
    }


}
