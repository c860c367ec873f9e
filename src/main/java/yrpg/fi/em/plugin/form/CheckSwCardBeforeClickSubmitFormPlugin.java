/*
 * Stops a submit click to ask for confirmation when the bill may need a business card check.
 * registerListener listens on the tbmain toolbar. For the bar_submit item, beforeItemClick reads
 * the cost company's yrpg_ischeck flag from bos_org and checks whether the card-reference entry
 * for the bill's type has rows. If none are referenced, it walks the expense rows; the first
 * qualifying row cancels the click and shows an OK/Cancel confirm. confirmCallBack, keyed by
 * CALLBACKID, then runs the submit operation when the reply matches its check.
 */
package yrpg.fi.em.plugin.form;

import com.alibaba.druid.util.StringUtils;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * @Description 提交单据时，企业与成本中心均需核对商务卡且未使用商务卡流水信息的，提示确认是否继续提交
 * 1、基础资料：（开发者维护是否商务卡参与）是否核对。成本中心（开发者维护是否商务卡参与）是否核对
 * （选是，核对）
 * 2、费用类型值为：业务招待费、运营费金额超过2000元（大于2000元）
 * **/
public class CheckSwCardBeforeClickSubmitFormPlugin extends AbstractFormPlugin implements Plugin {
    /**
     * Item key compared in beforeItemClick; only this toolbar item triggers the check.
     */
    public static final String CONFIRM_CALLBACKBTN_KEY = "bar_submit";// 对应提交按钮
    /**
     * Callback id shared by the confirm listener and confirmCallBack, which ignores dialog
     * closures carrying any other id.
     */
    public static final String CALLBACKID = "swcardcontentChange";// 回调事件标识

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar clicks reach beforeItemClick only after this registration.
        this.addItemClickListeners(new String[]{"tbmain"});// 注册工具栏监听事件
        // 给提交按钮添加点击事件
        Control barSubmit = this.getControl("bar_submit");
        if (barSubmit != null) {
            ((Button) barSubmit).addClickListener(this);
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();  //获取操作key
        if (StringUtils.equals(key, CONFIRM_CALLBACKBTN_KEY)) {

            DynamicObject bill = this.getModel().getDataEntity(true);
            DynamicObject costcompany = bill.getDynamicObject("costcompany");
            String comnum ="";
            if(costcompany != null){
                comnum = costcompany.getString("number");  //归属公司编号
            }
            Boolean ischeck = false;//企业是否核对
            QFilter numberFilter = new QFilter("number", QCP.equals, comnum);
            QFilter[] orgfilters = new QFilter[] { numberFilter };
            // The company is looked up by number; when no org matches, ischeck stays false and no
            // confirm can be shown for this bill.
            DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id,number,yrpg_ischeck", orgfilters);
            if(org!=null){
                ischeck = org.getBoolean("yrpg_ischeck");
            }

            Boolean isUsed=false;
            // The entry holding card references depends on the entity name; for any other bill
            // type isUsed stays false and the expense rows are always checked.
            String billtype = bill.getDataEntityType().getName(); //获取单据类型
            if("er_publicreimbursebill".equals(billtype)){
                DynamicObjectCollection bfinfoentitys = bill.getDynamicObjectCollection("yrpg_bfinfoentitys"); //分录-引用了商务卡
                if(bfinfoentitys.size()>0){
                    isUsed = true;
                }
            }else if("er_dailyreimbursebill".equals(billtype)){
                DynamicObjectCollection bfinfoentity = bill.getDynamicObjectCollection("yrpg_bfinfoentity"); //分录-引用了商务卡
                if(bfinfoentity.size()>0){
                    isUsed = true;
                }
            }

            // Any referenced card row skips the whole check, so the submit click goes ahead with
            // no prompt.
            if(isUsed == false){
                DynamicObjectCollection expenseentryentitys = bill.getDynamicObjectCollection("expenseentryentity"); //费用分录
                if(expenseentryentitys.size()>0){
                    for (DynamicObject expenseentryentity : expenseentryentitys) {
                        DynamicObject costelem = expenseentryentity.getDynamicObject("yrpg_costelem");  //成本要素
                        String costelemno = "";
                        if(costelem != null){
                            costelemno = costelem.getString("number");
                        }


                        DynamicObject entrycostcenter = expenseentryentity.getDynamicObject("std_entrycostcenter");  //成本中心
                        String entrycostcenterno = "";
                        if(entrycostcenter != null){
                            entrycostcenterno = entrycostcenter.getString("number");  //获取费用成本中心
                        }
                        // The cost center flag is queried for every expense row, including rows
                        // that the item test below then skips.
                        Boolean ischeckcostcenter = false ;//成本中心是否需要核对
                        QFilter numFilter = new QFilter("number", QCP.equals, entrycostcenterno);
                        QFilter[] costcenterfilters = new QFilter[] { numFilter };
                        DynamicObject costcenter = QueryServiceHelper.queryOne("bos_costcenter", "id,number,yrpg_isswcheck", costcenterfilters);
                        if(costcenter != null) {
                            ischeckcostcenter= costcenter.getBoolean("yrpg_isswcheck");
                        }

                        DynamicObject expenseitem = expenseentryentity.getDynamicObject("expenseitem");  //费用项目
                        String expenseitemno = "";
                        if(expenseitem != null){
                            expenseitemno = expenseitem.getString("number");
                        }
                        // Only two cases go on: item EXP014.005 with any cost element, or item
                        // EXP014.019 together with cost element FY020102. EXP014.019 with another
                        // element, or any other item, is skipped.
                        if(!("EXP014.005".equals(expenseitemno) || ("EXP014.019".equals(expenseitemno) && "FY020102".equals(costelemno)))){
                            continue;
                        }
                        BigDecimal expenseamount = expenseentryentity.getBigDecimal("expenseamount");  //费用明细金额

                        // The test is strictly greater, so an amount of 2000.00 passes silently
                        // while 2000.01 prompts; both the company and this row's cost center must
                        // also have their check flags set.
                        if(expenseamount.compareTo(new BigDecimal(2000)) > 0  && ischeck==true &&ischeckcostcenter==true){ //企业需要核对，成本中心需要核对
                            // Cancelling halts this click, so submission now depends on the user's
                            // answer in the confirm dialog.
                            evt.setCancel(true);
                            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CALLBACKID, this);
                            String confirmTip =  "存在业务招待费或运营费的单个费用行金额超过2000元的费用明细行，且未使用商务卡流水信息，请确认是否继续提交";
                            this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                                    confirmCallBacks);
                            // One prompt is enough, so the loop stops at the first qualifying row.
                            break;
                        }
                    }

                }
            }
        }
    }

    /**
     * Receives the confirm result; submit is run again through invokeOperation only for the result
     * compared here, and any other result leaves the bill unsubmitted.
     */
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), CALLBACKID)) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                this.getView().invokeOperation("submit");
            }
        }
    }
}
