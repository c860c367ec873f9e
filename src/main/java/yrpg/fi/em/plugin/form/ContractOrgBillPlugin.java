/*
 * Fills the contract's first party from the expense-bearing company. On new bills and whenever
 * costcompany changes, the company is copied to partanew and to contractparty on each contract
 * party row whose signcontract is 0.
 */
package yrpg.fi.em.plugin.form;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.sdk.plugin.Plugin;

/***
 * 合同归属
 */
public class ContractOrgBillPlugin  extends AbstractBillPlugIn implements Plugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        DynamicObject org = (DynamicObject)this.getModel().getValue("costcompany");
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        dataEntity.set("partanew",org);
        // The party type is set only on new bills; a later company change updates the party but
        // not its type.
        dataEntity.set("partatypenew","bos_org");
        //签约方标识为0的分录行，合同相对方带出费用承担公司
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("contractpartyentry");
        // Rows with any other signcontract value keep their contract party.
        for (DynamicObject row : entryEntity) {
            if("0".equals(row.getString("signcontract"))) {
                row.set("contractparty", org);
            }
        }
        // Rows were changed on the data entity directly, so the whole view is refreshed to show
        // them.
        this.getView().updateView();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldName = e.getProperty().getName();
        if("costcompany".equals(fieldName)) {
            DynamicObject org = (DynamicObject)this.getModel().getValue("costcompany");
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            dataEntity.set("partanew",org);
        	//签约方标识为0的分录行，合同相对方带出费用承担公司
        	DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("contractpartyentry");
        	for (DynamicObject row : entryEntity) {
        		if("0".equals(row.getString("signcontract"))) {
					 row.set("contractparty", org);
        		}
        	}
        	this.getView().updateView();
        }

    }
}
