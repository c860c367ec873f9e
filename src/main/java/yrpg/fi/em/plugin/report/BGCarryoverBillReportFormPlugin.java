/*
 * Drives a budget carryover report whose toolbar starts three steps, each behind a confirmation.
 * The first step computes the year's remaining budget by running a rule-execution case. The second
 * opens the data-integration output list. The third copies every displayed report row into a
 * next-year adjustment bill. The model, year and version chosen in the report filter are held in
 * three fields, and every helper builds its queries from them. Progress is tracked in
 * yrpg_carryoverlog records typed "1" to "4" for that model, year and version: each step checks
 * which types already exist before it runs and saves its own typed record afterwards.
 */
package yrpg.fi.em.plugin.report;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import kd.bos.bill.BillShowParameter;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.service.business.datamodel.DynamicFormModelProxy;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.epm.eb.common.params.ParamServiceHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.ruleexec.entity.RuleCaseExecContext;
import kd.epm.eb.formplugin.ruleexec.enums.CaseUpdateStatusEnum;
import kd.epm.eb.formplugin.ruleexec.service.RuleExecLogService;
import kd.sdk.plugin.Plugin;

/**
 * @Descirption 预算结转单列表插件
 */

public class BGCarryoverBillReportFormPlugin extends AbstractReportFormPlugin implements Plugin {

    private static final Log log = LogFactory.getLog(BGCarryoverBillReportFormPlugin.class);
    /**
     * Year chosen in the report filter. It is set by verifyQuery and again at the start of
     * confirmCallBack, and every query helper reads it, assuming it is not null.
     */
    private DynamicObject yrpg_year;

    /**
     * Version chosen in the filter, kept in step with yrpg_year and modelInfo in the same two
     * places.
     */
    private DynamicObject  versioninfo;

    /**
     * Model chosen in the filter; its id scopes every member-tree lookup, and its shownumber
     * starts the rule-case number.
     */
    private DynamicObject  modelInfo;



    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Routes clicks on the toolbar to itemClick; without this registration the three carryover
        // buttons do nothing.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        super.verifyQuery(queryParam);

        // Checks model, year and version in that order and stops at the first empty one with a
        // tip, returning false so the query does not run. Fields for filters checked before the
        // failing one are already updated when it returns.
        FilterInfo filterInfo = queryParam.getFilter();

        //判断是否填写体系
        DynamicObject yrpg_model = filterInfo.getDynamicObject("yrpg_model");

        if(yrpg_model == null){
            this.getView().showTipNotification("体系为空，请选择！");
            return false;
        }

        modelInfo = yrpg_model;

        //获取选择的年度
        DynamicObject yrpg_year = filterInfo.getDynamicObject("yrpg_year");
        if(yrpg_year == null){
            this.getView().showTipNotification("请选择年度");
            return false;
        }
        this.yrpg_year = yrpg_year;

        //获取选择的版本
        DynamicObject yrpg_version = filterInfo.getDynamicObject("yrpg_version");
        if(yrpg_version == null){
            this.getView().showTipNotification("版本为空，请选择！");
            return false;
        }
        versioninfo = yrpg_version;

        return true;

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Each button only asks for confirmation; the work happens in confirmCallBack, which
        // receives the same key as the callback id.
        String str = evt.getItemKey();
        if("yrpg_bgcount".equals(str)){
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("yrpg_bgcount",this);
            this.getView().showConfirm("确认计算本年度余额", MessageBoxOptions.OKCancel,confirmCallBacks);
        }else if("yrpg_bgout".equals(str)){
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("yrpg_bgout",this);
            this.getView().showConfirm("确认输出预算余额至中间表", MessageBoxOptions.OKCancel,confirmCallBacks);
        }else if("yrpg_bgin".equals(str)){
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("yrpg_bgin",this);
            this.getView().showConfirm("确认将全部展示行输入至预算调整单中间表", MessageBoxOptions.OKCancel,confirmCallBacks);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Fields are reloaded from the current filter because it may have changed since the last
        // query; if a filter value is empty here, the helpers below fail on null.
        ReportQueryParam queryParam = this.getView().getQueryParam();
        FilterInfo filterInfo = queryParam.getFilter();
        modelInfo = filterInfo.getDynamicObject("yrpg_model");
        yrpg_year = filterInfo.getDynamicObject("yrpg_year");
        versioninfo = filterInfo.getDynamicObject("yrpg_version");
        // Computation step: refused once a type "3" log exists; otherwise it finds, checks and
        // runs the rule case, then records a type "1" log.
        if("yrpg_bgcount".equals(messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            //判断是否生成日志单  -- 存在变更单不允许计算
            boolean haslog = getCarryoverlog("3");
            if (haslog == true) {
                getView().showErrorNotification("已生成预算变更单，不允许计算！");
                return;
            }

            //判断是否生成预算变更单
            haslog = getCarryoverlog("4");
            // The rule case is found by its composed number: for example, model shownumber M01,
            // year 2023 and version V1 give M01-2023-V1. With no such case, the same number
            // appears in the error.
            Object billPk = getcountId();
            if(billPk == null) {
                getView()
                        .showErrorNotification("未找到对应计算规则！编码为"+modelInfo.getString("shownumber") + "-" + yrpg_year.getString("number") + "-" + versioninfo.getString("number"));
                return;
            }
            // Loads the full case so its updatestatus, number and name are available to the status
            // checks and to execCase.
            DynamicObject countinfo = BusinessDataServiceHelper.loadSingle(billPk, "eb_ruleexeccase");
            // 添加提交状态校验
            DynamicObject[] dojColl = new DynamicObject[]{countinfo};
            // The case is wrapped in a one-element array so the same status streams used for
            // selections of several cases apply. A case that is staged, updating or failed is
            // refused outright.
            Optional<CaseUpdateStatusEnum> statusEnumOptional = Arrays.stream(dojColl)
                    .map(doj -> CaseUpdateStatusEnum.getStatusByCode(doj.getString("updatestatus")))
                    .filter(status -> CaseUpdateStatusEnum.STAGING == status
                            || CaseUpdateStatusEnum.UPDATE_ING == status
                            || CaseUpdateStatusEnum.UPDATE_FAIL == status)
                    .findAny();
            if (statusEnumOptional.isPresent()) {
                this.getView().showTipNotification(ResManager.loadKDString("您选择的行中有暂存/更新中/更新失败状态的方案，请检查。",
                        "bizRuleGroupListPlugin_42", "epm-eb-formplugin"));
                return;
            }
            Optional<CaseUpdateStatusEnum> statusEnumOptional2 = Arrays.stream(dojColl)
                    .map(doj -> CaseUpdateStatusEnum.getStatusByCode(doj.getString("updatestatus")))
                    .filter(status -> CaseUpdateStatusEnum.UPDATE_WAIT == status)
                    .findAny();
            if (statusEnumOptional2.isPresent()) {
                // A case waiting for update is not run here. The user is asked again under the
                // callback id "barExec", and the method returns without executing the case or
                // writing a log.
                this.getView().showConfirm(
                        ResManager.loadKDString("您选择的行中有待更新状态的方案，请确认是否自动更新。",
                                "DataReleaseSchemeEditPlugin_22", "epm-eb-formplugin"),
                        MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener("barExec", this));
                return;
            }

            // execCase submits the case to a remote service and opens a job progress form. The log
            // below is saved right after, without waiting on that form.
            this.execCase(dojColl);

            //生成日志单
            //创建动态表单Model
            DynamicFormModelProxy modelProxy = new DynamicFormModelProxy("yrpg_carryoverlog", UUID.randomUUID().toString(), new HashMap<>());
            // A fresh model with a random page id yields a new, empty yrpg_carryoverlog that the
            // code rule can number before it is saved.
            DynamicObject carryoverlog = (DynamicObject) modelProxy.createNewData();

            carryoverlog.set("yrpg_year",yrpg_year);
            carryoverlog.set("yrpg_model", modelInfo);
            carryoverlog.set("yrpg_version", versioninfo);

            // Type "1" marks that the balance has been computed; the output step requires it.
            carryoverlog.set("yrpg_type", "1");
            carryoverlog.set("billstatus", "A");
            // The bill number comes from the code rule of yrpg_carryoverlog, evaluated on the
            // already-filled object so that rules depending on its fields can apply.
            CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(carryoverlog.getDataEntityType().getName(), carryoverlog, null);
            String billno = CodeRuleServiceHelper.getNumber(codeRule, carryoverlog);
            carryoverlog.set("billno", billno);

            SaveServiceHelper.save(new DynamicObject[] {carryoverlog});
        }else if("yrpg_bgout".equals(messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes){
            // Output step: requires a type "1" log and refuses when a type "3" or "4" log exists.
            // Output can therefore only follow a computation and must come before the intermediate
            // table.
            boolean haslog = getCarryoverlog("1");
            if (haslog == false) {
                getView().showErrorNotification("未执行预算余额计算，不允许输出！");
                return;
            }

            haslog = getCarryoverlog("3");
            if (haslog == true) {
                getView().showErrorNotification("已生成预算变更中间表，不允许重复输出！");
                return;
            }
            haslog = getCarryoverlog("4");
            if (haslog == true) {
                getView().showErrorNotification("已生成预算变更单，不允许重复输出！");
                return;
            }

            //创建动态表单Model
            DynamicFormModelProxy modelProxy = new DynamicFormModelProxy("yrpg_carryoverlog", UUID.randomUUID().toString(), new HashMap<>());
            DynamicObject carryoverlog = (DynamicObject) modelProxy.createNewData();

            carryoverlog.set("yrpg_year",yrpg_year);
            carryoverlog.set("yrpg_model", modelInfo);
            carryoverlog.set("yrpg_version", versioninfo);

            // Type "2" records that output was started; no check in this class looks for this
            // type.
            carryoverlog.set("yrpg_type", "2");
            carryoverlog.set("billstatus", "A");
            CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(carryoverlog.getDataEntityType().getName(), carryoverlog, null);
            String billno = CodeRuleServiceHelper.getNumber(codeRule, carryoverlog);
            carryoverlog.set("billno", billno);

            SaveServiceHelper.save(new DynamicObject[] {carryoverlog});

            // 跳转到数据集成输出界面
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setFormId("eb_integrationoutlist");
            showParameter.setBillFormId("eb_integration_out");
            showParameter
                    .setCaption(ResManager.loadKDString("数据集成输出", "DataSetListPlugin_63", "epm-eb-formplugin"));
            // Passes the value cached under KEY_MODEL_ID as the list's "model" parameter, rather
            // than modelInfo from the filter.
            showParameter.setCustomParam("model", this.getPageCache().get("KEY_MODEL_ID"));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        }else if("yrpg_bgin".equals(messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes){
            //获得报表列表
            ReportList reportList = (ReportList)this.getControl("reportlistap");
            // Row count of the report as currently displayed; an empty report stops here, before
            // any bill or log is created.
            int rowCount = reportList.getReportModel().getRowCount();
            if(rowCount == 0){
                getView().showErrorNotification("没有集成输出数据，无法生成中间表!");
                return;
            }

            //判断是否生成日志单  -- 存在变更单不允许计算  只允许生成一张预算变更中间表
            boolean haslog = getCarryoverlog("4");
            if (haslog == true) {
                getView().showErrorNotification("已生成预算变更单，不允许重复输入中间表！");
                return;
            }

            // The bill is created or reused before the log is written. A failed bill save throws,
            // so no type "3" log is left behind.
            DynamicObject bgNewYear = insertTable();

            //创建动态表单Model
            DynamicFormModelProxy modelProxy = new DynamicFormModelProxy("yrpg_carryoverlog", UUID.randomUUID().toString(), new HashMap<>());
            DynamicObject carryoverlog = (DynamicObject) modelProxy.createNewData();

            carryoverlog.set("yrpg_year",yrpg_year);
            carryoverlog.set("yrpg_model", modelInfo);
            carryoverlog.set("yrpg_version", versioninfo);

            carryoverlog.set("yrpg_type", "3");
            carryoverlog.set("billstatus", "A");
            CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(carryoverlog.getDataEntityType().getName(), carryoverlog, null);
            String billno = CodeRuleServiceHelper.getNumber(codeRule, carryoverlog);
            carryoverlog.set("billno", billno);

            SaveServiceHelper.save(new DynamicObject[] {carryoverlog});

            //打开下一整年
            BillShowParameter billParameter = new BillShowParameter();
            billParameter.setFormId("yrpg_bgtonextyear");

            billParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // Opens the bill returned by insertTable, whether it was just created or found.
            billParameter.setPkId(bgNewYear.getPkValue());

            this.getView().showForm(billParameter);
        }

    }

    /**
     * Returns any existing yrpg_bgtonextyear bill for this model, version and year unchanged,
     * without adding rows. Otherwise it builds a new bill with one entry row per report row,
     * resolves each row's dimension numbers to members of the selected model, and saves it.
     */
    private DynamicObject insertTable() {
        //创建动态表单Model
        DynamicObject bgNewYear = null;
        // modelQf restricts the fixed-member lookups and the custom-member load below to the
        // selected model.
        QFilter modelQf = new QFilter("model.id", QCP.equals, modelInfo.getLong("id"));
        //是否有预算整年余额调整单
        QFilter and = new QFilter("yrpg_model.id", QCP.equals, modelInfo.getLong("id"))
                .and("yrpg_version.id", QCP.equals, versioninfo.getLong("id"))
                .and("yrpg_year.id", QCP.equals, yrpg_year.getLong("id"));
        // Loads only id and yrpg_ishasbgadjust, which is enough for the caller, since it needs
        // only the primary key.
        bgNewYear = BusinessDataServiceHelper.loadSingle("yrpg_bgtonextyear", "id,yrpg_ishasbgadjust", and.toArray());
        if (bgNewYear != null) {
            return bgNewYear;
        }
        // A new bill is built in a fresh model, filled with the filter's model, year and version,
        // and numbered by its own code rule.
        DynamicFormModelProxy modelProxy = new DynamicFormModelProxy("yrpg_bgtonextyear", UUID.randomUUID().toString(), new HashMap<>());
        bgNewYear = (DynamicObject) modelProxy.createNewData();

        bgNewYear.set("yrpg_year",yrpg_year);
        bgNewYear.set("yrpg_model", modelInfo);
        bgNewYear.set("yrpg_version", versioninfo);

        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(bgNewYear.getDataEntityType().getName(), bgNewYear, null);
        String billno = CodeRuleServiceHelper.getNumber(codeRule, bgNewYear);
        bgNewYear.set("billno", billno);


        //准备数据
        Map<String ,DynamicObject> entityMap = new HashMap<>();
        entityMap = getEntityMap();

        //数据期间
        String yearnum = yrpg_year.getString("number");
        // The bill targets the first month of the following year: year number "2023" becomes 2024,
        // and the period named "2024年1月" is searched. This lookup is not limited to the selected
        // model. A non-numeric year number throws NumberFormatException.
        yearnum = Integer.valueOf(yearnum)+1+"";
        QFilter qfperiod = new QFilter("name","=",yearnum+"年1月");
        DynamicObject epmBperiodmembertree = BusinessDataServiceHelper.loadSingle("epm_bperiodmembertree",
                "id,number,name", new QFilter[]{qfperiod});

        //科目
        Map<String ,DynamicObject> accountMap = new HashMap<>();
        accountMap = getAccountMap();
        //币种
        QFilter currencyQf = new QFilter("number", QCP.equals, "CNY");
        // Currency, business operation, data type and metric are fixed members found by number
        // (CNY, CurrentPeriod, YSBZ, Money) within the model, and every entry row gets the same
        // four.
        DynamicObject currencyinfo = BusinessDataServiceHelper.loadSingle("epm_currencymembertree",  new QFilter[]{modelQf,currencyQf});
        //业务操作
        QFilter changetypeQf = new QFilter("number", QCP.equals, "CurrentPeriod");
        DynamicObject changetypeinfo = BusinessDataServiceHelper.loadSingle("epm_changetypemembertree",  new QFilter[]{modelQf,changetypeQf});
        //数据类型
        QFilter datatypeQf = new QFilter("number", QCP.equals, "YSBZ");
        DynamicObject datatypeinfo = BusinessDataServiceHelper.loadSingle("epm_datatypemembertree",  new QFilter[]{modelQf,datatypeQf});
        //度量
        QFilter metricQf = new QFilter("number", QCP.equals, "Money");
        DynamicObject metricinfo = BusinessDataServiceHelper.loadSingle("epm_metricmembertree",  new QFilter[]{modelQf,metricQf});

        Map<String ,DynamicObject> ryMap = new HashMap<>();
        Map<String ,DynamicObject> cpddMap = new HashMap<>();
        Map<String ,DynamicObject> jtyeMap = new HashMap<>();
        Map<String ,DynamicObject> glcMap = new HashMap<>();

        // Custom dimension members are sorted into four maps by the start of their long number,
        // and members with any other prefix are dropped. The else-if order decides which map gets
        // a member matching several prefixes. Within a map, a repeated number keeps the last
        // member loaded.
        DynamicObject[] userdefinedmembertrees = BusinessDataServiceHelper.load("epm_userdefinedmembertree", "id,number,name,longnumber", new QFilter[]{modelQf});
        for(DynamicObject userdefinedmember:userdefinedmembertrees){
            if(userdefinedmember.getString("longnumber").startsWith("CPDD")){
                cpddMap.put(userdefinedmember.getString("number"),userdefinedmember);
            }else if(userdefinedmember.getString("longnumber").startsWith("JTYW")){
                jtyeMap.put(userdefinedmember.getString("number"),userdefinedmember);
            }else if(userdefinedmember.getString("longnumber").startsWith("RY")){
                ryMap.put(userdefinedmember.getString("number"),userdefinedmember);
            }else if(userdefinedmember.getString("longnumber").startsWith("GLC")){
                glcMap.put(userdefinedmember.getString("number"),userdefinedmember);
            }
        }

        //entryentity

        ReportList reportList = (ReportList)this.getControl("reportlistap");
        // The same report list the caller already checked for rows, so rowCount is at least one
        // here.
        int rowCount = reportList.getReportModel().getRowCount();

        //写入数据
        DynamicObjectCollection entryentity = bgNewYear.getDynamicObjectCollection("entryentity");

        //设置表头
        Long currentUserId = UserServiceHelper.getCurrentUserId();
        Long mainOrgId = UserServiceHelper.getUserMainOrgId(currentUserId);
        DynamicObjectCollection depts = UserServiceHelper.getCurrentUserDepts("id", false);

        // The header takes the current user, that user's main organization and the first of the
        // user's departments. A user with no department makes depts.get(0) throw.
        bgNewYear.set("yrpg_appuser", currentUserId);
        bgNewYear.set("yrpg_orgfield", mainOrgId);
        bgNewYear.set("yrpg_org", depts.get(0));

        int j = 0;
        // Report rows are read by index from 1 through rowCount, and each becomes one entry row.
        for (int i = 1; i <= rowCount; i++) {
            DynamicObject  rowData = reportList.getReportModel().getRowData(i);
            // 创建 entryentity 的 DynamicObjectType
            DynamicObjectType entryentityType = entryentity.getDynamicObjectType();

            // 创建一行数据
            DynamicObject row = new DynamicObject(entryentityType);

            //产品对象
            String cpddNum = rowData.getString("fcpdd_number");
            // A number missing from its map sets the field to null rather than failing, so an
            // unmatched member leaves an empty field on the row.
            row.set("yrpg_cpdd",cpddMap.get(cpddNum) );
            //人员
            String ryNum = rowData.getString("fry_number");
            row.set("yrpg_user", ryMap.get(ryNum));
            //管理口径
            String glcNum = rowData.getString("fglc_number");
            row.set("yrpg_managerorg", glcMap.get(glcNum));
            //组织
            String entitynumber = rowData.getString("fentity_number");
            row.set("yrpg_entity", entityMap.get(entitynumber));
            //数据期间
            row.set("yrpg_budgetperiods", epmBperiodmembertree);
            //科目
            row.set("yrpg_account", accountMap.get(rowData.getString("faccount_number")));
            //币种
            row.set("yrpg_currency", currencyinfo);
            //动态合并维业务操作
            row.set("yrpg_changetype", changetypeinfo);
            //度量
            row.set("yrpg_metric", metricinfo);
            //审计表
            row.set("yrpg_faudittrail_number", rowData.getString("faudittrail_number"));
            row.set("yrpg_faudittrail_name", rowData.getString("faudittrail_name"));
            //数据类型
            row.set("yrpg_datatype", datatypeinfo);
            //集团业务
            String jtywNum = rowData.getString("fjtyw_number");
            row.set("yrpg_fjtyw", jtyeMap.get(jtywNum));

            //金额
            BigDecimal fvalue = rowData.getString("fvalue") == null ? BigDecimal.ZERO:new BigDecimal(rowData.getString("fvalue"));
            // The order sign is the zero-based row position followed by ":1"; for example, the
            // third report row gets "2:1".
            row.set("yrpg_ordersign", j+":"+1);
            // A null fvalue becomes zero. Text that is not a decimal number throws
            // NumberFormatException when the amount is computed, which stops the whole bill.
            row.set("yrpg_fvalue", fvalue);

            entryentity.add(row);
            j++;
        }

        // 保存数据到数据库
        Object[] save = SaveServiceHelper.save(new DynamicObject[]{bgNewYear});
        // An empty result from save counts as failure and is raised as KDBizException, so the
        // caller never writes its log.
        if(save.length == 0){
            throw new KDBizException("预算变更单中间表保存失败!");
        }else{
            return bgNewYear;
        }
    }

    /**
     * Maps each account member number of the selected model to its member; a repeated number keeps
     * the last one loaded.
     */
    private Map<String, DynamicObject> getAccountMap() {
        Map<String ,DynamicObject> accountMap = new HashMap<>();
        QFilter modelQf = new QFilter("model.id", QCP.equals, modelInfo.getLong("id"));
        DynamicObject []epmAccountmembertrees = BusinessDataServiceHelper.load("epm_accountmembertree", "id,number,name", new QFilter[]{modelQf});
        for(DynamicObject account : epmAccountmembertrees){
            accountMap.put(account.getString("number"),account);
        }
        return accountMap;
    }

    /**
     * Maps each entity member number of the selected model to its member, the same way
     * getAccountMap does for accounts.
     */
    private Map<String, DynamicObject> getEntityMap() {
        Map<String ,DynamicObject> entityMap = new HashMap<>();
        QFilter modelQf = new QFilter("model.id", QCP.equals, modelInfo.getLong("id"));
        DynamicObject []epmEntitymembertrees = BusinessDataServiceHelper.load("epm_entitymembertree", "id,number,name", new QFilter[]{modelQf});
        for(DynamicObject entity : epmEntitymembertrees){
            entityMap.put(entity.getString("number"),entity);
        }
        return entityMap;
    }

    /**
     * Returns the primary key of the eb_ruleexeccase numbered shownumber-year-version, or null
     * when none matches.
     */
    private Object getcountId() {
        String number = modelInfo.getString("shownumber") + "-" + yrpg_year.getString("number") + "-" + versioninfo.getString("number");
        QFilter qf = new QFilter("number", QCP.equals, number);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_ruleexeccase", "id", new QFilter[]{qf});
        if (dynamicObject != null) {
            return dynamicObject.getPkValue();
        }
        return null;
    }

    /**
     * True when at least one yrpg_carryoverlog of the given type exists for the selected year,
     * model and version. The year is matched by its primary key; model and version by their id
     * field.
     */
    private boolean getCarryoverlog(String type) {
        QFilter qf = new QFilter("yrpg_year.id", QCP.equals, yrpg_year.getPkValue());
        qf = qf.and(new QFilter("yrpg_model.id", QCP.equals, modelInfo.getLong("id")));
        qf = qf.and(new QFilter("yrpg_version.id", QCP.equals, versioninfo.getLong("id")));
        qf = qf.and(new QFilter("yrpg_type", QCP.equals, type));
        DynamicObject[] load = BusinessDataServiceHelper.load("yrpg_carryoverlog", "id", new QFilter[]{qf});
        if (load.length > 0) {
            return true;
        }
        return false;
    }

    /**
     * Creates one rule-execution log per case, named number-name, and pairs each case with its log
     * id by position. It then submits all contexts in one remote call and opens a job form that
     * follows those log ids.
     */
    private void execCase(DynamicObject[] dojColl) {
        //体系归集，批量创建任务日志
        Long modelId = modelInfo.getLong("id");
        List<Long> logIds = new LinkedList<>();
        for (DynamicObject doj : dojColl) {
            Long jobLog = RuleExecLogService.getInstance()
                    .createJonLog(modelId, doj.getString("number") + "-" + doj.getString("name"));
            logIds.add(jobLog);
        }
        //根据提交成功情况设置日志进行后续的调度任务
        List<Long> successSubmitLogIds = new LinkedList<>();
        //提交日志信息
        List<RuleCaseExecContext> ruleCaseExecContexts = Lists.newArrayList();

        for (int i = 0; i < dojColl.length; i++) {
            Long logId = logIds.get(i);
            DynamicObject object = dojColl[i];
            ruleCaseExecContexts.add(new RuleCaseExecContext(modelId, object, logId));
            // Every log is counted as submitted, so this list always equals logIds and is empty
            // only when no case is passed.
            successSubmitLogIds.add(logId);
        }

        if (!successSubmitLogIds.isEmpty()) {
            //提交成功的方案，后台真正执行公式计算
            String appId = "eb";
            // The service app id is resolved through ParamServiceHelper from the key
            // BCS_SERVICE_APPID together with "eb".
            String _appId = ParamServiceHelper.queryParam("BCS_SERVICE_APPID", appId);
            DispatchServiceHelper.invokeBizService("epm", _appId, "RuleExecCaseService", "submitRuleCase",
                    new Object[] {ruleCaseExecContexts});

            JobInfo jobInfo = createJobInfo(successSubmitLogIds);
            JobFormInfo jobFormInfo = createJobFormInfo(jobInfo);
            JobForm.dispatch(jobFormInfo, getView());
        }
    }

    /**
     * Describes a one-off job that runs JobExecRuleTask as the current user under a fresh id. The
     * job can be stopped, notifies on success and failure, and has a 3600-second timeout and
     * execute time. The log ids travel as a JSON string under "logId", beside the page ids that
     * link the job back to this page.
     */
    private JobInfo createJobInfo(List<Long> logIdList) {
        JobInfo jobInfo = new JobInfo();
        // 任务完整类名
        jobInfo.setTaskClassname("kd.epm.eb.formplugin.ruleexec.task.JobExecRuleTask");
        // 任务名称
        String jobName = ResManager.loadKDString("等待执行业务规则", "RuleCase_5", "epm-eb-formplugin");
        jobInfo.setName(jobName);
        // 任务ID，唯一标识
        jobInfo.setId(UUID.randomUUID().toString());
        // 是否可以手动停止
        jobInfo.setCanStop(true);
        // 任务失败是否提醒
        jobInfo.setFailNotify(true);
        // 超时时间，单位秒
        jobInfo.setTimeout(3600);
        // 超时是否自动停止
        jobInfo.setOverTime(true);
        // 执行时间
        jobInfo.setExecuteTime(3600);
        // 任务类型：非周期
        jobInfo.setJobType(JobType.REALTIME);
        // 任务执行人
        jobInfo.setRunByUserId(UserUtils.getUserId());
        // 应用ID必须指定，可通过getView().getFormShowParameter().getServiceAppId()获得
        jobInfo.setAppId(getView().getFormShowParameter().getServiceAppId());
        jobInfo.setFailNotify(true);
        jobInfo.setSuccessNotify(true);

        // 自定义参数
        Map<String, Object> customParams = new HashMap<>(16);
        // pageId 必须传递，并且保持和当前页面相同
        customParams.put("pageId", getView().getPageId());
        // appId 必须传递，并且保持和当前页面相同
        customParams.put("appId", getView().getFormShowParameter().getServiceAppId());
        // Only the entity type id of the form config is passed, under "formConfig".
        FormConfig formConfig = getView().getFormShowParameter().getFormConfig();
        customParams.put("formConfig", formConfig.getEntityTypeId());

        // 上层页面Id必须传递，并且保持和当前页面相同，必须纪录上层页面的父页面Id
        customParams.put("parentPageId", getView().getFormShowParameter().getPageId());
        // 初始页面Id必须传递，并且保持和当前页面相同，必须纪录上层页面的初始页面Id
        customParams.put("rootPageId", getView().getFormShowParameter().getRootPageId());

        customParams.put("logId", JsonUtils.getJsonString(logIdList));

        jobInfo.setParams(customParams);

        return jobInfo;
    }

    /**
     * Wraps the job in a progress dialog captioned 规则执行. The dialog can run in the background,
     * times out after 3600 seconds, and is tied to this page's ids. When closed, it calls back to
     * this plugin with the action id "jobClose".
     */
    private JobFormInfo createJobFormInfo(JobInfo jobInfo) {
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        // 设置jobInfo对象
        jobFormInfo.setJobInfo(jobInfo);
        // 设置对话框标题
        String caption = ResManager.loadKDString("规则执行", "BgExecuteRulePlugin2_3", "epm-eb-formplugin");
        jobFormInfo.setCaption(caption);
        // 设置任务是否可后台运行
        jobFormInfo.setCanBackground(true);
        // 设置超时时间
        jobFormInfo.setTimeout(3600);
        // 设置上层页面Id
        jobFormInfo.setParentPageId(getView().getFormShowParameter().getPageId());
        // 设置初始页面Id
        jobFormInfo.setRootPageId(getView().getFormShowParameter().getRootPageId());
        // 设置监听jobClose方法
        jobFormInfo.setCloseCallBack(new CloseCallBack(this, "jobClose"));
        return jobFormInfo;
    }
}
