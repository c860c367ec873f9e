/*
 * Fills each expense entry row's std_entrycostcenter from bos_costcentersourcemap, using the row's
 * entrycostdept number as the source data and keeping only mappings whose expdate is later than
 * now. The same lookup runs at three points: over all rows after data binding, over newly added
 * rows, and for a row whose department changes. A cost centre that is already set is never
 * overwritten, and a department with no matching mapping leaves the field empty.
 */
package yrpg.fi.em.plugin.form.mobile;

import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * 费用报销单分录部门成本中心插件
 */
public class EntryCostCenterMobBillPlugin extends AbstractMobBillPlugIn implements Plugin {
	@Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //获得明细分录
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("expenseentryentity");
        for (DynamicObject row:entryEntity) {
        	//分录行部门
        	DynamicObject entrycostdept = row.getDynamicObject("entrycostdept");
        	//成本中心
        	DynamicObject	stdEntrycostcenter = row.getDynamicObject("std_entrycostcenter");
        	// Rows with a cost centre already set, or with no department, are skipped.
        	if(stdEntrycostcenter==null&&entrycostdept!=null) {
        		//实例化条件
        		QFilter filter=new QFilter("entryentity.sourcedata.number", "=", entrycostdept.getString("number"));
        		// The expiry test uses the current time, so a mapping whose expdate is tomorrow
        		// qualifies, while one that expired yesterday is ignored.
        		filter=filter.and(new QFilter("expdate", ">", new Date()));
        		//调用函数获得数据实体
        		DynamicObject bosCostcentersourcemap = BusinessDataServiceHelper.loadSingle("bos_costcentersourcemap", new QFilter[]{filter});
        		if(bosCostcentersourcemap!=null) {
        			//获得对应的成本中心
        			row.set("std_entrycostcenter",bosCostcentersourcemap.getDynamicObject("costcenter"));
        		}
        	}
        }
        // A single refresh of the entry after all rows have been filled.
        this.getView().updateView("expenseentryentity");
    }
    
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		// Rows added to any other entry are ignored.
		if(StringUtils.equals("expenseentryentity", e.getEntryProp().getName())){
			RowDataEntity[] rowDataEntities = e.getRowDataEntities();
			for (RowDataEntity list:rowDataEntities) {
				DynamicObject entry=list.getDataEntity();
				//分录行部门
	        	DynamicObject entrycostdept = entry.getDynamicObject("entrycostdept");
	        	//成本中心
	        	DynamicObject	stdEntrycostcenter = entry.getDynamicObject("std_entrycostcenter");
	        	if(stdEntrycostcenter==null&&entrycostdept!=null) {
	        		//实例化条件
	        		QFilter filter=new QFilter("entryentity.sourcedata.number", "=", entrycostdept.getString("number"));
	        		filter=filter.and(new QFilter("expdate", ">", new Date()));
	        		//调用函数获得数据实体
	        		DynamicObject bosCostcentersourcemap = BusinessDataServiceHelper.loadSingle("bos_costcentersourcemap", new QFilter[]{filter});
	        		if(bosCostcentersourcemap!=null) {
	        			//获得对应的成本中心
	        			entry.set("std_entrycostcenter",bosCostcentersourcemap.getDynamicObject("costcenter"));
	        			// Refreshes the whole view once for each row that received a cost centre.
	        			this.getView().updateView();
	        		}
	        	}
			}
		}
	}
     
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name=e.getProperty().getName();
		// Reacts only to department edits; the changed row comes from the first entry of the
		// change set.
		if("entrycostdept".equals(name)) {
			//被更改的行号
			int index =e.getChangeSet()[0].getRowIndex();
			DynamicObject costcenter = (DynamicObject)this.getModel().getValue("std_entrycostcenter", index);
			// The cost centre is filled only when it is empty, so changing the department on a row
			// that already has a cost centre keeps the old one.
			if(costcenter==null) {
				//部门信息
				DynamicObject deptinfo=(DynamicObject) this.getModel().getValue("entrycostdept", index);
				if(deptinfo!=null) {
					//实例化条件
	        		QFilter filter=new QFilter("entryentity.sourcedata.number", "=", deptinfo.getString("number"));
	        		filter=filter.and(new QFilter("expdate", ">", new Date()));
	        		//调用函数获得数据实体
	        		DynamicObject bosCostcentersourcemap = BusinessDataServiceHelper.loadSingle("bos_costcentersourcemap", new QFilter[]{filter});
	        		if(bosCostcentersourcemap!=null) {
	        			//获得对应的成本中心
	        			DynamicObject costcenter1 = bosCostcentersourcemap.getDynamicObject("costcenter");
	        			// setValue goes through the model, so it raises its own change event for
	        			// the cost centre, which this handler ignores because it is not
	        			// entrycostdept.
	        			this.getModel().setValue("std_entrycostcenter", costcenter1, index);
	        		}
				}
				// Refreshes the entry even when no mapping was found.
				this.getView().updateView("expenseentryentity");
			}
		}
	}

}
