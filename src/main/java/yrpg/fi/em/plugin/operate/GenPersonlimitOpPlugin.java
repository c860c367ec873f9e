/*
 * Builds or updates a per-person yearly limit record (yrpg_personlimit) from the level limit
 * (yrpg_levellimit) that matches a source record's year, level and type. beginOperationTransaction
 * runs genPersonlimit once per data entity. A failure is turned into an error row for that entity,
 * and the entity is removed from the operation, while the others continue. genPersonlimit checks
 * the source record and finds the level limit. It then loads the person's record for that year or
 * creates one, marks every existing entry expired, and re-activates or adds one entry per
 * level-limit entry, matched through yrpg_srcentryid. It saves the record once at the end.
 */
package yrpg.fi.em.plugin.operate;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

public class GenPersonlimitOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    /**
     * Shared by every instance; it records each exception caught in beginOperationTransaction.
     */
    private static Log logger = LogFactory.getLog(GenPersonlimitOpPlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The operation only loads the fields listed here, and genPersonlimit reads each of these
        // six from the data entity.
        e.getFieldKeys().add("yrpg_person");
        e.getFieldKeys().add("yrpg_year");
        e.getFieldKeys().add("yrpg_level");
        e.getFieldKeys().add("status");
        e.getFieldKeys().add("enable");
        e.getFieldKeys().add("yrpg_type");

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

        // Each entity is handled on its own, so one bad record does not stop the rest of the
        // batch.
        DynamicObject[] dataEntities = e.getDataEntities();
        List<DynamicObject> successObjs = new ArrayList<DynamicObject>();
        for (DynamicObject info : dataEntities)
            try {
                genPersonlimit(info);
                successObjs.add(info);
            } catch (Exception exp) {
                // The exception is logged and also turned into a visible error row through
                // buildErrMessage, instead of being rethrown.
                logger.error(exp);
                // 提示异常
                this.operationResult.addErrorInfo(buildErrMessage(info, exp));
            }
        // Only the entities that succeeded are handed on to later stages, e.g. three entities
        // where the second throws leave two.
        e.setDataEntities(successObjs.toArray(new DynamicObject[successObjs.size()]));
    }

    private void genPersonlimit(DynamicObject info) {

        int year = info.getInt("yrpg_year");
        String level = info.getString("yrpg_level");


        String yrpgType = info.getString("yrpg_type");


        //获取 人员
        DynamicObject person = info.getDynamicObject("yrpg_person");
        String status = info.getString("status");
        String enable = info.getString("enable");

        //核验 是否符合要求
        if (!"1".equals(enable)) {
            // A record passes only with enable "1" and status "C". Any other value, including
            // null, throws, and the throw becomes that entity's error message.
            throw new KDBizException("" + person.get("name") + "在" + year + "年数据不可用！");
        }
        if (!"C".equals(status)) {
            throw new KDBizException("" + person.get("name") + "在" + year + "年数据未审核！");
        }

        // The same year filter is reused for the person-limit lookup below.
        QFilter yearfilter = new QFilter("yrpg_year", "=", year);
        QFilter levelfilter = new QFilter("yrpg_level", "=", level);
        QFilter typefilter = new QFilter("yrpg_type", "=", yrpgType);
        // Only the entry id, expense, cost-element and amount columns are selected, because only
        // these are copied into the person limit.
        DynamicObject levellimit = BusinessDataServiceHelper.loadSingle("yrpg_levellimit",
                "yrpg_entryentity.id,yrpg_entryentity.yrpg_expense,yrpg_entryentity.yrpg_costelem,yrpg_entryentity.yrpg_amount",
                new QFilter[]{yearfilter, levelfilter, typefilter});
        if (levellimit == null) {
            throw new KDBizException("级别" + level + "在" + year + "年数据没有额度！");
        }


        //获取额度的
        QFilter personfilter = new QFilter("yrpg_user", "=", person.getPkValue());
        // The lookup uses only user and year, not level or type, so a new level or type for the
        // same person and year rewrites the same record.
        DynamicObject personlimit = BusinessDataServiceHelper.loadSingle("yrpg_personlimit",
                "id,yrpg_type,yrpg_user,yrpg_year,yrpg_level,yrpg_entryentity.yrpg_expense,yrpg_entryentity.yrpg_costelem,yrpg_entryentity.yrpg_amount,yrpg_entryentity.yrpg_srcentryid,yrpg_entryentity.yrpg_isexpired,yrpg_entryentity.yrpg_expireddate", new QFilter[]{personfilter, yearfilter});
        // Maps the source entry id stored on each person entry to that entry, so a level entry can
        // find the entry it created earlier; a duplicate id keeps the last entry.
        Map<String, DynamicObject> entryMap = new HashMap<>();
        if (personlimit != null) {
            //获取额度分录

            DynamicObjectCollection yrpgEntryentity = personlimit.getDynamicObjectCollection("yrpg_entryentity");

            //生成map
            for (DynamicObject entry : yrpgEntryentity
            ) {
                String yrpgSrcentryid = entry.getString("yrpg_srcentryid");
                entryMap.put(yrpgSrcentryid, entry);
            }
            // An existing record at level "一级" is only disabled and saved; its entries, level and
            // type stay as they were.
            if ("一级".equals(level)) {
                //一级禁用
                personlimit.set("enable", "0");
                SaveServiceHelper.save(new DynamicObject[]{personlimit});
                return;
            }

        } else {
            // The name and number are the year digits followed directly by the person's name or
            // number, with no separator, and the record starts enabled with status "C".
            personlimit = BusinessDataServiceHelper.newDynamicObject("yrpg_personlimit");
            personlimit.set("yrpg_user", person);
            personlimit.set("name", year+ person.getString("name"));
            personlimit.set("number", year+person.getString("number"));
            personlimit.set("yrpg_year", year);
            personlimit.set("enable", "1");
            personlimit.set("status", "C");
        }
        // A newly built record at level "一级" returns here before any save, so nothing is stored
        // for it.
        if ("一级".equals(level)) {
            return;
        }


        personlimit.set("yrpg_level", level);
        personlimit.set("yrpg_type", yrpgType);

        // Every entry is expired first. Entries still backed by a level entry are re-activated in
        // the loop below, so those whose source entry is gone stay expired instead of being
        // deleted.
        DynamicObjectCollection entitys = personlimit.getDynamicObjectCollection("yrpg_entryentity");
        //所有的分录都过期。
        for (DynamicObject entry : entitys
        ) {
            entry.set("yrpg_expireddate", new Date());
            entry.set("yrpg_isexpired", true);
        }

        //循环级别的额度

        DynamicObjectCollection yrpgEntryentity = levellimit.getDynamicObjectCollection("yrpg_entryentity");
        for (DynamicObject entry : yrpgEntryentity) {
            // The primary key is compared as a string because yrpg_srcentryid holds the string
            // form.
            String entrypk = entry.getPkValue().toString();
            DynamicObject limitEntry = entryMap.get(entrypk);
            if (limitEntry == null) {//没有就新增一个


                // A new entry takes its type from the person record's entry collection, so it
                // carries the same fields as existing rows.
                limitEntry = new DynamicObject(entitys.getDynamicObjectType());
                entitys.add(limitEntry);
            } else {
                //已有则取消过期
                limitEntry.set("yrpg_expireddate", null);
                limitEntry.set("yrpg_isexpired", false);
            }


            //判断是 消费类别还 费控项目。
            if ("1".equals(yrpgType)) {
                //消费
                DynamicObjectCollection yrpgExpense = entry.getDynamicObjectCollection("yrpg_expense");
                // Type "1" replaces the expense list entirely. The list is cleared, then rebuilt
                // with each item loaded from the er_expenseitemedit cache by the id in
                // fbasedataid_id.
                DynamicObjectCollection expenses = limitEntry.getDynamicObjectCollection("yrpg_expense");
                expenses.clear();
                for (DynamicObject exp : yrpgExpense
                ) {
                    DynamicObject expinfo = new DynamicObject(expenses.getDynamicObjectType());

                    DynamicObject erExpeditiousness = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(exp.getLong("fbasedataid_id")),"er_expenseitemedit");

                    expinfo.set("fbasedataId", erExpeditiousness);
                    expenses.add(expinfo);

                }
            } else if ("2".equals(yrpgType)) {
                // Type "2" does the same for cost elements from yrpg_costelem. For any other type,
                // neither list is touched, and only the amount and source id are copied.
                DynamicObjectCollection yrpgCostelem = entry.getDynamicObjectCollection("yrpg_costelem");
                DynamicObjectCollection costelem = limitEntry.getDynamicObjectCollection("yrpg_costelem");
                costelem.clear();
                for (DynamicObject elem : yrpgCostelem
                ) {
                    DynamicObject costeleminfo = new DynamicObject(costelem.getDynamicObjectType());
                    DynamicObject erExpeditiousness = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(elem.getLong("fbasedataid_id")),"yrpg_costelem");
                    costeleminfo.set("fbasedataId", erExpeditiousness);
                    costelem.add(costeleminfo);
                }

            }
            //额度
            limitEntry.set("yrpg_amount", entry.getBigDecimal("yrpg_amount"));
            // Storing the source entry id is what lets the next run match this entry through
            // entryMap.
            limitEntry.set("yrpg_srcentryid", entrypk);

        }

        // One save writes the header, the expired entries, the re-activated entries and the new
        // entries together.
        SaveServiceHelper.save(new DynamicObject[]{personlimit});


    }

    /**
     * 生成错误报告
     */
    private ValidationErrorInfo buildErrMessage(DynamicObject obj, Exception exp) {
        // The error is bound to the entity by its primary key, always at data and row index 0,
        // with code "503" and the exception text as the message.
        Object pkId = obj.getPkValue();
        int dataIndex = 0;
        int rowIndex = 0;
        ErrorLevel errorLevel = ErrorLevel.Error;
        String msg = exp.getMessage();
        ValidationErrorInfo info = new ValidationErrorInfo("", pkId, dataIndex, rowIndex, "503", "提交失败", msg, errorLevel);

        return info;
    }
}
