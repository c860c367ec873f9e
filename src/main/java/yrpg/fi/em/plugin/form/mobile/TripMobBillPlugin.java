/*
 * Controls the travelers field of a mobile trip child form based on the parent form's yrpg_type
 * number. For er_tripreqbill_WB, a new form copies travelers from the parent. When travelers is
 * picked, the selection list is filtered against the enabled admin org numbered WBRY: WB types
 * show only users in that org, and NB types show only users outside it.
 */
package yrpg.fi.em.plugin.form.mobile;

import java.util.EventObject;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TripMobBillPlugin extends AbstractMobBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit activityitem = (BasedataEdit) this.getControl("travelers");
        // Registering this plugin as the F7 listener on travelers is what makes beforeF7Select run
        // for that field.
        activityitem.addBeforeF7SelectListener(this);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView parentView = this.getView().getParentView();
        IDataModel parentModel = parentView.getModel();
        DynamicObject type = (DynamicObject) parentModel.getValue("yrpg_type");
        // Travelers are copied only for the WB type; other types or a missing parent type leave
        // the field empty.
        if (type != null && "er_tripreqbill_WB".equals(type.getString("number"))){
            IDataModel dataModel = this.getView().getModel();
            dataModel.setValue("travelers", parentModel.getValue("travelers"));
        }

    }

    // 基础资料过滤
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Only the travelers lookup is filtered; other F7 fields open unchanged.
        String fieldKey = e.getProperty().getName();
        if (StringUtils.equals(fieldKey, "travelers") ) {
            IFormView parentView = this.getView().getParentView();
            IDataModel parentModel = parentView.getModel();
            DynamicObject type = (DynamicObject) parentModel.getValue("yrpg_type");
            QFilter enableFilter = new QFilter("enable", "=", "1");
            QFilter nameFilter = new QFilter("number", "=", "WBRY");
            QFilter[] dptfilters = {enableFilter,nameFilter};
            DynamicObject[] dptInfo = BusinessDataServiceHelper.load(
                    "bos_adminorg",
                    "*",
                    dptfilters,
                    null);
            // If the parent type is unset or no enabled WBRY org exists, no filter is applied and
            // the full list is shown. Only the first org returned is used.
            if (type != null&&dptInfo!=null&&dptInfo.length>0){
                DynamicObject dpt = dptInfo[0];
                String number = dpt.getString("number");
                String id = dpt.getString("id");
                ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
                if("er_tripreqbill_WB".equals(type.getString("number"))){
                    // setFilter sets the list filter on the user's department entry rows, so WB
                    // shows users with a department numbered WBRY and NB excludes them. Any other
                    // type number adds no filter.
                    showParameter.getListFilterParameter().setFilter(new QFilter("entryentity.dpt.number","=",number));
                }else if("er_tripreqbill_NB".equals(type.getString("number"))){
                    showParameter.getListFilterParameter().setFilter(new QFilter("entryentity.dpt.number","!=",number));
                }
            }
        }
    }


}
