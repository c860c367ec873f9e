/*
 * Narrows the F7 lists of the budget type and cost company query fields on a receive detail report
 * form to the ids granted to the current user in report-limit records. registerListener attaches
 * this plugin to both controls. beforeF7Select then loads the limit records with the fee-detail
 * flag that name this user. It skips filtering when one of the user's entry rows has check-all
 * set, and otherwise filters the list by the ids gathered from the column matching the opened
 * field.
 */
package yrpg.fi.em.plugin.report.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 类描述：领用明细表 按领用类型
 */
public class ReceiveQuerySelectBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 在注册插件上监听
        BasedataEdit bgtype = this.getControl("yrpg_bgtype_query");
        bgtype.addBeforeF7SelectListener(this);

        BasedataEdit yrpg_costcompany_query = this.getControl("yrpg_costcompany_query");
        // Both fields share this listener, so the handler dispatches on the property name.
        yrpg_costcompany_query.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();

        if (StringUtils.equals(fieldKey, "yrpg_bgtype_query")
                || StringUtils.equals(fieldKey, "yrpg_costcompany_query")) {

            long currentUserId = UserServiceHelper.getCurrentUserId();
            QFilter flagFilter = new QFilter("yrpg_report_flag", "=", "feiyong_detail");
            QFilter userFilter = new QFilter("yrpg_entryentity.yrpg_user", "=", currentUserId);
            QFilter statusFilter = new QFilter("status", "=", "C");
            QFilter enableFilter = new QFilter("enable", "=", "1");
            // The query matches records where any entry row names the user, so rows for other
            // users are loaded as well and are screened out by the user id checks in the loops.
            DynamicObject[] userLimits = BusinessDataServiceHelper.load("yrpg_report_limit",
                    "number,name,yrpg_report_flag,yrpg_entryentity.yrpg_user,yrpg_entryentity.yrpg_checkall,yrpg_entryentity.yrpg_bgtype,yrpg_entryentity.yrpg_bgtype_org,yrpg_entryentity.yrpg_costcompany,yrpg_entryentity.yrpg_costdept,yrpg_entryentity.yrpg_costcenter",
                    new QFilter[]{flagFilter, userFilter, statusFilter, enableFilter});

            //判断是否全选
            boolean isAll = false;  // 默认全盘 false
            for (DynamicObject userLimit : userLimits) {
                DynamicObjectCollection limits = userLimit.getDynamicObjectCollection("yrpg_entryentity");
                for (DynamicObject limit : limits) {
                    // Any check-all row for this user, in any record, turns filtering off, and the
                    // flag is never set back to false.
                    if (currentUserId == ((Long) limit.getDynamicObject("yrpg_user").getPkValue()).longValue() && limit.getBoolean("yrpg_checkall")) {
                        isAll = true;
                    }
                }
            }
            //若未全选，判断预算类型 主成本公司权限
            if (!isAll) {
                // Only two keys get past the outer check, so item always ends up as yrpg_bgtype or
                // yrpg_costcompany. The other loaded columns, such as yrpg_costcenter, are not
                // read here.
                String item = "";
                if (StringUtils.equals(fieldKey, "yrpg_bgtype_query")) {
                    item = "yrpg_bgtype";
                } else if (StringUtils.equals(fieldKey, "yrpg_costcompany_query")) {
                    item = "yrpg_costcompany";
                }

                // Rows from every loaded record are combined. Grants of {5} and {5, 7} give [5, 5,
                // 7], and the in-filter admits 5 and 7.
                List<Long> queryList = new ArrayList<>();
                for (DynamicObject userLimit : userLimits) {
                    DynamicObjectCollection limits = userLimit.getDynamicObjectCollection("yrpg_entryentity");
                    for (DynamicObject limit : limits) {
                        if (currentUserId == ((Long) limit.getDynamicObject("yrpg_user").getPkValue()).longValue()) {
                            DynamicObjectCollection bgtype_querys = limit.getDynamicObjectCollection(item);
                            for (DynamicObject bgtype_query : bgtype_querys) {
                                // The multi-select entry stores each referenced object under
                                // fbasedataid, and its primary key is what gets collected.
                                DynamicObject bgtype = bgtype_query.getDynamicObject("fbasedataid");
                                queryList.add((Long)bgtype.getPkValue());
                            }
                        }
                    }
                }
                // An empty list means no filter is set, and the F7 list opens unrestricted.
                if (queryList.size() > 0){
                    ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    // Restricts the opening list to records whose id is among the collected
                    // grants.
                    showParameter.getListFilterParameter().setFilter(new QFilter("id","in",queryList));
                }
            }
        }
    }
}
