/*
 * Lets daily and public reimbursement bills pick records from yrpg_bfinformations in a
 * multi-select field on each expense row. The picked records are then copied into a separate info
 * entry. getFieldIDName supplies the field and entry names for the current bill type, and every
 * handler except afterBindData starts from it. The F7 list is narrowed to unused, recent records
 * of the applier that are not already picked. Changing the picks, the applier or the expense rows
 * rebuilds the info entry from ids collected across all rows by getBfinformationsBillIds and
 * written by setBfInformationValue. The yrpg_isexistbfinfo flag records whether any pick exists.
 */
package yrpg.fi.em.plugin.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 日常/对公报销单关联对公业务信息表，并将所选信息带出到对公信息分录
 */
public class BfinformationsBillFormPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

	private final String bfinformationsBillName = "yrpg_bfinformations";
	private final String expenseentryentity ="expenseentryentity";
	
	//关联的对公业务信息表中的字段
	private String bfinformationsBillNameFields = "id,yrpg_globalserialno,yrpg_acpname,yrpg_cornum,yrpg_actnum,yrpg_acctnbr,yrpg_bilmon,yrpg_bildate,yrpg_actchinam,yrpg_empnum,yrpg_trsdte,yrpg_trxtim,yrpg_oricuramt,yrpg_oricurcod,yrpg_posdate,yrpg_poscuramt,yrpg_poscurcod";
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		
		String billstatus = (String) this.getModel().getValue("billstatus");
		// The flag field is shown only when the bill status is "B".
		if (billstatus.equals("B")) {
			this.getView().setVisible(true,"yrpg_isexistbfinfo");
		}else {
			this.getView().setVisible(false,"yrpg_isexistbfinfo");
		}
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		HashMap<String, String> fieldIDNameMap = getFieldIDName();
		// Attaches the F7 listener to whichever multi-select field getFieldIDName returns for this
		// bill type.
		BasedataEdit basedataEdit = (BasedataEdit) this.getView().getControl(fieldIDNameMap.get("key"));
		basedataEdit.addBeforeF7SelectListener(this);
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String name = e.getProperty().getName(); 
		HashMap<String, String> fieldIDNameMap = getFieldIDName();
		String key = fieldIDNameMap.get("key");
		if (name.equals(key)) {
			String applierNumber = this.getApplierNumber();
			// Ids already picked on any expense row; they are excluded below so the same record
			// cannot be picked twice.
			LinkedHashSet<Long> ids = getBfinformationsBillIds(key);
			ListShowParameter showParameter=(ListShowParameter) e.getFormShowParameter();
			QFilter qFilter = new QFilter("yrpg_isuse", QCP.equals, false);
			// Keeps only records with yrpg_trsdte on or after the moment three months before now.
			qFilter.and(new QFilter("yrpg_trsdte", QCP.large_equals, this.getTheFirstThreeMonthsDate()));
			if (!applierNumber.equals("")) {
				//员工编号
				qFilter.and(new QFilter("yrpg_empnum", QCP.equals, applierNumber));
			}else {
				// Without an applier, fixed conditions replace the employee-number match instead
				// of leaving the list unfiltered.
				qFilter.and(new QFilter("yrpg_empnum", QCP.equals, "#####"));
				qFilter.and(new QFilter("createtime", QCP.is_null, null));
			}
			if (ids.size()>0) {
				qFilter.and(new QFilter("id", QCP.not_in, ids));
			}
			List<QFilter> list=new ArrayList<QFilter>();
			list.add(qFilter);
			showParameter.getListFilterParameter().setQFilters(list);
		}
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String keyName = e.getProperty().getName();
		ChangeData changeData = e.getChangeSet()[0];
		int rowIndex = changeData.getRowIndex();
		
		HashMap<String, String> fieldIDNameMap = getFieldIDName();
		String key = fieldIDNameMap.get("key");
		String bfinfoentityName = fieldIDNameMap.get("bfinfoEntityName");
		
		if(keyName.equals(key)) {
			// Ids come from every expense row, not only the changed one, so the info entry mirrors
			// all picks on the bill.
			LinkedHashSet<Long> ids = this.getBfinformationsBillIds(keyName);
			//如果没有数据
			if (ids.size() == 0) {
				// With no picks left, the info entry is emptied, the flag is cleared and no query
				// runs.
				this.getModel().deleteEntryData(bfinfoentityName);
				this.getModel().setValue("yrpg_isexistbfinfo", false);
				return;
			}
			//如果找到数据
			this.getModel().setValue("yrpg_isexistbfinfo", true);
			DynamicObjectCollection bills = QueryServiceHelper.query(bfinformationsBillName, bfinformationsBillNameFields, 
					new QFilter[] {new QFilter("id", QCP.in, ids)});
			this.setBfInformationValue(bfinfoentityName, bfinformationsBillNameFields, bills, ids);
		}
		
		if (keyName.equals("applier")) {
			DynamicObjectCollection entity = this.getModel().getEntryEntity(expenseentryentity);
			if (entity==null || entity.size() ==0) {
				return;
			}
			// Changing the applier clears the picks on every row, because those picks were
			// filtered by the previous applier's employee number.
			for (int i = 0; i < entity.size(); i++) {
				this.getModel().setValue(key, null, i);
			}
			this.getView().updateView(expenseentryentity);
		}
	}

	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);
		//先删除分录，如果是从表全删除
		//找对公业务信息表分录还是空，如果不是空还是全删除
		String expenseentryentityName = e.getEntryProp().getName();
		if (expenseentryentityName.equals(expenseentryentity)) {
			HashMap<String, String> fieldIDNameMap = getFieldIDName();
			String bfinfoEntityName = fieldIDNameMap.get("bfinfoEntityName");
			String key = fieldIDNameMap.get("key");
			
			DynamicObjectCollection entity = this.getModel().getEntryEntity(bfinfoEntityName);
			// An empty info entry means there is nothing to rebuild after the row delete.
			if (entity.size() == 0) {
				return;
			}
			this.getModel().deleteEntryData(bfinfoEntityName);
			// After clearing, the entry is rebuilt from the picks on the remaining rows; if none
			// remain, it stays empty.
			LinkedHashSet<Long> ids = this.getBfinformationsBillIds(key);
			if (ids.size()>0) {
				DynamicObjectCollection bills = QueryServiceHelper.query(bfinformationsBillName, bfinformationsBillNameFields, 
						new QFilter[] {new QFilter("id", QCP.in, ids)});

				this.setBfInformationValue(bfinfoEntityName, bfinformationsBillNameFields, bills, ids);
			}
		}
	}

	/**
	 * 获取三个月前的日期
	 * @return
	 */
	public Date getTheFirstThreeMonthsDate(){
		Calendar calendar = Calendar.getInstance();
        // Calendar.add moves the month back, keeps the time of day, and clamps the day when the
        // earlier month is shorter.
        calendar.add(Calendar.MONTH, -3);
		Date threeMonthsAgo = calendar.getTime();
		return threeMonthsAgo;
	}

	/**
	 * 对公业务信息表里找到数据设置到对公信息分录表
	 * @param bills
	 * @param ids 
	 */
	public void setBfInformationValue(String bfinfoentityName,String fields,DynamicObjectCollection bills, LinkedHashSet<Long> ids) {
		// Clears first so that each call replaces the entry instead of appending to it.
		this.getModel().deleteEntryData(bfinfoentityName);
		ArrayList<String> list = new ArrayList<String>(Arrays.asList(fields.split(",")));
		list.remove("id");
		// Looping over ids first makes row order follow pick order, not query order: ids [7, 3]
		// with query rows [3, 7] give rows for 7 then 3. An id with no returned record adds no
		// row.
		for (Long id : ids) {
			for (DynamicObject bill : bills) {
				if (bill.getLong("id")== id) {
					int index = this.getModel().createNewEntryRow(bfinfoentityName);
					for (String field : list) {
						this.getModel().setValue(field, bill.get(field),index);
					}
				}
			}
		}
		this.getView().updateView(bfinfoentityName);
	}
	
	/**
	 * 获取对公业务信息表id
	 * @return
	 */
	public LinkedHashSet<Long> getBfinformationsBillIds(String key){
		DynamicObjectCollection entity = this.getModel().getEntryEntity(expenseentryentity);
		if (entity.size() == 0) {
			return new LinkedHashSet<Long>();
		}
		LinkedHashSet<Long> ids = new LinkedHashSet<Long>();
		// Each multi-select value is a row whose fbasedataid holds the picked record; the set
		// drops duplicates and keeps first-seen order, so rows picking {A,B} and {B,C} give
		// [A,B,C].
		for (DynamicObject row : entity) {
			DynamicObjectCollection collection = row.getDynamicObjectCollection(key);
			if (collection.size() == 0) {
				continue;
			}
			for (DynamicObject fbasedata : collection) {
				DynamicObject fbasedataid = fbasedata.getDynamicObject("fbasedataid");
				if (fbasedataid != null) {
				    String numer=	fbasedataid.getString("number");
				    long id = fbasedataid.getLong("id");
					ids.add(id);
				}
			}
		}
		return ids;
	}
	
	/**
	 * 根据日常和对公报销单返回对公信息分录名称和关联字段标识
	 * @return
	 */
	public HashMap<String, String> getFieldIDName(){
		String billName = this.getModel().getDataEntityType().getName();
		String bfinfoEntityName = "";
		String key = "";
		// Any other bill type leaves both names as empty strings.
		if (billName.equals("er_dailyreimbursebill")) {
			bfinfoEntityName = "yrpg_bfinfoentity";
			key = "yrpg_bfinfos";
		}
		if (billName.equals("er_publicreimbursebill")) {
			bfinfoEntityName = "yrpg_bfinfoentitys";
			key = "yrpg_bfinfog";
		}
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("bfinfoEntityName", bfinfoEntityName);
		hashMap.put("key",key );
		return hashMap;
	}
	
	/**
	 * Returns "" when no applier is set, which beforeF7Select checks for.
	 */
	public String getApplierNumber() {
		DynamicObject applier = (DynamicObject) this.getModel().getValue("applier");
		if (applier!=null) {
			String number = applier.getString("number");
			return number;
		}
		return "";
	}
	
}
