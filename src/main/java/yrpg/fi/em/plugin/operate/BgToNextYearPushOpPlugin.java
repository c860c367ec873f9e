/*
 * Marks each bill as having a budget adjustment in the transaction step, then writes one
 * carry-over log per bill once the transaction is done. Each log copies the bill's model, version
 * and year and gets a fixed type and status. Its bill number comes from the code rule set up for
 * the log entity.
 */
package yrpg.fi.em.plugin.operate;

import java.util.HashMap;
import java.util.UUID;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.service.business.datamodel.DynamicFormModelProxy;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

public class BgToNextYearPushOpPlugin extends AbstractOperationServicePlugIn implements Plugin {


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // All four fields must be loaded. Three are copied onto the log, and yrpg_ishasbgadjust is
        // written in the transaction step.
        e.getFieldKeys().add("yrpg_model");
        e.getFieldKeys().add("yrpg_version");
        e.getFieldKeys().add("yrpg_year");
        e.getFieldKeys().add("yrpg_ishasbgadjust");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities)
        {
            // Every bill in the operation gets the flag, whatever its current value.
            dataEntity.set("yrpg_ishasbgadjust",true);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObjectCollection logs = new DynamicObjectCollection();
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject modelInfo = dataEntity.getDynamicObject("yrpg_model");
            DynamicObject yrpg_year = dataEntity.getDynamicObject("yrpg_year");
            DynamicObject versioninfo = dataEntity.getDynamicObject("yrpg_version");
            //生成结转记录
            DynamicFormModelProxy modelProxy = new DynamicFormModelProxy("yrpg_carryoverlog", UUID.randomUUID().toString(), new HashMap<>());
            DynamicObject carryoverlog = (DynamicObject) modelProxy.createNewData();
            carryoverlog.set("yrpg_year",yrpg_year);
            carryoverlog.set("yrpg_model", modelInfo);
            carryoverlog.set("yrpg_version", versioninfo);
            carryoverlog.set("yrpg_type", "4");
            carryoverlog.set("billstatus", "A");
            // The code rule is fetched only after the fields are set, because both the lookup and
            // the numbering receive the filled-in log.
            CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(carryoverlog.getDataEntityType().getName(), carryoverlog, null);
            String billno = CodeRuleServiceHelper.getNumber(codeRule, carryoverlog);
            carryoverlog.set("billno",billno);
            // Each log is saved as soon as it has a number. The collected logs are saved again
            // together after the loop.
            SaveServiceHelper.save(new DynamicObject[]{carryoverlog});
            logs.add(carryoverlog);
        }
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));

    }
}
