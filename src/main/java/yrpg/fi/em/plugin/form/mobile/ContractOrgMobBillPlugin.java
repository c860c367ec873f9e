/*
 * Keeps party A of a contract form in step with the ordering company, costcompany. On new data,
 * and again whenever costcompany changes, the company is written into partanew and into each
 * contractpartyentry row whose signcontract is "0", and then the view is refreshed. Only
 * afterCreateNewData also sets partatypenew to bos_org, so the party type is fixed once, at
 * creation.
 */
package yrpg.fi.em.plugin.form.mobile;

import java.util.EventObject;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.sdk.plugin.Plugin;

public class ContractOrgMobBillPlugin extends AbstractMobBillPlugIn implements Plugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        DynamicObject org = (DynamicObject) this.getModel().getValue("costcompany");  //下单公司默认契约签署单位
        //修改一级字段 - 甲方
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        dataEntity.set("partanew", org);
        dataEntity.set("partatypenew", "bos_org");
        //签约标识为0的签约方默认为下单公司
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("contractpartyentry");
        for (DynamicObject row : entryEntity) {
            String signcontract = row.getString("signcontract");
            // Rows with any other signcontract value keep their own party.
            if ("0".equals(signcontract)) {
                row.set("contractparty", org);
            }
        }
        this.getView().updateView();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldName = e.getProperty().getName();
        // Only a change to costcompany triggers this. A null company is copied as is, clearing
        // partanew and the matching party rows.
        if ("costcompany".equals(fieldName)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("costcompany");  //下单公司默认契约签署单位
            //修改一级字段 - 甲方
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            dataEntity.set("partanew", org);
            //签约标识为0的签约方默认为下单公司
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("contractpartyentry");
            for (DynamicObject row : entryEntity) {
                String signcontract = row.getString("signcontract");
                if ("0".equals(signcontract)) {
                    row.set("contractparty", org);
                }
            }
            this.getView().updateView();
        }
    }
}
