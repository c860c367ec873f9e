/*
 * Adds a validator that blocks a settlement record tied to a multi-cost-center travel request when
 * it has no reimbursement order id. The request is found in er_tripreqbill by matching its billno
 * to the record's OA number, and only records with a non-empty OA number are checked.
 */
package yrpg.fi.em.plugin.operate;

import com.alibaba.druid.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

public class HotelCheckingPayAppCheckCostShareOpPlugin  extends AbstractOperationServicePlugIn implements Plugin {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The inner validator runs once per operation over all selected records.
        e.addValidator(new checkShareCost());
    }

    class checkShareCost extends AbstractValidator {
        @Override
        public void validate() {
            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            List<String> errBill = new ArrayList<>();
            String reqBillNum = "";
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject bill = dataEntity.getDataEntity();
                String ordernum = bill.getString("ordernum");//结算单据
                String orderid = bill.getDynamicObject("allorderbase").getString("orderid");//际联的报销单
                String oabillnum = bill.getString("oabillnum");//OA单
                // Records without an OA number are never checked.
                if (!StringUtils.isEmpty(oabillnum)) {
                    DynamicObject reqBill = BusinessDataServiceHelper.loadSingle("er_tripreqbill", "yrpg_ismultcostcenter", new QFilter[]{
                            new QFilter("billno", "=", oabillnum)
                    });
                    // All three must hold for an error: a request is found, it is marked
                    // multi-cost-center, and the order id is empty. For example, a found
                    // multi-cost-center request with an order id passes.
                    if (reqBill != null && reqBill.getBoolean("yrpg_ismultcostcenter") && StringUtils.isEmpty(orderid)) {
                        // Errors are added per record, so other records in the same batch are
                        // still validated.
                        this.addErrorMessage(dataEntity, String.format("结算单(%s)未查询到对应报销单，请确认报销是否完成!", ordernum));
                    }
                }


            }
        }
    }
}
