/*
 * Asks the budget control service to re-request budget for contract change bills after amounts are
 * written back to them. afterCommitAmount runs first and stores three things in instance fields:
 * the target bill's key, a fixed form id, and the target header's detailtype. afterSaveSourceBill
 * acts only when those values were stored, the source is er_contractbill and detailtype is
 * biztype_changebill. For each source contract it reads the last budget operation from the epm
 * database and flips it between writeback1 and writeback2. It then reloads the contract with the
 * field list from getAllFields and sends both to requestBudget.
 */
package yrpg.fi.em.plugin.convert;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterCommitAmountEventArgs;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

//合同付款控制
public class ContractBillControlWriteBackPlugIn extends AbstractWriteBackPlugIn {

    private static Log logger = LogFactory.getLog(ContractBillControlWriteBackPlugIn.class);

    /**
     * Filled by afterCommitAmount and read by afterSaveSourceBill. Each field is set only while
     * still null, so the first committed row decides its value for the life of this plugin
     * instance.
     */
    private Object tarbillid;
    private String tarformid;
    private String detailtype;


    /**
     * 反写数量后事件
     *
     * @param e
     */
    public void afterCommitAmount(AfterCommitAmountEventArgs e) {
        super.afterCommitAmount(e);
        if (e.getTargetEntity() == null || e.getTargetActiveRow() == null) {
            return;
        }

        // A non-null parent means the target entity is nested under another entity; the form id is
        // then fixed to the contract form rather than read from the event.
        if (tarformid == null && e.getTargetEntity().getParent() != null) {
            tarformid = "er_contractbill";

        }
        // The active row's parent is the bill it belongs to, so its primary key and detailtype
        // describe the target bill.
        if (tarbillid == null && e.getTargetActiveRow().getParent() != null) {
            tarbillid = ((DynamicObject) e.getTargetActiveRow().getParent()).getPkValue();

        }
        if (detailtype == null && e.getTargetActiveRow().getParent() != null) {
            detailtype = (String) ((DynamicObject) e.getTargetActiveRow().getParent()).get("detailtype");

        }
    }

    /**
     * 反写源单后事件
     *
     * @param e
     */
    public void afterSaveSourceBill(AfterSaveSourceBillEventArgs e) {

        super.afterSaveSourceBill(e);
        // Nothing to do without saved source rows or a known source sub-type.
        if (e.getSrcDataEntities() == null || e.getSrcDataEntities().length == 0 || e.getSrcSubMainType() == null) {
            return;
        }

        // 只对合同进行反写
        if (!"er_contractbill".equals(e.getSrcSubMainType().getName())) {
            return;
        }
        // Both values are set only if afterCommitAmount saw a target row with a parent, so a save
        // without such a commit event is ignored.
        if (tarformid == null || tarbillid == null) {
            return;
        }
        getCurrLinkSetItem();
        // Only detailtype biztype_changebill goes on to a budget request; any other value, or
        // null, stops here.
        if (!"biztype_changebill".equals(detailtype)) {
            return;
        }
        logger.info("合同反写SrcSubMainType：" + e.getSrcSubMainType().getName());

        Set<String> budgetFields = null;
        // Any failure of the remote lookup is swallowed, leaving budgetFields null so the list
        // falls back to all fields of the source sub-type.
        try {
            budgetFields = (Set) DispatchServiceHelper.invokeBizService(
                    "epm", "eb", "BgControlService", "getQueryField",
                    new Object[]{e.getSrcSubMainType().getName()});
        } catch (Throwable ignored) {
        }
        List fields = null;
        if (budgetFields != null) {
            fields = new ArrayList(budgetFields);
            logger.info("合同反写budgetFields");
        } else {
            fields = new ArrayList(e.getSrcSubMainType().getAllFields().keySet());
        }
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(e.getSrcSubMainType().getName());

        // Built once and reused for every source row in the loop below.
        String fieldstr = getAllFields(mainEntityType);

        for (DynamicObject source : e.getSrcDataEntities()) {
            SqlBuilder sb = new SqlBuilder();
            // The control index maps a business id to the table holding its control records; only
            // the first matching row is read.
            sb.append("select ftable from t_eb_bgcontrolindex where ", new Object[0]);
            sb.append("fbizid = ?", new Object[]{source.getString("id")});

            String oper = null;
            String table = null;
            try (DataSet ds = DB.queryDataSet("querycontrolindex", DBRoute.of("epm"), sb)) {
                if (ds != null && ds.hasNext()) {
                    table = ds.next().getString("ftable");
                }
            }

            // With no index row, oper stays null and the toggle below picks writeback1.
            if (table != null) {
                sb = new SqlBuilder();
                sb.append("select foperation from "+table+" where ", new Object[0]);
                sb.append("fbizid = ?", new Object[]{source.getString("id")});
                try (DataSet ds = DB.queryDataSet("querycontrolrecord", DBRoute.of("epm"), sb)) {
                    if (ds != null && ds.hasNext()) {
                        oper = ds.next().getString("foperation");
                    }
                }
            }

            // A last record of writeback1 becomes writeback2, and anything else, including no
            // record at all, becomes writeback1.
            if ("writeback1".equals(oper)) {
                oper = "writeback2";
            }else{
                oper = "writeback1";
            }
            logger.info("合同反写:" + fieldstr);

            // The event's source object is replaced by a fresh load limited to fieldstr, so the
            // budget service receives exactly those properties and entry sequence fields.
            source = BusinessDataServiceHelper.loadSingle(source.get("id"), e.getSrcSubMainType().getName(),
                    fieldstr);
            DispatchServiceHelper.invokeBizService("epm", "eb", "BgControlService", "requestBudget", new Object[]{source,oper});
        }
    }

    /**
     * Builds the comma-separated select list for loadSingle. A basedata field f contributes f.id,
     * a large-text field g contributes g and g_tag, and any other field contributes its name. Each
     * entry entity e with sequence property s adds e.s, so these two fields and that entry could
     * yield f.id,g,g_tag,e.s.
     */
    private String getAllFields(MainEntityType mainEntityType) {
        List fields = new ArrayList();
        Map fieldTypeMap = mainEntityType.getAllFields();
        Iterator i = fieldTypeMap.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry field = (Map.Entry) i.next();
            IDataEntityProperty entityProperty = (IDataEntityProperty) field.getValue();
            if (entityProperty instanceof BasedataProp) {
                fields.add(entityProperty.getName() + ".id");
            } else {
                fields.add(entityProperty.getName());
            }
            if (entityProperty instanceof LargeTextProp) {
                fields.add(entityProperty.getName() + "_tag");
            }

        }


        Map<String, EntityType> entityTypes = mainEntityType.getAllEntities();
        Iterator entityTypeIterator = entityTypes.values().iterator();

        while (entityTypeIterator.hasNext()) {
            EntityType entityType = (EntityType) entityTypeIterator.next();
            if (entityType instanceof EntryType) {
                fields.add(entityType.getName() + "." + ((EntryType) entityType).getSeqProperty().getName());
            }
        }
        return String.join(",", fields);
    }

}
