/*
 * Keeps the trip requisition's cost-share entry in step with its travelers, and applies input
 * rules while the multiple-cost-center flag is on. On every field change, propertyChanged reads
 * the multiple-cost-center and multiple-traveler flags and sets the share row fields to required
 * or optional. It then either rebuilds rows through addMultiEntryRow, clears rows or fields, or
 * refreshes the total label. A click on the refresh button takes the same rebuild path.
 * beforeF7Select limits the cost center and department lookups to the cost-bearing company, and
 * setAmountLabel sums the row amounts into a label.
 */
package yrpg.fi.em.plugin.form;

import com.alibaba.druid.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isc.util.misc.StringUtil;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * Cost sharing entries of the trip requisition.
 */
public class TripReqCostShareFormPlugin extends AbstractFormPlugin implements Plugin, BeforeF7SelectListener {

    // share entry key
    private static String COST_SHARE_ENTRY_NAME = "yrpg_shareinfoentry";

    // multiple cost centers flag
    private static String IS_MUL_COST_CENTER_NAME = "yrpg_ismultcostcenter";

    // travelers basedata key
    private static String MULTI_TRAVELERS = "travelers";

    // trip entry
    private static String TRI_PENTRY = "tripentry";

    // multiple travelers flag
    private static String IS_TRAVELERS = "istravelers";

    // cost bearing company
    private static String COST_COMPANY = "costcompany";

    // share cost center key
    private static String SHARE_COST_CENTER = "yrpg_costcenter";

    // cost center key
    private static String COST_CENTER = "std_costcenter";

    // share amount
    private static String AMOUNT = "yrpg_amount";

    // no history flag
    private static String IS_NO_HISTORY = "yrpg_isnohistory";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Every newly created bill starts with this flag set to true.
        this.getModel().setValue(IS_NO_HISTORY, true);

        // clear the share entry on a new bill
        this.getView().getModel().deleteEntryData(COST_SHARE_ENTRY_NAME);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // refresh share rows from the travelers
        Control button = this.getView().getControl("yrpg_getcoshare");
        // The refresh button is optional on the form, so its listener is added only when the
        // control exists.
        if (button != null) {
            ((Button)button).addClickListener(this);
        }

        // share cost center F7
        BasedataEdit expenseBdp = this.getView().getControl(SHARE_COST_CENTER);
        // These two controls are used without a null check, so the form must contain both fields.
        expenseBdp.addBeforeF7SelectListener(this);

        // cost bearing department F7
        BasedataEdit deptBdp = this.getView().getControl("yrpg_dept");
        deptBdp.addBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();

        Boolean isMulCost = (Boolean)this.getModel().getValue(IS_MUL_COST_CENTER_NAME);

        Boolean isTravelers = (Boolean)this.getModel().getValue(IS_TRAVELERS);

        // cost center
        BasedataEdit expenseBdp = this.getView().getControl(SHARE_COST_CENTER);
        // traveler
        BasedataEdit tripuserBdp = this.getView().getControl("yrpg_tripuser");
        // department
        BasedataEdit deptBdp = this.getView().getControl("yrpg_dept");
        // amount
        AmountEdit amountBdp = this.getView().getControl("yrpg_amount");
        // While the flag is on, all four share row fields are required, and the changed field's
        // key picks at most one branch below.
        if (isMulCost) {
            expenseBdp.setMustInput(true);
            tripuserBdp.setMustInput(true);
            deptBdp.setMustInput(true);
            amountBdp.setMustInput(true);
            // Switching the flag on, editing travelers or changing the cost center rebuilds the
            // share rows from the current travelers.
            if (StringUtil.equals(IS_MUL_COST_CENTER_NAME, fieldKey) || StringUtil.equals(MULTI_TRAVELERS, fieldKey)
                || StringUtil.equals(COST_CENTER, fieldKey)) {
                addMultiEntryRow();
            } else if (StringUtil.equals(IS_TRAVELERS, fieldKey) && !isTravelers) {
                // Turning off multiple travelers also turns off multiple cost centers and empties
                // the share entry.
                this.getModel().setValue(IS_MUL_COST_CENTER_NAME, false);
                this.getModel().deleteEntryData(COST_SHARE_ENTRY_NAME);
            } else if (StringUtil.equals(COST_COMPANY, fieldKey)) {
                // Cost center and department lookups are filtered by company, so a new company
                // clears both fields on every share row.
                int rowCount = this.getModel().getEntryRowCount(COST_SHARE_ENTRY_NAME);
                for (int i = 0; i < rowCount; i++) {
                    this.getModel().setValue(SHARE_COST_CENTER, null, i);
                    this.getModel().setValue("yrpg_dept", null, i);
                }
            } else if (StringUtil.equals(AMOUNT, fieldKey)) {
                // Any amount edit recomputes the total label from all rows.
                setAmountLabel();
            }
        } else {
            expenseBdp.setMustInput(false);
            tripuserBdp.setMustInput(false);
            deptBdp.setMustInput(false);
            amountBdp.setMustInput(false);
            // Turning the flag off drops all share rows; changes to other fields leave the entry
            // as it is.
            if (StringUtil.equals(IS_MUL_COST_CENTER_NAME, fieldKey)) {
                this.getModel().deleteEntryData(COST_SHARE_ENTRY_NAME);
            }
        }
    }

    /**
     * Share cost center and department are filtered by the cost bearing company.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

        // Both lookups need a cost-bearing company. Without one, the user gets a tip and the
        // lookup is cancelled before any filter is built.
        if (SHARE_COST_CENTER.equals(beforeF7SelectEvent.getProperty().getName())) {
            DynamicObject costCompany = (DynamicObject)(this.getModel().getValue(COST_COMPANY));
            if (costCompany == null) {
                this.getView().showTipNotification("\u8bf7\u5148\u9009\u62e9\u8d39\u7528\u627f\u62c5\u516c\u53f8!");
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            costCenterFilter(costCompany, beforeF7SelectEvent);
        } else if ("yrpg_dept".equals(beforeF7SelectEvent.getProperty().getName())) {
            DynamicObject costCompany = (DynamicObject)this.getModel().getValue(COST_COMPANY);
            if (costCompany == null) {
                this.getView().showTipNotification("\u8bf7\u5148\u9009\u62e9\u8d39\u7528\u627f\u62c5\u516c\u53f8!");
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            deptFilter(costCompany, beforeF7SelectEvent);
        }
    }

    @Override
    public void click(EventObject evt) {
        // Only the refresh button registers this plugin as a click listener, so the source is
        // expected to be a Control.
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        // refresh share rows from the travelers
        if (StringUtils.equals(key, "yrpg_getcoshare")) {
            Boolean isMulCost = (Boolean)this.getModel().getValue(IS_MUL_COST_CENTER_NAME);
            // The refresh rebuilds rows only while multiple cost centers are enabled.
            if (isMulCost) {
                addMultiEntryRow();
            }
        }
    }

    private void addMultiEntryRow() {
        // Passing true loads the full bill, including the trip entries read below.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        dataEntity.getBoolean(IS_MUL_COST_CENTER_NAME);
        DynamicObjectCollection tripEntries = dataEntity.getDynamicObjectCollection(TRI_PENTRY);
        List<Long> multiTravelersId = new ArrayList<>();
        // Each trip entry holds a multi-select travelers field, and fbasedataid.id gives the
        // traveler id. For example, trips with {1,2} and {2,3} collect [1,2,2,3], and the next
        // step reduces this to [1,2,3].
        for (DynamicObject tripEntry : tripEntries) {
            // traveler ids of every trip
            multiTravelersId.addAll(tripEntry.getDynamicObjectCollection(MULTI_TRAVELERS).stream()
                .map(dr -> dr.getLong("fbasedataid.id")).collect(Collectors.toList()));
        }
        // distinct travelers
        multiTravelersId = multiTravelersId.stream().distinct().collect(Collectors.toList());
        // travelers already in the share entry
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(COST_SHARE_ENTRY_NAME);
        // With no existing rows, every distinct traveler gets a new row.
        if (entryEntity != null && entryEntity.size() > 0) {
            List<Long> entryTripUserIds =
                entryEntity.stream().map(dr -> dr.getLong("yrpg_tripuser.id")).collect(Collectors.toList());
            // Two set differences are computed here. For share rows {2,4} and travelers {1,2,3},
            // listACopy becomes {4} (rows to drop) and multiTravelersId becomes {1,3} (rows to
            // add).
            List<Long> listACopy = new ArrayList<Long>(entryTripUserIds);
            listACopy.removeAll(multiTravelersId);
            multiTravelersId.removeAll(entryTripUserIds);
            ArrayList<DynamicObject> deleteTripUsers = new ArrayList<>();
            // remove rows of travelers no longer on the trip, and rows without a traveler
            for (Long deleteTripUser : listACopy) {
                // Rows with no traveler are collected once for each stale id, so they are removed
                // only when at least one stale traveler exists.
                for (DynamicObject object : entryEntity) {
                    if (object.getDynamicObject("yrpg_tripuser") != null) {
                        if (object.getDynamicObject("yrpg_tripuser").getLong("id") == deleteTripUser) {
                            deleteTripUsers.add(object);
                        }
                    } else {
                        deleteTripUsers.add(object);
                    }
                }
            }
            // Rows are removed after both loops finish, so the collection is not changed while it
            // is being iterated.
            entryEntity.removeAll(deleteTripUsers);
        }

        // add rows for new travelers
        for (Long id : multiTravelersId) {

            // New rows get only the traveler; cost center, department and amount are left for the
            // user to fill in.
            int rowIndex = this.getModel().createNewEntryRow(COST_SHARE_ENTRY_NAME);
            this.getModel().setValue("yrpg_tripuser", id, rowIndex);

        }

        // refresh the entry
        DynamicObjectCollection collection = this.getModel().getEntryEntity(COST_SHARE_ENTRY_NAME);
        // Rows were removed straight from the collection, so the model cache and the entry view
        // are refreshed to show both the removals and the additions.
        this.getModel().updateEntryCache(collection);
        this.getView().updateView(COST_SHARE_ENTRY_NAME);
    }

    /**
     * Only cost centers of the cost bearing company.
     */
    private void costCenterFilter(DynamicObject costCompany, BeforeF7SelectEvent beforeF7SelectEvent) {

        // Fetches the ids of every cost center whose accounting org is the cost-bearing company.
        DynamicObjectCollection costCenters = QueryServiceHelper.query("bos_costcenter", "id",
            new QFilter("accountorg.id", "=", costCompany.getLong("id")).toArray());

        List<Long> ids = costCenters.stream().map(dr -> dr.getLong("id")).collect(Collectors.toList());

        QFilter qFilter = new QFilter("id", "in", ids.toArray());

        ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        // The id filter is added to the lookup's existing filters, not put in their place.
        showParameter.getListFilterParameter().getQFilters().add(qFilter);
    }

    /**
     * Only departments under the cost bearing company.
     */
    private void deptFilter(DynamicObject costCompany, BeforeF7SelectEvent beforeF7SelectEvent) {

        // If the company has no structure row in view "01", this stays empty and the like pattern
        // becomes "%%", which matches every name in that view.
        String companyLongName = "";
        // full name of the company in org view "01"
        DynamicObject org =
            BusinessDataServiceHelper.loadSingle("bos_org", new QFilter[]{new QFilter("id", "=", costCompany.getLong("id"))});
        DynamicObjectCollection structure = org.getDynamicObjectCollection("structure");
        for (DynamicObject dynamicObject : structure) {

            // The first structure row whose view number is "01" supplies the full name.
            if ("01".equals(dynamicObject.getDynamicObject("view").getString("number"))) {

                companyLongName = dynamicObject.getString("fullname");

                break;
            }
        }

        // org view
        QFilter qFilter = new QFilter("structure.fullname", "like", "%" + companyLongName + "%");
        // Together, the two conditions keep orgs in view "01" whose full name contains the
        // company's full name as a substring.
        qFilter = qFilter.and(new QFilter("structure.view.number", "=", "01"));

        ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        // setFilter replaces the lookup's filter, unlike the cost center lookup, which adds to it.
        showParameter.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * Shows the total share amount.
     */
    private void setAmountLabel() {
        Control control = this.getView().getControl("yrpg_labelap1");
        if (control != null) {
            // A null amount counts as zero. For example, rows of 100, null and 50.5 give 150.5,
            // and the label shows it after a fixed currency prefix.
            BigDecimal amount = BigDecimal.ZERO;
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(COST_SHARE_ENTRY_NAME);
            if (entryEntity != null && entryEntity.size() > 0) {
                for (DynamicObject object : entryEntity) {
                    amount =
                        amount.add((object.getBigDecimal(AMOUNT) == null) ? BigDecimal.ZERO : object.getBigDecimal(AMOUNT));
                }
            }
            ((Label)control).setText("\uffe5" + amount.doubleValue());
        }
    }
}
