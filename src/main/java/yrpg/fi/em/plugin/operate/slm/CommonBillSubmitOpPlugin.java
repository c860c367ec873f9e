/*
 * Blocks submitting a bill whose accounting period lies before the current month-end closing
 * period of its organization. Enabled closing configurations that list the bill's entity type name
 * the fields of the bill that hold its period and organization. Each configuration supplies one
 * organization and its current period, and every bill is checked against the one for its
 * organization.
 */
package yrpg.fi.em.plugin.operate.slm;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

@SuppressWarnings("all")
public class CommonBillSubmitOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    /**
     * All fields of the entity are loaded because the period and organization field keys come from
     * configuration at run time and are not known here.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        String billEntityTypename = billEntityType.getName();
        super.onPreparePropertys(e);
        e.getFieldKeys().addAll(CommonUtils.getAllFieldSet(billEntityTypename));
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        DynamicObject[] bills = e.getDataEntities();
        // The entity type is taken from the first bill, so the array must not be empty, and every
        // bill in the call is checked with that type's configuration.
        String dataEntityType = bills[0].getDataEntityType().getName();
        String periodtag = "";
        String orgtag = "";
        QFilter qFilter = new QFilter("yrpg_relatedentryentity.yrpg_checkbill.number", QCP.equals, dataEntityType);
        qFilter.and("enable", QCP.equals, "1");
        DynamicObject[] closingendmonths = BusinessDataServiceHelper.load(
                "yrpg_ebgt_closingendmonth", "yrpg_useorg,yrpg_nowperiod,yrpg_relatedentryentity.yrpg_checkbill,yrpg_relatedentryentity.yrpg_orgtag,yrpg_relatedentryentity.yrpg_periodtag", new QFilter[]{qFilter});
        if (closingendmonths.length > 0){
            DynamicObjectCollection relatedentryentity = closingendmonths[0].getDynamicObjectCollection("yrpg_relatedentryentity");
            if (relatedentryentity.size() > 0){
                // Field keys come from the first configuration only; if several of its entries
                // name this entity type, the last one wins.
                for (DynamicObject relatedentry : relatedentryentity) {
                    if (relatedentry.getDynamicObject("yrpg_checkbill").getString("number").equals(dataEntityType)) {
                        periodtag = relatedentry.getString("yrpg_periodtag");
                        orgtag = relatedentry.getString("yrpg_orgtag");
                    }
                }
                // Keyed by organization id; Collectors.toMap throws if two enabled configurations
                // share an organization.
                Map<Object, DynamicObject> resultMap = Arrays.stream(closingendmonths).collect(Collectors.toMap(x -> x.getDynamicObject("yrpg_useorg").get("id"), y -> y.getDynamicObject("yrpg_nowperiod")));
                for (DynamicObject bill : bills) {
                    DynamicObject billperiod = bill.getDynamicObject(periodtag);
                    String billperiodnumber = billperiod.getString("number");
                    // Bills whose organization has no configuration are not checked.
                    if (resultMap.containsKey(bill.getDynamicObject(orgtag).get("id"))){
                        DynamicObject nowperiod = resultMap.get(bill.getDynamicObject(orgtag).get("id"));
                        String nowperiodnumber = nowperiod.getString("number");
                        //若单据期间小于当前期间
                        if (billperiodnumber.compareTo(nowperiodnumber) < 0){
                            throw new KDBizException("单据期间小于月末关账当前期间，不允许提交！");
                        }
                    }
                }
            }
        }
    }
}
