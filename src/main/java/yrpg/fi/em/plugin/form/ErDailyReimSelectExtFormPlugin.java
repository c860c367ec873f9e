/*
 * Fills the selection dialog's entry with open daily loan bill lines the user can pick for
 * write-off. afterCreateNewData copies the write-off type from the dialog's parameters. It then
 * calls getBillList, which joins the datasets that queryEntitydata returns for each entity named
 * in "filterentity". getBillList drops rows already chosen or with zero balance, groups the rest
 * by bill, and returns them as column-to-value maps. Each map becomes one entry row.
 * queryEntitydata reads the budget type from the parent form, so the dialog must be opened from a
 * form that has yrpg_bgtype.
 */
package yrpg.fi.em.plugin.form;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.formplugin.botp.up.ErDailyReimSelectBillPlugin;
import kd.sdk.plugin.Plugin;

public class ErDailyReimSelectExtFormPlugin extends AbstractFormPlugin implements Plugin {
    private static final String BTN_OK = "btn_ok";
    private static final String BTN_CANCEL = "btn_cancel";
    private static final String ENTRY_NAME = "entryentity";
    private static final String algoKey = ErDailyReimSelectBillPlugin.class.getName();

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        model.setValue("writeofftype", this.getView().getFormShowParameter().getCustomParam("writeofftype"));
        List<Map<String, Object>> billList = this.getBillList();
        // The entry is emptied first, so the new rows are the only rows in it.
        this.getModel().setValue("entryentity", (Object)null);
        if (billList != null && !billList.isEmpty()) {
            // Because the entry was just cleared, the returned row indexes are used directly as
            // positions in billList.
            int[] rowIndexs = model.batchCreateNewEntryRow("entryentity", billList.size());

            for (int rowIndex : rowIndexs) {
                Map<String, Object> records = billList.get(rowIndex);

                for (Map.Entry<String, Object> record : records.entrySet()) {
                    // Each key is a dataset column alias, used as the entry field key, so the
                    // query aliases must match field names in the entry.
                    model.setValue(record.getKey(), record.getValue(), rowIndex);
                }
            }

        }
    }

    private List<Map<String, Object>> getBillList() {
        List<Map<String, Object>> billList = new ArrayList<>();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        List<String> entityList = (List)formShowParameter.getCustomParam("filterentity");

        // try-with-resources closes the combined DataSet after reading; a null resource is allowed
        // and simply not closed.
        try (DataSet entitydata = this.getUpEntityData(entityList)) {
            if (entitydata != null) {
                // filterbill maps a bill id in string form to the entry ids already chosen, which
                // is why the row's billid is read with getString.
                Map<String, List<Long>> custBillList = (Map)formShowParameter.getCustomParam("filterbill");
                Field[] fields = entitydata.getRowMeta().getFields();
                Iterator<Row> rowIterator = entitydata.iterator();
                Map<Long, List<Map<String, Object>>> showbillinfo = new HashMap<>();

                while (rowIterator.hasNext()) {
                    Row row = rowIterator.next();
                    List<Long> ids = custBillList.get(row.getString("billid"));
                    // 跳过已选中的分录和余额为零的分录
                    if (ids != null && ids.size() > 0 && ids.contains(row.getLong("entryid"))
                            || row.getBigDecimal("orgibalanceamount").compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }

                    // Every column of the row is copied, including the constant entrykey and
                    // formtype columns, so each map carries all the query's aliases.
                    Map<String, Object> data = new HashMap<>(10);
                    for (Field field : fields) {
                        String fieldname = field.getName();
                        data.put(fieldname, row.get(fieldname));
                    }

                    // Rows are grouped by bill id so that each bill's lines stay together in the
                    // result.
                    Long bkey = (Long)row.get("billid");
                    if (showbillinfo.get(bkey) != null) {
                        showbillinfo.get(bkey).add(data);
                    } else {
                        List<Map<String, Object>> rowList = new ArrayList<>();
                        rowList.add(data);
                        showbillinfo.put(bkey, rowList);
                    }
                }

                // The groups come out in HashMap order, so bills are not in query order, while
                // lines within one bill keep their dataset order.
                for (Map.Entry<Long, List<Map<String, Object>>> entry : showbillinfo.entrySet()) {
                    List<Map<String, Object>> entryList = entry.getValue();
                    if (entryList != null && !entryList.isEmpty()) {
                        billList.addAll(entryList);
                    }
                }
            }
        }
        return billList;
    }

    private DataSet getUpEntityData(List<String> entityList) {
        DataSet entitydata = null;

        for (String entityName : entityList) {
            if (entitydata == null) {
                entitydata = this.queryEntitydata(entityName);
            } else {
                // Datasets from several entity names are stacked with union, which needs every
                // query to return the same columns; an empty name list gives null.
                entitydata = entitydata.union(this.queryEntitydata(entityName));
            }
        }

        return entitydata;
    }

    protected DataSet queryEntitydata(String entityName) {
        DataSet upEntityDataSet = null;
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object costCompany = formShowParameter.getCustomParam("costcompany");
        Object currency = formShowParameter.getCustomParam("currency");
        Object applier = formShowParameter.getCustomParam("applier");
        DynamicObject bgtype = null;
        String bgtypenum = "";
        // The budget type comes from the form that opened this dialog; with no parent view it
        // stays unset.
        IFormView parentView = this.getView().getParentView();
        if (parentView != null){
            IDataModel model = parentView.getModel();
            bgtype = (DynamicObject) model.getValue("yrpg_bgtype");
        }
        if (bgtype != null) {
            bgtypenum = bgtype.getString("number");
        }
        // Only er_dailyloanbill is queried; any other entity name yields null.
        if (entityName.equalsIgnoreCase("er_dailyloanbill")){
            Long costCompanyId;
            // The cost company parameter can arrive as an Integer or a Long, so it is converted to
            // Long before filtering by id.
            if (costCompany instanceof Integer) {
                costCompanyId =((Integer) costCompany).longValue();
            } else {
                costCompanyId = (Long) costCompany;
            }
            QFilter costqFilter = new QFilter("costcompany.id", "=", costCompanyId);
            QFilter bgqFilter = null;
            // If the parent form gave no budget type number, the user is told to fill in the
            // budget type first.
            if ("".equals(bgtypenum)) {
                throw new KDBizException("请先填写报销单预算类型");
            } else {
                bgqFilter = new QFilter("yrpg_bgtype.number", "=", bgtypenum);
                if (currency != null) {
                    costqFilter.and("currency", "=", currency);
                }

                // The query keeps bills with status "G" and an applier or project owner matching
                // the applier parameter. It also requires expense lines with source bill id 0 and
                // a nonzero original balance, plus the cost company and budget type filters added
                // below.
                ArrayList<QFilter> qFilters = new ArrayList<>(Arrays.asList(
                        new QFilter("billstatus", "=", "G"),
                        new QFilter("applier.id", "=", applier)
                        .or(new QFilter("projectower.FBASEDATAID_id", "in", applier)), new QFilter("expenseentryentity.sourcebillid", "=", 0L),
                        new QFilter("expenseentryentity.orgiexpebalanceamount", "<>", 0)));
                qFilters.add(costqFilter);
                qFilters.add(bgqFilter);
                ErStdConfig.getApplyprojectbillRelated();
                // The column aliases here become the keys that afterCreateNewData writes into the
                // entry. entrykey and formtype are constants, so every row names its entry and
                // form type.
                upEntityDataSet = QueryServiceHelper.queryDataSet(algoKey + ".one",
                        "er_dailyloanbill",
                        "id as billid, billno, description as reason, currency.id as currency, expenseentryentity.id as entryid, 'expenseentryentity' as entrykey,expenseentryentity.entrycostdept as costdept,expenseentryentity.entrycostcompany as costcompany, expenseentryentity.expenseitem as expitem, expenseentryentity.entrycurrency as oricurrency, expenseentryentity.exchangerate as exchangerate," +
                                "expenseentryentity.orgiexpebalanceamount as orgibalanceamount, expenseentryentity.expebalanceamount as balanceamount , 'er_dailyloanbill' as formtype,applier as yrpg_applier",
                        qFilters.toArray(new QFilter[0]),
                        null);
            }

        }

        return upEntityDataSet;
    }

    private Map<String, ListSelectedRowCollection> getAllSelectRows(int[] rowIndexs) {
        IDataModel model = this.getModel();
        Map<String, ListSelectedRowCollection> returnData = new HashMap<>();
        int index = 0;

        for (int rowIndex : rowIndexs) {
            String formType = (String)model.getValue("formtype", rowIndex);
            ListSelectedRowCollection listSelectedRowCollection = returnData.get(formType);
            if (listSelectedRowCollection == null) {
                listSelectedRowCollection = new ListSelectedRowCollection();
                returnData.put(formType, listSelectedRowCollection);
            }

            ListSelectedRow listSelectedRow = new ListSelectedRow(model.getValue("billid", rowIndex), Boolean.TRUE);
            listSelectedRow.setBillNo((String)model.getValue("billno", rowIndex));
            listSelectedRow.setEntryEntityKey((String)model.getValue("entrykey", rowIndex));
            listSelectedRow.setEntryPrimaryKeyValue(model.getValue("entryid", rowIndex));
            listSelectedRow.setPageIndex(0);
            listSelectedRow.setRowKey(index++);
            listSelectedRow.setFormID(formType);
            listSelectedRowCollection.add(listSelectedRow);
        }

        return returnData;
    }
}
