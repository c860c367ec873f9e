/*
 * Runs a budget-control check while an operation validates expense bills. onAddValidators
 * registers a validator that first calls setExpenseInfo to stamp each bill with a budget date, an
 * accounting period and, when empty, yrpg_rjbgdate. It then passes the bills and the operation key
 * to the isBeyond service of the epm/eb BgControlService. A null reply marks the bills as within
 * budget, a reply that allows overrun marks them over budget and adds a warning, and any other
 * reply stops the operation. getFiled maps the expense item and cost element fields from
 * yrpg_matrix_checkitem, and getBgDateConfig applies a carry-over rule that decides whether the
 * parent bill's budget date is reused.
 */
package yrpg.fi.em.plugin.operate;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.plugin.Plugin;

public class ExpenseTypeOutOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    private static Log logger = LogFactory.getLog(ExpenseTypeOutOpPlugin.class);


    /**
     * 属性加载事件
     * @param e
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // With no mapping row for the bill type, only the fixed keys further down are requested. A
        // mapped entry field adds both the entry key and the entry.field path, for example E and
        // E.F.
        String billtype = this.billEntityType.getName();
        HashMap<String, String> filedMap = getFiled(billtype);
        if (filedMap != null) {
            String yrpg_expenseitem = filedMap.get("yrpg_expenseitem");//费用项目字段名称或者分录名称
            String yrpg_costelem = filedMap.get("yrpg_costelem");//成本要素字段名称或者分录名称
            String entry1 = filedMap.get("entry1"); //分录1
            String entry2 = filedMap.get("entry2"); //分录2
            if (filedMap.containsKey("entry1")) {
                e.getFieldKeys().add(entry1);
                e.getFieldKeys().add(entry1+"."+yrpg_expenseitem);
            } else {
                e.getFieldKeys().add(yrpg_expenseitem);
            }
            if (filedMap.containsKey("entry2")) {
                e.getFieldKeys().add(entry2);
                e.getFieldKeys().add(entry2+"."+yrpg_costelem);
            } else {
                e.getFieldKeys().add(yrpg_costelem);
            }
        }
        // setExpenseInfo and getBgDateConfig read or write these keys on the loaded bills.
        e.getFieldKeys().add("yrpg_bgdate");//任务发生期
        e.getFieldKeys().add("yrpg_parentbgdate");//任务发生期
        e.getFieldKeys().add("yrpg_period");//会计期间
        e.getFieldKeys().add("yrpg_parentperiod");//会计期间
        e.getFieldKeys().add("billstatus");//单据状态
        e.getFieldKeys().add("yrpg_sourcesystem");
        e.getFieldKeys().add("yrpg_bgtype");//预算类型
    }
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The validator receives the bills of the operation. setExpenseInfo runs before the
        // service call so that the budget check sees the recalculated dates and periods.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                String operateKey = getOperateKey();
                // The extended entities are unwrapped into their DynamicObjects, so the values set
                // here, including isoverbudget, land on the bills themselves.
                DynamicObject[] dynamicObjects = Arrays.stream(dataEntities).map(k-> k.getDataEntity()).collect(Collectors.toList()).toArray(new DynamicObject[0]);
                setExpenseInfo(dynamicObjects);
                // The reply is cast to JSONObject, so a reply of any other type would throw
                // ClassCastException.
                Object obj = DispatchServiceHelper.invokeBizService("epm", "eb", "BgControlService", "isBeyond",new Object[]{dynamicObjects,operateKey});
                JSONObject json = (JSONObject) obj;
                logger.info("----预算状态:"+json);
                if (json!=null){
                    // This is a string compare, so only a canBeyond value equal to the text true
                    // counts as an allowed overrun. Any other value in a non-null reply throws
                    // with the service's message and stops the operation.
                    if ("true".equals(json.get("canBeyond"))){
                        //如果是由于预算告警而引起的问题，则将isoverbudget字段标注为true
                        for (DynamicObject dynamicObject : dynamicObjects) {
                            dynamicObject.set("isoverbudget",true);
                        }
                        // The warning is attached to the first entity only, even when several
                        // bills are checked.
                        addWarningMessage(dataEntities[0],json.getString("message"));
                    }else{
                        throw new KDBizException(json.getString("message"));
                    }
                }else{
                    // A null reply is treated as within budget, and every bill is marked not over
                    // budget.
                    for (DynamicObject dynamicObject : dynamicObjects) {
                        dynamicObject.set("isoverbudget",false);
                    }
                }
            }
        });
    }

    /**
     * 设置单据的预算日期和会计期间
     */
    private void setExpenseInfo(DynamicObject[] dynamicObjects) {
        //根据系统参数获取预算结转期间
        long orgId = 100000l;
        // The close day is read from the cached em app parameters for the fixed org id. Without
        // yrpg_emclosedate no bill is changed, and a value that is not an integer makes parseInt
        // throw.
        AppInfo ptstDemo = AppMetadataCache.getAppInfo("em");
        String appId = ptstDemo.getId();
        AppParam apm = new AppParam();
        apm.setAppId(appId);
        apm.setOrgId(orgId);
        Map<String, Object> params = SystemParamServiceHelper.loadAppParameterFromCache(apm);//从缓存中获取系统参数
        Object appParameter = params.get("yrpg_emclosedate");
        if (appParameter != null){
            Integer day = Integer.parseInt(appParameter.toString());//日
            SimpleDateFormat sdfym = new SimpleDateFormat("yyyyMM");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat sdfd = new SimpleDateFormat("dd");
            Date curdate = new Date();//当前日期
            String curDayStr = sdfd.format(curdate);
            Integer curDay = Integer.parseInt(curDayStr);//当前日期的日
            DynamicObject bdPeriod = null;
            // Example: with close day 20, on the 21st the date moves to the earliest later period
            // start; on the 20th or earlier it stays today, with the period whose number is the
            // yyyyMM form of today.
            if(curDay>day){//当前日期大于关账日，则获取下一个会计期间的开始日期及会计期间
                // Loads the later periods with the matching period type number and keeps the one
                // with the earliest begin date. If there are none, curdate stays today and
                // bdPeriod stays null.
                QFilter numFilter = new QFilter("begindate", ">", curdate)
                        .and(new QFilter("periodtype.number", "=", "kjqij"));
                DynamicObject[] bdPeriods = BusinessDataServiceHelper.load("bd_period",
                        "id,number,begindate",new QFilter[] { numFilter },"");
                if (bdPeriods.length>0){
                    Date nDate = null;//下一个会计期间的开始日期
                    DynamicObject nPeriod = null;//下一个会计期间
                    for (DynamicObject period : bdPeriods) {
                        Date date = period.getDate("begindate");//当前比较的会计期间开始日期
                        if (nDate==null){
                            nDate = date;
                            nPeriod = period;
                        }
                        // Only a strictly earlier begin date replaces the held one, so a tie keeps
                        // the first period loaded. The seeding pass above compares a date with
                        // itself and changes nothing.
                        if (nDate.compareTo(date)>0){
                            nDate = date;
                            nPeriod = period;
                        }
                    }
                    //取下一个会计期间的第一天
                    curdate = nDate;
                    bdPeriod = nPeriod;
                }
            }else {//当前日期小于或等于关账日，则日期为当月 会计期间为当月
                QFilter numFilter = new QFilter("number", "=", sdfym.format(curdate));
                bdPeriod = BusinessDataServiceHelper.loadSingle(
                        "bd_period",new QFilter[] { numFilter });

            }
            DynamicObject[] bills =  dynamicObjects;
            for(DynamicObject bill:bills){
                String billstatus = bill.getString("billstatus");
                //单据状态为空或为A、D时处理
                if(kd.bos.util.StringUtils.isEmpty(billstatus) ||"A".equals(billstatus) || "D".equals(billstatus)){
                    // yrpg_rjbgdate is filled only when empty, so a value already there, including
                    // one set by an earlier run of this validator, is kept. It always receives the
                    // calculated date, never the parent's date.
                    if(bill.getDate("yrpg_rjbgdate")==null){//如果日结预算日期为空，则默认取计算出的预算日期
                        bill.set("yrpg_rjbgdate",curdate);
                    }
                    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy");
                    String yearStr = sdf1.format(curdate);
                    // nowYear follows curdate, which after the close day may be the next period's
                    // start in the following year.
                    int nowYear=Integer.parseInt(yearStr);
                    Date billBgDate = curdate;//本单据预算日期
                    DynamicObject billPeriod = bdPeriod;//本单据会计期间
                    Date parentBillBgDate = null;//父单据预算日期
                    DynamicObject parentBillPeriod = null;//父单据会计期间
                    // A parent date is considered only when both parent fields exist on the bill
                    // type.
                    if (bill.containsProperty("yrpg_parentbgdate") && bill.containsProperty("yrpg_parentperiod")){
                        parentBillBgDate = bill.getDate("yrpg_parentbgdate");
                        parentBillPeriod = bill.getDynamicObject("yrpg_parentperiod");
                    }

                    if(parentBillBgDate!=null){
                        int parentBillBgYear= Integer.parseInt(sdf1.format(parentBillBgDate));
                        //父单据预算年度早于当前年度 并且不为预算执行台帐，则按规则取父单据预算日期和会计期间
                        if(parentBillBgYear<nowYear && !com.alibaba.druid.util.StringUtils.equals("yrpg_ebgt_records",bill.getDataEntityType().getName())){//预算数据迁移不执行
                            //除预算执行台帐外 其它单据计算还预算规则计算
                            boolean bgDateConfig = getBgDateConfig(bill);
                            logger.info("@@bgDateConfig:"+bgDateConfig);
                            if(bgDateConfig){
                                billBgDate = parentBillBgDate;
                                billPeriod = parentBillPeriod;
                            }
                        }
                    }
                    bill.set("yrpg_bgdate",billBgDate);
                    bill.set("yrpg_period",billPeriod);
                }

            }

        }


    }

    /**
     * Throws KDBizException when the bill has no yrpg_bgtype, which aborts validation. Returns
     * false when no rule row matches the bill's entity name and budget type number, or when the
     * bill type has no field mapping.
     */
    private boolean getBgDateConfig(DynamicObject bill) {
        boolean result = false;
        String name = bill.getDataEntityType().getName();
        DynamicObject bgType = bill.getDynamicObject("yrpg_bgtype");
        if(bgType==null){
            throw new KDBizException("请选择预算类型!");
        }
        // 查询报销单的还预算规则
        QFilter qFilter=new QFilter("yrpg_billtype","=",name).and(new QFilter("yrpg_bgtype.number","=", bgType.getString("number")));
        DynamicObject editBill =BusinessDataServiceHelper.loadSingle("yrpg_carryoverbillappdate",
                "yrpg_expenseitem,yrpg_iscostelem",qFilter.toArray());
        if(editBill==null){
            return result;
        }
        DynamicObject expenseItem = null;//费用项目
        DynamicObject costItem = null;//成本要素
        boolean isAllowExpenseItem = false;//费用项目
        boolean isAllowCostItem = false;//成本要素
        //通过报销单获取单据中的费用项目和成本要素
        HashMap<String, String> filedMap = getFiled(name);
        if (filedMap == null) {
            return result;
        }
        String yrpg_expenseitem = filedMap.get("yrpg_expenseitem");//费用项目字段名称或者分录名称
        String yrpg_costelem = filedMap.get("yrpg_costelem");//成本要素字段名称或者分录名称
        String entry1 = filedMap.get("entry1"); //分录1
        String entry2 = filedMap.get("entry2"); //分录2
        //分录赋值处理
        if (filedMap.containsKey("entry1")) {
            DynamicObjectCollection entries = bill.getDynamicObjectCollection(entry1);
            if(entries!=null && !entries.isEmpty()){
                expenseItem = entries.get(0).getDynamicObject(yrpg_expenseitem);
            }

        } else {
            expenseItem = bill.getDynamicObject(yrpg_expenseitem);
        }
        if (filedMap.containsKey("entry2")) {
            // Each row overwrites costItem, so the last row's cost element decides; an empty entry
            // leaves it null.
            for (DynamicObject dynamicObject : bill.getDynamicObjectCollection(entry2)) {
                costItem = dynamicObject.getDynamicObject(yrpg_costelem);
            }
        } else {
            costItem = bill.getDynamicObject(yrpg_costelem);
        }
        //获取费用项目和成本要素是否可以预算年度还预算
        if(expenseItem!=null){
            // yrpg_allowcoyear is looked up by id; if no row is found the flag stays false.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("er_expenseitemedit", "yrpg_allowcoyear",  new QFilter[] { new QFilter("id", "=", expenseItem.getLong("id")) });
            if(dynamicObject!=null){
                isAllowExpenseItem = dynamicObject.getBoolean("yrpg_allowcoyear");
            }
        }
        if(costItem!=null){
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("yrpg_costelem", "yrpg_allowcoyear",  new QFilter[] { new QFilter("id", "=", costItem.getLong("id")) });
            if(dynamicObject!=null){
                isAllowCostItem = dynamicObject.getBoolean("yrpg_allowcoyear");
            }
        }
        boolean yrpgExpenseitem = editBill.getBoolean("yrpg_expenseitem");
        boolean yrpgIscostelem = editBill.getBoolean("yrpg_iscostelem");
        logger.info("@@yrpgExpenseitem:"+yrpgExpenseitem);
        logger.info("@@yrpgIscostelem:"+yrpgIscostelem);
        logger.info("@@isAllowExpenseItem:"+isAllowExpenseItem);
        logger.info("@@isAllowCostItem:"+isAllowCostItem);
        // Example: rule (expense=false, costelem=true) with the cost element allowed returns true
        // whatever the expense item flag is. Rule (false,false) always returns true, and rule
        // (true,true) needs both items allowed.
        if(yrpgExpenseitem && !yrpgIscostelem &&isAllowExpenseItem){
            return true;
        }
        if(!yrpgExpenseitem && yrpgIscostelem && isAllowCostItem){
            return true;
        }
        if(yrpgExpenseitem && yrpgIscostelem && isAllowExpenseItem && isAllowCostItem){
            return true;
        }
        if(!yrpgExpenseitem && !yrpgIscostelem){
            return true;
        }
        return result;
    }


    //获取对应费用项目成本要素的字段名称
    private HashMap<String, String> getFiled(String billType){
        // Returns null when yrpg_matrix_checkitem has no row numbered with the bill type. A dotted
        // path X.Y maps to entry X and field Y, keeping only the first two parts; an undotted name
        // is a header field, and no entry key is stored for it.
        HashMap<String, String> fieldMap = new HashMap<>();
        String expenseItemName = "";
        String costelemName = "";
        DynamicObject filedNameDynamic = QueryServiceHelper.queryOne(
                "yrpg_matrix_checkitem", "yrpg_expenseitem,yrpg_costelem",
                new QFilter[] { new QFilter("number", "=", billType) });
        if (filedNameDynamic == null) {
            return null;
        }
        //获取单据上费用项目的字段名称
        expenseItemName = filedNameDynamic.getString("yrpg_expenseitem");
        if (expenseItemName.contains(".")) {
            String[] split = expenseItemName.split("\\.");
            fieldMap.put("entry1", split[0]);
            fieldMap.put("yrpg_expenseitem", split[1]);
        } else {
            fieldMap.put("yrpg_expenseitem", expenseItemName);
        }
        //获取单据上费用成本要素的字段名称
        costelemName = filedNameDynamic.getString("yrpg_costelem");
        // Callers test containsKey on entry2 to choose between entry and header access, so entry2
        // is set only for dotted paths.
        if (costelemName.contains(".")) {
            String[] split = costelemName.split("\\.");
            fieldMap.put("entry2", split[0]);
            fieldMap.put("yrpg_costelem", split[1]);
        } else {
            fieldMap.put("yrpg_costelem", costelemName);
        }
        return fieldMap;
    }

}
