/*
 * Customises the list of projects that can be drawn into a bill. setFilter limits the rows to
 * projects whose applier or project owner matches the parent bill's applier or one of its project
 * owners, and drops the special data-permission filter. When the configured
 * applyprojectbillRelated value is not "2", beforeCreateListDataProvider installs a provider that
 * hides projects already referenced by in-progress prepayment, public reimbursement and loan
 * bills, and then does its own paging.
 */
package yrpg.fi.em.plugin.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.pub.PublicUpBillUtil;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.formplugin.publicbiz.botp.up.UpDrawProjectList;
import kd.fi.er.model.EntityInfo;

public class NewUpDrawProjectToContract extends UpDrawProjectList {
    /**
     * 设置列表过滤
     */
    public void setFilter(SetFilterEvent e) {
        // 上游页面
        IFormView parentView = this.getView().getParentView();
        // 只显示上游单据申请人或项目负责人相关的项目信息
        if (parentView != null) {
            // Collects user numbers from the parent bill, with no duplicates; the list is empty
            // when there is no applier and no owners.
            List<String> usernos = new ArrayList<>();
            DynamicObject applier =
                (DynamicObject)parentView.getModel().getValue("applier");
            if (applier != null) {
                usernos.add(applier.getString("number"));
            }
            // 项目负责人的处理
            DynamicObjectCollection projectowers =
                (DynamicObjectCollection)parentView.getModel().getValue("projectower");

            // Each owner row holds its user in "fbasedataid", and an owner number already in the
            // list is skipped.
            if (projectowers.size() > 0) {
                for (DynamicObject projectower : projectowers) {
                    String projectowerno =
                        projectower.getDynamicObject("fbasedataid").getString("number");
                    if (!usernos.contains(projectowerno))
                        usernos.add(projectowerno);
                }
            }
            // 清空掉特殊数据权限过滤
            e.setSpecialDataPermQFilter(null);

            // A project is kept when either its applier or any of its project owners has a number
            // in the same list.
            QFilter selectQFilter = new QFilter("applier.number", "in", usernos);
            selectQFilter.or(new QFilter("projectower.fbasedataid.number", "in", usernos));
            e.addCustomQFilter(selectQFilter);
        }
    }
    
	@Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // 项目关联申请单参数不为2时，排除在途单据已使用的项目
        if (!"2".equals(ErStdConfig.getApplyprojectbillRelated())) {
            // The provider is replaced only when the setting is not "2"; with "2" the inherited
            // provider stays in place.
            args.setListDataProvider(new ListDataProvider() {
                @Override
                public DynamicObjectCollection getData(int start, int limit) {
                    // 数据收集数量为起始位置再加1000条
                    DynamicObjectCollection collection =
                        super.getData(0, start + 1000);

                    // The provider first reads rows from position 0 up to start + 1000, then
                    // gathers their primary keys to check for in-progress bills.
                    Long[] billsId = collection.stream().map(b -> (Long)b.getPkValue()).toArray(Long[]::new);
                    // 以下在途单据引用的项目会被排除
                    List<Long> ids = new ArrayList<>();
                    // 在途的预付单
                    EntityInfo prepayInfo = new EntityInfo.Builder().entityName("er_prepaybill")
                                                                    .entryName("expenseentryentity")
                                                                    .sourceName("wbsrcbillid").build();
                    // The three calls differ only in entity and source field; the loan bill links
                    // through "sourcebillid" instead of "wbsrcbillid".
                    ids.addAll(PublicUpBillUtil.getProjectHasOnWayBills(billsId, prepayInfo));
                    // 在途的对公报销单
                    EntityInfo reimburseInfo = new EntityInfo
                            .Builder()
                            .entityName("er_publicreimbursebill")
                            .entryName("expenseentryentity")
                            .sourceName("wbsrcbillid").build();
                    ids.addAll(PublicUpBillUtil.getProjectHasOnWayBills(billsId, reimburseInfo));
                    // 在途的借款单
                    EntityInfo loanInfo = new EntityInfo
                            .Builder()
                            .entityName("er_dailyloanbill")
                            .entryName("expenseentryentity")
                            .sourceName("sourcebillid").build();
                    ids.addAll(PublicUpBillUtil.getProjectHasOnWayBills(billsId, loanInfo));

                    // 移除在途单据包含的单据行数据
                    collection.removeIf(bill -> ids.contains((Long)bill.get("id")));
                    // Cloning and then clearing gives an empty collection of the same type, which
                    // receives the rows for the requested page.
                    DynamicObjectCollection res = (DynamicObjectCollection)collection.clone();
                    res.clear();

                    // Paging is applied after the removal, so the indexes refer to the filtered
                    // list. With start 20 and limit 10, positions 20–29 are returned, and fewer
                    // rows if the filtered list is shorter.
                    for (int index = start; index < start + limit; index++) {
                        if (index < collection.size()) {
                            res.add(collection.get(index));
                        }
                    }

                    return res;
                }
            });
        }
    }
	
	@Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // When no earlier handler cancelled the click, it reads the "headUnit" value cached by the
        // parent page and returns early if it is absent.
        if (!evt.isCancel()) {
            IListView view = (IListView)this.getView();
            IFormView pView = view.getParentView();
            String unitId = (String)pView.getPageCache().get("headUnit");
            if (unitId == null) {
                return;
            }
        }
    }
	
}
