/*
 * Fills the cost center of an expense row from its expense department when the row has a
 * department but no cost center. The same lookup runs in three places: in propertyChanged when
 * entrycostdept changes, in afterCreateNewData for each row a new bill starts with, and in
 * afterAddRow for each added expense row. Each lookup queries bos_costcentersourcemap for mappings
 * whose source data number equals the department number and whose expdate is later than now. It
 * uses only the first returned row and loads that cost center from bos_costcenter. A row that
 * already has a cost center is left unchanged.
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

public class ContDefaultEntryCostCenterBillPlugin extends AbstractBillPlugIn {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String name = e.getProperty().getName();

        if("entrycostdept".equals(name)){
            // The index of the current expense row decides which row is read and filled.
            int index = this.getModel().getEntryCurrentRowIndex("expenseentryentity");
            Object entrycostdept = this.getModel().getValue("entrycostdept",index);
            Object std_entrycostcenter = this.getModel().getValue("entrycostcenter",index);

            // An existing cost center is kept even when the department changes, and clearing the
            // department leaves the row as it is.
            if(std_entrycostcenter == null && entrycostdept != null){
                DynamicObject deptinfo = (DynamicObject) entrycostdept;
                QFilter filter = new QFilter("entryentity.sourcedata.number", "=" , deptinfo.getString("number"));
                filter = filter.and(new QFilter("expdate", ">", new Date()));  //只获取过期时间大于当前时间的数据
                // No sort order is given, so when several unexpired mappings match, which one
                // comes first depends on the query.
                DataSet bosCostcentersourcemap = QueryServiceHelper.queryDataSet("", "bos_costcentersourcemap", "costcenter.id,expdate", new QFilter[] { filter }, "");

                // Only the first mapping row is used; with none, the cost center stays empty.
                if (bosCostcentersourcemap.hasNext()) {
                    Row next = bosCostcentersourcemap.next();
                    Long costcenterId = next.getLong("costcenter.id");
                    DynamicObject costcenterInfo = BusinessDataServiceHelper.loadSingle(costcenterId, "bos_costcenter");
                    this.getModel().setValue("entrycostcenter",costcenterInfo,index);
                }
                // The data set is closed whether or not a row was read.
                bosCostcentersourcemap.close();
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // At this point the rows come from the new bill's initial data, so each is filled directly
        // on its row object.
        Object expenseentryentity1= this.getModel().getValue("expenseentryentity");  //费用行

        DynamicObjectCollection expenseentryentity = (DynamicObjectCollection)expenseentryentity1;
        for (DynamicObject entry : expenseentryentity) {
            DynamicObject entrycostdept = entry.getDynamicObject("entrycostdept");  //获取费用归属部门
            DynamicObject stdEntrycostcenter = entry.getDynamicObject("entrycostcenter");  //获取费用成本中心

            if(stdEntrycostcenter == null && entrycostdept != null){
                QFilter filter = new QFilter("entryentity.sourcedata.number", "=" , entrycostdept.getString("number"));
                filter = filter.and(new QFilter("expdate", ">", new Date()));  //只获取过期时间大于当前时间的数据
                DataSet bosCostcentersourcemap = QueryServiceHelper.queryDataSet("", "bos_costcentersourcemap", "costcenter.id,expdate", new QFilter[] { filter }, "");

                if (bosCostcentersourcemap.hasNext()) {
                    Row next = bosCostcentersourcemap.next();
                    Long costcenterId = next.getLong("costcenter.id");
                    DynamicObject costcenterInfo = BusinessDataServiceHelper.loadSingle(costcenterId, "bos_costcenter");
                    // Written on the row object itself rather than through the model's setValue as
                    // in propertyChanged.
                    entry.set("entrycostcenter",costcenterInfo);
                }
                bosCostcentersourcemap.close();
            }
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);

        if (StringUtils.equals("expenseentryentity", e.getEntryProp().getName())) {
            // Adding several rows at once delivers them together, so each row is checked on its
            // own.
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            for(RowDataEntity entryinfo :rowDataEntities){
                DynamicObject entry = entryinfo.getDataEntity();
                DynamicObject entrycostdept = entry.getDynamicObject("entrycostdept");  //获取费用归属部门
                DynamicObject stdEntrycostcenter = entry.getDynamicObject("entrycostcenter");  //获取费用成本中心

                if(stdEntrycostcenter == null && entrycostdept != null){
                    QFilter filter = new QFilter("entryentity.sourcedata.number", "=" , entrycostdept.getString("number"));
                    filter = filter.and(new QFilter("expdate", ">", new Date()));  //只获取过期时间大于当前时间的数据
                    DataSet bosCostcentersourcemap = QueryServiceHelper.queryDataSet("", "bos_costcentersourcemap", "costcenter.id,expdate", new QFilter[] { filter }, "");

                    if (bosCostcentersourcemap.hasNext()) {
                        Row next = bosCostcentersourcemap.next();
                        Long costcenterId = next.getLong("costcenter.id");
                        DynamicObject costcenterInfo = BusinessDataServiceHelper.loadSingle(costcenterId, "bos_costcenter");
                        entry.set("entrycostcenter",costcenterInfo);
                        // The whole view is refreshed after each filled row so that the value set
                        // on the row object shows on the page.
                        this.getView().updateView();
                    }
                    bosCostcentersourcemap.close();
                }
            }

        }

    }


}
