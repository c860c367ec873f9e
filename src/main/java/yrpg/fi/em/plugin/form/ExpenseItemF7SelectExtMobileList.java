/*
 * Runs a mobile tree picker for expense items that starts at a virtual root and lets the user
 * drill down one level at a time. Client callbacks (itemSelect, select, backPressed, query) turn
 * the event data into an item id and call updateClientData. That method either replays a JSON
 * payload kept in the page cache under the id, or builds a fresh one with
 * queryExpenseItemDataById, and then pushes it to the client as a "u" action. Every tree query on
 * er_expenseitemedit is narrowed by buildRelatedFilter, which reads custom parameters and the
 * parent form's model and page cache. Name searches return a flat list, and endSelect hands the
 * chosen rows back to the parent view and closes.
 */
package yrpg.fi.em.plugin.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.list.AbstractMobF7Plugin;
import kd.bos.list.OrgList;
import kd.bos.list.events.BackPressedEvent;
import kd.bos.list.events.EndSelectEvent;
import kd.bos.list.events.ItemSelectEvent;
import kd.bos.list.events.ListSelectedListener;
import kd.bos.list.events.QueryListEvent;
import kd.bos.list.events.SelectEvent;
import kd.bos.mvc.bill.MobileBillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.amount.control.feestandard.FeeStandardHelper;
import kd.fi.er.business.servicehelper.ExpenseItemServiceHelper;
import kd.fi.er.business.utils.ErEntityTypeUtils;

/**
 * Serves as both the mobile F7 plugin and the OrgList's ListSelectedListener, so the list
 * control's itemSelect, select, backPressed, query and endSelect callbacks all arrive here.
 */
public class ExpenseItemF7SelectExtMobileList extends AbstractMobF7Plugin implements ListSelectedListener {

    /**
     * Key of the list control, also sent as "k" in each payload so the client routes the data to
     * that control.
     */
    public static final String EXPENSE_ITEM_MOBILE_LIST = "expenseitemmobilelist";

    /**
     * Id used for the virtual root, taken from the root org id; events with blank data fall back
     * to it, and backPressed closes the view when it reaches it.
     */
    private static final long ROOT_EXPENSE_ITEM_ID = OrgUnitServiceHelper.getRootOrgId();

    private static String getROOT_EXPENSE_ITEM_NAME() {
        // Localized label shown for the virtual root in the initial history entry.
        return ResManager.loadKDString("费用项目虚拟根节点", "ExpenseItemF7SelectMobileList_0", "fi-er-formplugin", new Object[0]);
    }

    private static final String ENTITY_ER_EXPENSEITEMEDIT = "er_expenseitemedit";
    /**
     * Separator inside longnumber values; appending it to a node's longnumber makes the
     * like-prefix match only descendants, e.g. "01." + "%" matches "01.02" but not "010".
     */
    private static final String SPLIT_LONG_NUMBER = ".";
    /**
     * Class name passed as the algo key of each queryDataSet call.
     */
    private static final String ALGO = ExpenseItemF7SelectExtMobileList.class.getName();

    @Override
    public void initialize() {
        super.initialize();

        OrgList orgList = (OrgList) this.getView().getControl(EXPENSE_ITEM_MOBILE_LIST);
        // The listener and click listener are registered only when the list control exists on the
        // view.
        if (orgList != null) {
            orgList.addListSelectedListener(this);
            this.addClickListeners(new String[]{"expenseitemmobilelist"});
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The first payload tells the client to start at the root, with a history that holds only
        // the root entry.
        Map<String, Object> dataMap = new HashMap<>(1);
        dataMap.put("k", "expenseitemmobilelist");

        Object initExpenseItemId = ROOT_EXPENSE_ITEM_ID;
        dataMap.put("initOrgId", initExpenseItemId.toString());
        dataMap.put("initOrgHistory", initExpenseItemHistory());

        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        proxy.addAction("u", dataMap);
    }

    /**
     * Builds a one-element history for the root, setting hp and hc to true; genDataMap uses the
     * same keys for "has parent" and "has children".
     */
    private List<Map<String, Object>> initExpenseItemHistory() {
        List<Map<String, Object>> expenseItemList = new ArrayList<>();
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("id", ROOT_EXPENSE_ITEM_ID);
        dataMap.put("name", getROOT_EXPENSE_ITEM_NAME());
        dataMap.put("hp", true);
        dataMap.put("hc", true);
        expenseItemList.add(dataMap);
        return expenseItemList;
    }

    @Override
    public void itemSelect(ItemSelectEvent evt) {
        long expenseItemId = ROOT_EXPENSE_ITEM_ID;
        // Blank event data means the root; non-numeric data makes Long.parseLong throw
        // NumberFormatException.
        if (StringUtils.isNotBlank(evt.getData())) {
            expenseItemId = Long.parseLong(evt.getData().toString());
        }
        // Item selection passes false, so it always queries fresh data instead of replaying the
        // cache.
        this.updateClientData(expenseItemId, false);
    }

    /**
     * 根据费用项目ID,更新费用项目移动列表
     */
    private void updateClientData(long expenseItemId, boolean isUseCache) {
        Map<String, Object> dataMap = null;

        Object dataCache = null;
        // Only select and backPressed pass true. The cache value is the JSON of a whole
        // returnDataMap, keyed by the decimal id. A miss falls through to the query, which stores
        // its result in the cache again.
        if (isUseCache) {
            dataCache = this.getPageCache().get(Long.toString(expenseItemId));
        }
        if (dataCache == null) {
            dataMap = this.queryExpenseItemDataById(expenseItemId);
        } else {
            dataMap = SerializationUtils.fromJsonString(dataCache.toString(), Map.class);
        }

        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        proxy.addAction("u", dataMap);
    }

    /**
     * 根据费用项目ID,查询其下级费用项目的树形列表
     */
    private Map<String, Object> queryExpenseItemDataById(long expenseItemId) {
        // Builds {"k": list key, "data": {...}}. Inside data, config, id, name, hp, hc and ca
        // describe the current node, and orgs lists its direct children in longnumber order.
        Map<String, Object> dataMap = new HashMap<>();

        Map<String, Object> config = new HashMap<>();
        config.put("title", new LocaleString(ResManager.loadKDString("费用项目", "ExpenseItemF7SelectMobileList_1", "fi-er-formplugin", new Object[0])));
        dataMap.put("config", config);

        // 更新node逻辑,1.根据该节点的id+关联过滤条件,直接查到它下面符合要求的所有节点;2.由于这些符合要求的所有节点,并没有排序,因此需要分别查到他们的祖先节点+拼成树结构
        QFilter[] filters = null;
        Map<Long, Map<String, Object>> expItemMap = new HashMap<>();
        // 后面方便截取,所以加上点
        String expendedLongNumber_and_split = "";
        // For a real node, loads its own row first. Its longnumber plus "." becomes the prefix for
        // the subtree query, and the row becomes the current-node entry. If no row matches, the
        // prefix stays empty and the next query is not limited to a subtree.
        if (expenseItemId != ROOT_EXPENSE_ITEM_ID) {
            filters = new QFilter[]{new QFilter("id", "=", expenseItemId)};
            try (DataSet ds = QueryServiceHelper.queryDataSet(ALGO, ENTITY_ER_EXPENSEITEMEDIT, "longnumber,name,parent,isleaf", filters, null)) {
                Iterator<Row> iterator = ds.iterator();
                if (iterator.hasNext()) {
                    Row row = iterator.next();
                    expendedLongNumber_and_split = row.getString("longnumber") + SPLIT_LONG_NUMBER;
                    long parentId = row.getLong("parent");
                    boolean isLeaf = row.getBoolean("isleaf");

                    HashMap<String, Object> subDataMap = new HashMap<>();
                    subDataMap.put("id", expenseItemId);
                    subDataMap.put("name", row.get("name"));
                    subDataMap.put("longnumber", row.get("longnumber"));
                    subDataMap.put("parent", parentId);
                    subDataMap.put("isleaf", isLeaf);
                    expItemMap.put(expenseItemId, subDataMap);
                }
            }
        } else {
            // The virtual root is modelled as id 0 with parent -1 and an empty longnumber.
            // Top-level items, whose parent is 0, therefore count as its children, genDataMap
            // gives it hp false, and it sorts first.
            expenseItemId = 0L;
            Map<String, Object> expItem = new HashMap<>();
            expItem.put("id", expenseItemId);
            expItem.put("name", "root");
            expItem.put("longnumber", "");
            expItem.put("parent", -1L);
            expItem.put("isleaf", false);
            expItemMap.put(expenseItemId, expItem);
        }
        // The related filter is applied to the subtree query, so only items allowed for this form,
        // org and bill are found as leaves.
        QFilter relatedExpenseItemFilter = this.buildRelatedFilter();
        if (!expendedLongNumber_and_split.isEmpty()) {
            filters = new QFilter[]{relatedExpenseItemFilter, new QFilter("longnumber", "like", expendedLongNumber_and_split+"%")};
        } else {
            filters = new QFilter[]{relatedExpenseItemFilter};
        }
        String selectFields = "id,name,parent,isleaf,longnumber";
        Set<Long> expIdsNeedToFindAncestor = new HashSet<>();
        // Only leaf rows are used here. A leaf directly under the current node becomes a child
        // entry. A deeper leaf queues its parent so the ancestor walk below can find which direct
        // child contains it. Non-leaf rows are skipped, so a branch with no qualifying leaf never
        // appears.
        try (DataSet ds = QueryServiceHelper.queryDataSet(ALGO, ENTITY_ER_EXPENSEITEMEDIT, selectFields, filters, null)) {
            for (Iterator<Row> rowIterator = ds.iterator(); rowIterator.hasNext();) {
                Row row = rowIterator.next();
                long expId = row.getLong("id");
                long parentId = row.getLong("parent");
                boolean isLeaf = row.getBoolean("isleaf");

                if (isLeaf) {
                    // 如果当前节点已经在expenseItemId之下
                    // 第一层的子节点,直接raw成k-v 返回去
                    // 其他层的节点,其祖先放在Set<Long>里
                    if (parentId == expenseItemId) {
                        Map<String, Object> expItem = new HashMap<>();
                        expItem.put("id", expId);
                        expItem.put("name", row.get("name"));
                        expItem.put("longnumber", row.get("longnumber"));
                        expItem.put("parent", parentId);
                        expItem.put("isleaf", isLeaf);
                        expItemMap.put(expId, expItem);
                    } else {
                        expIdsNeedToFindAncestor.add(parentId);
                    }
                }
            }
        }

        // 逐层向上查找祖先节点,直到找到当前节点的直接下级
        while (!expIdsNeedToFindAncestor.isEmpty()) {
            filters = new QFilter[] {new QFilter("id", "in", expIdsNeedToFindAncestor)};
            try (DataSet ds = QueryServiceHelper.queryDataSet(ALGO, ENTITY_ER_EXPENSEITEMEDIT, "id,name,parent,longnumber", filters, null)) {
                // Emptying the set before refilling it means each round asks only for newly found
                // ancestors; the loop ends when a round queues nothing.
                expIdsNeedToFindAncestor.clear();
                for (Iterator rowIterator = ds.iterator(); rowIterator.hasNext(); ) {
                    Row row = (Row) rowIterator.next();
                    long expId = row.getLong("id");
                    long parentId = row.getLong("parent");

                    if (parentId == expenseItemId) {
                        Map<String, Object> expItem = new HashMap<>();
                        expItem.put("id", expId);
                        expItem.put("name", row.get("name"));
                        expItem.put("longnumber", row.get("longnumber"));
                        expItem.put("parent", parentId);
                        expItem.put("isleaf", false);
                        expItemMap.put(expId, expItem);
                    } else {
                        // Parents of 0 or below are not queued, so under a non-root node a chain
                        // that climbs to the top level stops there. Under the virtual root, parent
                        // 0 equals the current id and is matched above.
                        if (parentId > 0) {
                            expIdsNeedToFindAncestor.add(parentId);
                        }
                    }
                }
            }
        }

        // 如果查到的列表,不为空
        if (!expItemMap.isEmpty()) {
            List<Map<String, Object>> expItemList =  new ArrayList<>(expItemMap.values());
            // Sorting by longnumber puts children in code order. The current node's entry fills
            // the top level of dataMap, and all other entries become orgs.
            expItemList.sort((v1, v2) -> {
                return ((String)v1.get("longnumber")).compareTo((String)v2.get("longnumber"));
            });
            List<Map<String, Object>> subExpenseItemList = new ArrayList<>(expItemMap.size());
            for (Map<String, Object> expItem : expItemList) {
                long expId = (Long) expItem.get("id");
                if (expenseItemId == expId) {
                    genDataMap(expId, dataMap, expItem);
                } else {
                    HashMap<String, Object> subDataMap = new HashMap<>();
                    genDataMap(expId, subDataMap, expItem);
                    subExpenseItemList.add(subDataMap);
                }
            }
            dataMap.put("orgs", subExpenseItemList);
        }

        Map<String, Object> returnDataMap = new HashMap<>();
        returnDataMap.put("k", "expenseitemmobilelist");
        returnDataMap.put("data", dataMap);
        // The cache key is the id the method ended with, which is "0" for the virtual root because
        // expenseItemId was reset above.
        this.getPageCache().put(Long.toString(expenseItemId), SerializationUtils.toJsonString(returnDataMap));
        return returnDataMap;
    }

    /**
     * 构建费用项目的关联过滤条件（基础数据控制/报销标准/单据类型/自定义过滤）
     *
     * @return filter
     */
    private QFilter buildRelatedFilter() {
        String formIdSign = (String) this.getView().getFormShowParameter().getCustomParam("formIdSign");
        Object costcompany = this.getView().getFormShowParameter().getCustomParam("costcompanyId");
        Object costOrg = this.getView().getFormShowParameter().getCustomParam("costOrgId");


        // Missing or blank company and org parameters become 0 before being passed to the helper
        // filters.
        Long costcompanyId = 0L;
        if (costcompany != null && StringUtils.isNotBlank(costcompany.toString())) {
            costcompanyId = Long.valueOf(costcompany.toString());
        }

        Long costOrgId = 0L;
        if (costOrg != null && StringUtils.isNotBlank(costOrg.toString())) {
            costOrgId = Long.valueOf(costOrg.toString());
        }
        // Base-data control filter for the cost company; it may be null and is combined only when
        // present.
        QFilter bdFilter = BaseDataServiceHelper.getBaseDataFilter(ENTITY_ER_EXPENSEITEMEDIT, costcompanyId);


        /**费用项目是标准子维度时，费用项目过滤与参照的标准集有关*/
        IFormView parentView = this.getView().getParentView();
        // When the parent form has a reimbursetype, items are limited to that standard's
        // expense-item numbers plus the base-data and related-department filters. It returns
        // early, skipping the project-type, reimbursement-control and cusFilter steps. If the
        // number set is empty, it falls through to the general filter.
        if (parentView != null && parentView.getModel().getProperty("reimbursetype") != null) {
            String reimbursetype = (String) parentView.getModel().getValue("reimbursetype");
            if (StringUtils.isNotBlank(reimbursetype)) {
                //1.查询报销标准及其子集维度类型
                DynamicObject projecttype = FeeStandardHelper.queryStandardType(reimbursetype);
                //2.根据标准子集类型，查询一对一费用项目
                Set<String> nums = FeeStandardHelper.getStandardTypeFilterInExpenseItem(projecttype);
                if (!nums.isEmpty()) {
                    QFilter qFilter = new QFilter("number", "in", nums);
                    if (bdFilter != null) {
                        qFilter = qFilter.and(bdFilter);
                    }
                    qFilter = qFilter.and(ExpenseItemServiceHelper.getRelDeptFilter(costOrgId));
                    return qFilter;
                }
            }
        }
        // General case: start from the items related to the form sign and cost org, then narrow
        // further below.
        QFilter treeFilter = ExpenseItemServiceHelper.getRelExpItemsFilter(formIdSign, costOrgId);
        if (bdFilter != null) {
            treeFilter = treeFilter.and(bdFilter);
        }

        // 指定移动端单据按项目类型分录中的费用项目过滤
        if (parentView instanceof MobileBillView
                && ("er_apply_project_entry".equals(((MobileBillView) parentView).getFormId()) ||
                "er_contractplan_mb".equals(((MobileBillView) parentView).getFormId()) ||
                "er_contractplan_change_mb".equals(((MobileBillView) parentView).getFormId()) ||
                "er_prepay_expense_entry".equals(((MobileBillView) parentView).getFormId()) ||
                "er_loan_expense_entry".equals(((MobileBillView) parentView).getFormId()) ||
                "er_reimburse_expense_mb".equals(((MobileBillView) parentView).getFormId()) ||
                "er_pub_reim_expense_mb".equals(((MobileBillView) parentView).getFormId())
        )
        ) {

            if (parentView.getModel() != null && parentView.getModel().getProperty("projecttype") != null) {
                DynamicObject projecttype = (DynamicObject) parentView.getModel().getValue("projecttype");
                if (projecttype != null) {
                    List<Long> numbers = projecttype.getDynamicObjectCollection("entryentity").stream().map(entry -> entry.getLong("expenseitem.id")).collect(Collectors.toList());
                    if (!numbers.isEmpty()) {
                        QFilter qFilter = new QFilter("id", "in", numbers);
                        treeFilter = treeFilter.and(qFilter);
                    }
                }
            }
        }

        // 报销费用控制单据过滤'费用控制'字段值为'是'的费用项目
        if (parentView instanceof MobileBillView && ErEntityTypeUtils.isReimCtlApplyBill(parentView.getEntityId())) {
            QFilter qFilter = new QFilter("isreimburseamountctl", "=", "1");
            treeFilter = treeFilter.and(qFilter);
        }

        // cusFilter in the parent's page cache is a comma-separated id list. For example, "1, 2,x"
        // parses to [1, 2], and "x" is reported on stderr and skipped.
        if (this.getView().getParentView() != null) {
            String cusFilter = this.getView().getParentView().getPageCache().get("cusFilter");
            if(!StringUtils.isEmpty(cusFilter)){
                List<String> newList = new ArrayList<>(Arrays.asList(cusFilter.split(",\\s*")));
                List<Long> longList = new ArrayList<>();
                for(String s : newList) {
                    try {
                        longList.add(Long.parseLong(s));
                    } catch (NumberFormatException e) {
                        // 处理转换错误（记录日志或忽略）
                        System.err.println("转换错误: " + s + " 不是有效的长整型");
                    }
                }
                treeFilter.and(new QFilter("id", "in", longList));
            }
        }

        return treeFilter;
    }

    /**
     * Flat query that combines the given filter with the related filter, ordered by isleaf and
     * then longnumber. It is used by backPressed and name search, not by tree building.
     */
    private DynamicObjectCollection queryExpenseItemByFilter(QFilter filter) {
        String selectFields = "id, name, parent, isleaf, longnumber";
        QFilter[] filters = new QFilter[]{filter, this.buildRelatedFilter()};

        DynamicObjectCollection expenseItemCol = QueryServiceHelper.query(ENTITY_ER_EXPENSEITEMEDIT, selectFields, filters, "isleaf, longnumber");
        return expenseItemCol;
    }

    /**
     * Reduces longnumbers to their first segment, skipping blanks; e.g. {"01.02", "01.03", "02"}
     * gives {"01", "02"}. A null or empty input returns an empty set.
     */
    private Set<String> getOneLevelNumberSet(Set<String> longNumberSet) {
        int setSize = 20;
        Set<String> oneLevelNumSet = new HashSet<>(setSize);
        if (longNumberSet == null || longNumberSet.size() < 1) {
            return oneLevelNumSet;
        } else {
            Iterator longNumberIterator = longNumberSet.iterator();
            while (longNumberIterator.hasNext()) {
                String longNumber = (String) longNumberIterator.next();
                if (StringUtils.isBlank(longNumber)) {
                    continue;
                }
                String oneLevelNumber = substringFirstIndex(longNumber);
                oneLevelNumSet.add(oneLevelNumber);
            }
            return oneLevelNumSet;

        }
    }

    /**
     * Returns the text before the first separator, or the whole string when there is none or it is
     * empty; "01.02.03" gives "01".
     */
    private String substringFirstIndex(String str) {
        if (StringUtils.isEmpty(str) || StringUtils.isEmpty(SPLIT_LONG_NUMBER) ||
                str.indexOf(SPLIT_LONG_NUMBER) == -1) {
            return str;
        } else {
            int pos = str.indexOf(SPLIT_LONG_NUMBER);
            return (pos == -1) ? str : str.substring(0, pos);
        }
    }

    /**
     * Writes the client fields for one node. The id becomes a string. hp is false only for parent
     * -1, the virtual root. hc and ca are opposites, so leaves can be chosen and branches open
     * another level.
     */
    private void genDataMap(long expenseItemId, Map<String, Object> dataMap, Map<String, Object> expenseItem) {
        dataMap.put("id", Long.toString(expenseItemId));
        dataMap.put("name", expenseItem.get("name"));
        dataMap.put("hp", ((long)expenseItem.get("parent")) != -1);

        boolean isleaf = (Boolean) expenseItem.get("isleaf");
        dataMap.put("hc", !isleaf);
        dataMap.put("ca", isleaf);
    }

    @Override
    public void backPressed(BackPressedEvent evt) {
        // Back navigation closes the view on blank data, at the root, or when the current item no
        // longer passes the related filter. Otherwise it shows the parent, mapping parent 0 (top
        // level) to the root id, and prefers the cached payload.
        if (StringUtils.isBlank(evt.getData())) {
            this.getView().close();
            return;
        }

        long expenseItemId = Long.parseLong(evt.getData().toString());
        if (ROOT_EXPENSE_ITEM_ID == expenseItemId) {
            this.getView().close();
            return;
        }

        QFilter expenseItemFilter = new QFilter("id", "=", expenseItemId);
        DynamicObjectCollection expenseItemCol = this.queryExpenseItemByFilter(expenseItemFilter);
        if (expenseItemCol == null || expenseItemCol.isEmpty()) {
            this.getView().close();
            return;
        }

        long parentId = expenseItemCol.get(0).getLong("parent");
        if (parentId == 0) {
            parentId = ROOT_EXPENSE_ITEM_ID;
        }
        this.updateClientData(parentId, true);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void endSelect(EndSelectEvent endSelectEvent) {
        ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection)endSelectEvent.getData();
        // A missing or empty selection is replaced by an empty collection with the clear flag set,
        // so the parent receives an instruction to clear instead of null.
        if (listSelectedRows == null || listSelectedRows.size() == 0) {
            listSelectedRows = new ListSelectedRowCollection();
            listSelectedRows.setClearFlag(true);
        }

        endSelectEvent.setData(listSelectedRows);
        this.getView().returnDataToParent(endSelectEvent.getData());
        this.getView().close();
    }

    @Override
    public void select(SelectEvent evt) {
        long expenseItemId = ROOT_EXPENSE_ITEM_ID;
        if (StringUtils.isNotBlank(evt.getData())) {
            expenseItemId = Long.parseLong(evt.getData().toString());
        }
        // Unlike itemSelect, select reuses the cached payload for the id when one exists.
        this.updateClientData(expenseItemId, true);

    }

    @Override
    public void query(QueryListEvent evt) {
        // Blank search text restores the root tree from a fresh query. Otherwise the flat name
        // matches are sent through the control's setLookUpListValue method.
        if (StringUtils.isBlank(evt.getData())) {
            this.updateClientData(ROOT_EXPENSE_ITEM_ID, false);
        } else {
            String name = (String)evt.getData();
            List<Map<String, Object>> dataList = this.queryExpenseItemDataByName(name);
            Map<String, Object> dataMap = new HashMap(1);
            dataMap.put("data", dataList);
            IClientViewProxy proxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
            proxy.invokeControlMethod("expenseitemmobilelist", "setLookUpListValue", new Object[]{dataMap});
        }
    }

    private List<Map<String, Object>> queryExpenseItemDataByName(String name) {
        List<Map<String, Object>> dataList = new ArrayList<>();
        // Contains match on name. Each hit gets an empty orgs list, so results cannot be drilled
        // into, and ca mirrors isleaf.
        QFilter nameFilter = new QFilter("name", "like", '%'+name+'%');
        DynamicObjectCollection expenseItemCol = this.queryExpenseItemByFilter(nameFilter);
        if (expenseItemCol == null || expenseItemCol.isEmpty()) {
            return dataList;
        }

        Iterator expenseItemIterator;
        DynamicObject expenseItem;
        Map<String, Object> dataMap;
        // The map built in the body is added in the loop's update step, after each iteration.
        for(expenseItemIterator = expenseItemCol.iterator(); expenseItemIterator.hasNext(); dataList.add(dataMap)) {
            expenseItem = (DynamicObject)expenseItemIterator.next();

            dataMap = new HashMap();
            dataMap.put("id", expenseItem.getString("id"));
            dataMap.put("name", expenseItem.getString("name"));
            dataMap.put("orgs", new ArrayList(0));
            dataMap.put("ca", expenseItem.getBoolean("isleaf"));
        }
        return dataList;
    }
}
