/*
 * Fills the header cost center from the cost department when the cost center is empty, both for a
 * newly created bill and whenever costdept changes. Both paths query the cost center source map
 * for a row whose entry source number equals the department's number and whose expiry date is
 * later than now. They then load that row's cost center and refresh the view. A cost center that
 * is already filled is never overwritten.
 */
package yrpg.fi.em.plugin.form;

import java.util.Date;
import java.util.EventObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class DefaultCostCenterBillPlugin extends AbstractBillPlugIn {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        Object costcenter = this.getModel().getValue("std_costcenter");
        // Only an empty cost center is filled, so defaults or values brought in when the bill was
        // created are kept.
        if (costcenter == null){
            Object costdept = this.getModel().getValue("costdept");

            if (costdept != null){
                DynamicObject deptinfo = (DynamicObject)costdept;
                // Look up the cost center mapped to the department that has not expired yet
                QFilter filter = new QFilter("entryentity.sourcedata.number", "=", deptinfo.getString("number"));
                filter = filter.and(new QFilter("expdate", ">", new Date()));
                // No sort order is given, so when several mappings match, the first row returned
                // is used and the loop breaks after it.
                DataSet bosCostcentersourcemap = QueryServiceHelper.queryDataSet("","bos_costcentersourcemap","costcenter.id,expdate",new QFilter[]{filter},"");
                while (bosCostcentersourcemap.hasNext()){
                    Row next = bosCostcentersourcemap.next();
                    Long costcenterId = next.getLong("costcenter.id");

                    DynamicObject costcenterInfo = BusinessDataServiceHelper.loadSingle(costcenterId, "bos_costcenter");
                    this.getModel().setValue("std_costcenter", costcenterInfo);
                    break;
                }
                // The DataSet is closed after the loop, whether or not a row matched.
                bosCostcentersourcemap.close();

                // The view is refreshed even when no mapping matched.
                this.getView().updateView();
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String name = e.getProperty().getName();
        // Only a change of costdept triggers the lookup. Changes to other fields are ignored here.
        if("costdept".equals(name)){
            DynamicObject costcenter = (DynamicObject) this.getModel().getValue("std_costcenter");
            if (costcenter == null){
                DynamicObject deptinfo = (DynamicObject) this.getModel().getValue("costdept");
                if(deptinfo != null){
                    // The value is set on the data entity itself rather than through the model,
                    // and updateView below refreshes the form to show it.
                    DynamicObject dataEntity = this.getModel().getDataEntity(true);
                    QFilter filter = new QFilter("entryentity.sourcedata.number", "=", deptinfo.getString("number"));
                    filter = filter.and(new QFilter("expdate", ">", new Date()));
                    DataSet bosCostcentersourcemap = QueryServiceHelper.queryDataSet("","bos_costcentersourcemap","costcenter.id,expdate",new QFilter[]{filter},"");
                    while (bosCostcentersourcemap.hasNext()){
                        Row next = bosCostcentersourcemap.next();
                        Long costcenterId = next.getLong("costcenter.id");

                        DynamicObject costcenterInfo = BusinessDataServiceHelper.loadSingle(costcenterId, "bos_costcenter");
                        dataEntity.set("std_costcenter", costcenterInfo);
                        break;
                    }
                    bosCostcentersourcemap.close();
                    this.getView().updateView();
                }
            }
        }
    }

}
