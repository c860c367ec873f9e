/*
 * Write-back plugin that asks the epm budget service for budget control on each saved
 * er_applyprojectbill source bill, but only when the conversion target's detailtype is
 * biztype_changebill. afterCommitAmount stores the target's form id, bill id and detailtype in
 * instance fields. afterSaveSourceBill reads those fields, so it does nothing unless
 * afterCommitAmount has run first on the same instance. For each source bill it reads the last
 * budget operation from the control tables and picks the other writeback operation. It then
 * reloads the bill with every field that getAllFields names and passes it to requestBudget.
 */
package yrpg.fi.em.plugin.convert;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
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

public class ApplyProjectBillControlWriteBackPlugin extends AbstractWriteBackPlugIn {

    private static Log logger = LogFactory.getLog(ApplyProjectBillControlWriteBackPlugin.class);

    /**
     * Each of these fields is set only while it is null and is never reset here, so the first
     * committed row that has target data fixes the values for the rest of this instance's life.
     */
    private Object tarbillid;

    private String tarformid;

    private String detailtype;


    @Override
    public void afterCommitAmount(AfterCommitAmountEventArgs e) {
        super.afterCommitAmount(e);
        // Both checks are needed: the form id comes from the entity's parent, while the bill id
        // and detailtype come from the active row's parent object.
        if (e.getTargetEntity() !=null && e.getTargetActiveRow()!=null){
            if (tarformid ==null){
                //获取目标单的单据标识
                tarformid = e.getTargetEntity().getParent().getName();
            }

            if (tarbillid==null){
                //获取目标单的单据id
                tarbillid = ((DynamicObject)e.getTargetActiveRow().getParent()).getPkValue();
            }

            //查询当前的业务单据详细类型
            if (detailtype ==null){
                detailtype = (String)((DynamicObject)e.getTargetActiveRow().getParent()).get("detailtype");
            }
        }
    }


    @Override
    public void afterSaveSourceBill(AfterSaveSourceBillEventArgs e) {

        super.afterSaveSourceBill(e);
        if (e.getSrcDataEntities()==null || e.getSrcDataEntities().length==0){
            return;
        }
        if (e.getSrcSubMainType()==null){
            return;
        }
        // Only saves of er_applyprojectbill reach the budget request; any other source type
        // returns at once.
        if (!"er_applyprojectbill".equals(e.getSrcSubMainType().getName())){
            return;
        }

        // If afterCommitAmount never saw a target row, these fields are still null and no request
        // is made.
        if (tarformid==null || tarbillid==null){
            return;
        }
        getCurrLinkSetItem();

        //不是调整单的不处理
        if (!"biztype_changebill".equals(detailtype)){
            return;
        }

        Set<String> budgetFields = null;
        try {
            budgetFields = (Set<String>) DispatchServiceHelper.invokeBizService("epm", "eb", "BgControlService",
                    "getQueryField", new Object[]{e.getSrcSubMainType().getName()});
        }catch (Throwable ae){

        }

        List<String> fields = null;

        //获取源单主实体类型
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(e.getSrcSubMainType().getName());

        //拼接所有字段用于加载单据
        String fieldstr = getAllFields(mainEntityType);

        for (DynamicObject source : e.getSrcDataEntities()){
            //查询控制指标表,
            SqlBuilder sb = new SqlBuilder();
            sb.append("select ftable from t_eb_bgcontrolindex where ");
            sb.append("fbizid = ?", source.getString("id"));
            String oper = null;
            String table = null;
            // The first index row gives the name of the table that holds this bill's control
            // records. If there is no row, table stays null, the second query is skipped and oper
            // stays null.
            try (DataSet ds = DB.queryDataSet("querycontrolindex", DBRoute.of("epm"), sb)) {
                if (ds != null && ds.hasNext()) {
                    Row r = ds.next();
                    table = r.getString("ftable");
                }
            }

            if (table !=null){
                sb = new SqlBuilder();
                sb.append("select foperation from "+table+" where ");
                sb.append("fbizid = ?", source.getString("id"));
                try (DataSet ds = DB.queryDataSet("querycontrolrecord", DBRoute.of("epm"), sb)) {
                    if (ds != null && ds.hasNext()) {
                        Row r = ds.next();
                        oper = r.getString("foperation");
                    }
                }
            }
            // The operation alternates: a last record of writeback1 gives writeback2, while
            // writeback2, any other value or no record at all gives writeback1.
            if ("writeback1".equals(oper)){
                oper="writeback2";
            }else{
                oper="writeback1";
            }

            //加载单据对象
            source = BusinessDataServiceHelper.loadSingle(source.get("id"),
                    e.getSrcSubMainType().getName(),
                    fieldstr
            );
            //按操作类型请求预算控制
            DispatchServiceHelper.invokeBizService("epm", "eb", "BgControlService",
                    "requestBudget", new Object[]{ source ,oper});
        }

    }


    /********************************
     * 加载动态对象所有字段
     * @param mainEntityType
     * @return
     */
    private String getAllFields(MainEntityType mainEntityType) {

        // Builds the comma-separated select list for loadSingle from every main-entity field,
        // adding extra names for basedata, large-text and entry-sequence fields.
        List<String> fields = new ArrayList<String>();

        //主表所有字段
        Map<String, IDataEntityProperty> fieldTypeMap = mainEntityType.getAllFields();

        for (Iterator<Map.Entry<String, IDataEntityProperty>> entries = fieldTypeMap.entrySet().iterator(); entries.hasNext();) {
            Map.Entry<String, IDataEntityProperty> entry = entries.next();
            IDataEntityProperty entityProperty = entry.getValue();

            // A basedata field is named by its id, so a basedata field org becomes org.id.
            if (entityProperty instanceof BasedataProp)
            {
                fields.add(entityProperty.getName() + ".id");
            } else {
                fields.add(entityProperty.getName());
            }

            // A large-text field adds name_tag as well, so remark also brings remark_tag.
            if (entityProperty instanceof LargeTextProp)
                fields.add(entityProperty.getName() + "_tag");
        }

        Map<String, EntityType> entityTypes = mainEntityType.getAllEntities();
        Iterator entityIterator = entityTypes.values().iterator();
        while (entityIterator.hasNext())
        {
            EntityType entityType = (EntityType)entityIterator.next();
            // Each entry entity adds its sequence property; an entry expenseentry with sequence
            // property seq gives expenseentry.seq.
            if ((entityType instanceof EntryType)) {
                fields.add(entityType.getName() + "." + ((EntryType) entityType).getSeqProperty().getName());
            }
        }

        // Names are joined in iteration order with no de-duplication, giving for example
        // org.id,billno,expenseentry.seq.
        return String.join(",", fields);
    }

}
