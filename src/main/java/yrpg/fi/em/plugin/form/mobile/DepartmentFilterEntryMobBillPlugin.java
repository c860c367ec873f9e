/*
 * Runs inside a child mobile form whose parent view holds the bill. The parent's entity type name
 * selects a yrpg_expensefilt record naming the department, company and entry fields and carrying
 * two head flags. registerListener hooks this plugin onto the configured department control so
 * that beforeF7Select can limit that picker to organisations under the chosen company, passing
 * their ids as the "range" custom parameter. propertyChanged clears the current row's department
 * and cost centre when the company changes and neither flag is set. Each handler reloads the
 * configuration record; nothing is kept between calls.
 */
package yrpg.fi.em.plugin.form.mobile;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DepartmentFilterEntryMobBillPlugin extends AbstractMobBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The configuration is keyed by the parent bill's type, not by this child form's own type.
        IDataModel model=this.getView().getParentView().getModel();
        //获取单据类型的编码
        String formId = model.getDataEntityType().toString();
        //得到费用过滤表实例化对象
        DynamicObject base=BusinessDataServiceHelper.loadSingle("yrpg_expensefilt", new QFilter[]{new QFilter("number", "=", formId)});
        if (base!=null) {
            //所需标识字段
            String depIdentifying=base.getString("yrpg_department");
            BasedataEdit edit=(BasedataEdit) this.getControl(depIdentifying);
            // Without this registration, beforeF7Select is never called for the department field.
            edit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        //获取单据类型的编码
        String formId = this.getView().getParentView().getModel().getDataEntityType().toString();
        //得到费用过滤表实例化对象
        DynamicObject base=BusinessDataServiceHelper.loadSingle("yrpg_expensefilt", new QFilter[]{new QFilter("number", "=", formId)});
        if (base!=null) {
            //所需标识字段
            String depIdentifying=base.getString("yrpg_department");
            String comIdentifying=base.getString("yrpg_company");
            boolean ifcomhead=base.getBoolean("yrpg_ifcompanyhead");
            boolean ifdephead=base.getBoolean("yrpg_ifdepartmenthead");
            //判断所改变的字段是否为公司
            if(comIdentifying.equals(e.getProperty().getName())){
                //获取当前数据实体
                this.getModel().getDataEntity(true);
                //判断用户是不是分公司、部门负责人
                if(!ifcomhead&&!ifdephead){
                	String entryIdentifying=base.getString("yrpg_entry");
                	//当前分录行
                	int index=this.getModel().getEntryCurrentRowIndex(entryIdentifying);
                    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryIdentifying);
                    // Rows are matched against the current index by seq, which counts from 1; for
                    // example, current row index 2 selects the row whose seq is 3.
                    for(DynamicObject row:entryEntity) {
                        //判断当前行
                        if(index==row.getInt("seq")-1) {
                        	//清空部门、成本中心
                        	row.set(depIdentifying, null);
                        	//通过单据编号判断单据类型，设置不同的成本中心字段
                        	if("er_contractbill".equals(formId)) {
                        		// The cost centre field name depends on the bill type; for any
                        		// other bill type only the department is cleared.
                        		row.set("entrycostcenter", null);
                        	}else if("er_applyprojectbill".equals(formId)){
                        		row.set("std_entrycostcenter", null);
                        	}
                        }
                    }
                }
                // Refreshes whenever the company changed, even when the flags skip the clearing.
                this.getView().updateView();
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        //获取点击控件的标识
        String fieldName = beforeF7SelectEvent.getProperty().getName();
        //获取父页面模型
        IDataModel model=this.getView().getParentView().getModel();
        //获取单据类型的编码
        String formId = model.getDataEntityType().toString();
        //得到费用过滤表实例化对象
        DynamicObject base=BusinessDataServiceHelper.loadSingle("yrpg_expensefilt", new QFilter[]{new QFilter("number", "=", formId)});
        if (base!=null) {
            //所需标识字段
            String depIdentifying=base.getString("yrpg_department");
            String comIdentifying=base.getString("yrpg_company");
            boolean ifcomhead=base.getBoolean("yrpg_ifcompanyhead");
            // The two flags choose the branch: company-head-only reads the company from the parent
            // bill header, neither flag reads it from the current entry row, and any other
            // combination leaves the picker unfiltered.
            boolean ifdephead=base.getBoolean("yrpg_ifdepartmenthead");
            //判断是否是部门字段出发的F7事件
            if(depIdentifying.equals(fieldName)){
                //如果当前用户为分公司负责人
                if(ifcomhead&&!ifdephead){
                    //获取当前界面公司的值
                    DynamicObject value = (DynamicObject)model.getValue(comIdentifying);
                    if(value!=null){
                        String long_name= "";
                        //获取机构的名称
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bos_org", new QFilter[]{new QFilter("id", "=",value.getLong("id"))});
                        DynamicObjectCollection dync = dynamicObject.getDynamicObjectCollection("structure");
                        Iterator iterator =dync.iterator();
                        // Only the first structure record's full name is used; any others are
                        // ignored.
                        if (iterator.hasNext()) {
                            DynamicObject next = (DynamicObject) iterator.next();
                            long_name=next.getString("fullname");

                        }

                        // A contains match on the full name; for example, "Group/East" also
                        // matches "Group/East/Sales", so child organisations are included.
                        QFilter filter_house = new QFilter("structure.fullname", "like", "%"+long_name+"%");
                        List<Long> ids = new ArrayList<>();
                        DynamicObject[] load = BusinessDataServiceHelper.load("bos_org","id",new QFilter[]{filter_house});
                        for (DynamicObject dynamicObject2 : load) {
                            ids.add(dynamicObject2.getLong("id"));
                        }

                        // The picker receives the ids under the "range" key; when the company is
                        // null, no range is set.
                        beforeF7SelectEvent.getFormShowParameter().setCustomParam("range",ids);
                    }
                } else if(!ifcomhead&&!ifdephead) {
                	// This branch differs from the one above only in taking the company from the
                	// current entry row of this form rather than from the parent header.
                	String entryIdentifying=base.getString("yrpg_entry");
                	//当前分录行
                	int index=this.getModel().getEntryCurrentRowIndex(entryIdentifying);
                	//获取当前分录行公司的值
                    DynamicObject value = (DynamicObject)this.getModel().getValue(comIdentifying,index);
                    if(value!=null) {
                    	 String long_name= "";
                         //获取机构的名称
                         DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bos_org", new QFilter[]{new QFilter("id", "=",value.getLong("id"))});
                         DynamicObjectCollection dync = dynamicObject.getDynamicObjectCollection("structure");
                         Iterator iterator =dync.iterator();
                         if (iterator.hasNext()) {
                             DynamicObject next = (DynamicObject) iterator.next();
                             long_name=next.getString("fullname");

                         }

                         QFilter filter_house = new QFilter("structure.fullname", "like", "%"+long_name+"%");
                         List<Long> ids = new ArrayList<>();
                         DynamicObject[] load = BusinessDataServiceHelper.load("bos_org","id",new QFilter[]{filter_house});
                         for (DynamicObject dynamicObject2 : load) {
                             ids.add(dynamicObject2.getLong("id"));
                         }
                         // Same range hand-off as the company-head branch.
                         beforeF7SelectEvent.getFormShowParameter().setCustomParam("range",ids);
                    }
                }
            }
        }
    }
}
