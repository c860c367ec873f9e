/*
 * Fills each account-entry row's yrpg_customnum with the number of the customer (bd_customer)
 * whose yrpg_number equals the number held in the row payer's nested "payer" reference.
 * afterCreateNewData does this for every row of a new bill, and propertyChanged redoes it for the
 * single row whose payer changed.
 */
package yrpg.fi.em.plugin.form;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

public class LoanPayerBillPlugin extends AbstractBillPlugIn implements Plugin {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if("payer".equals(name)){
            // Only the first change is used, and its row index locates the account-entry row to
            // update.
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection accountentry = dataEntity.getDynamicObjectCollection("accountentry");
            DynamicObject row = accountentry.get(rowIndex);
            DynamicObject payer = row.getDynamicObject("payer");
            // Both levels must be present: the row's payer and that payer's own "payer" reference,
            // whose number is the lookup key.
            if(payer!=null && payer.getDynamicObject("payer")!=null){
                String number = payer.getDynamicObject("payer").getString("number");
                DynamicObject customer = BusinessDataServiceHelper.loadSingle("bd_customer",
                        new QFilter[]{new QFilter("yrpg_number", "=", number)});
                if(customer!=null){
                    String cusNum = customer.getString("number");
                    // row.set writes to the data package rather than through the model, so the
                    // grid is refreshed explicitly afterwards.
                    row.set("yrpg_customnum",cusNum);
                    this.getView().updateView("accountentry");
                }else{
                    // With no matching customer the number is blanked here, whereas
                    // afterCreateNewData leaves the row unchanged.
                    row.set("yrpg_customnum","");
                    this.getView().updateView("accountentry");
                }
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("accountentry");
        for(int i =0;i< entryEntity.size();i++){
            // Runs one customer query per row that has a payer.
            DynamicObject payer = (DynamicObject) this.getModel().getValue("payer",i);
            if(payer!=null && payer.getDynamicObject("payer")!=null) {
                String number = payer.getDynamicObject("payer").getString("number");//hr员工
                DynamicObject customer = BusinessDataServiceHelper.loadSingle("bd_customer",
                        new QFilter[]{new QFilter("yrpg_number", "=", number)});//根据hr员工的number寻找客户
                if (customer != null) {
                    String cusNum = customer.getString("number");
                    this.getModel().setValue("yrpg_customnum",cusNum,i);
                }
            }
        }
    }
}
