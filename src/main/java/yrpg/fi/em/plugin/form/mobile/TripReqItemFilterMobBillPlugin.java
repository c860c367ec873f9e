/*
 * Restricts the trip expense item picker on a mobile trip request by the bill's type.
 * registerListener attaches this plugin to the field's editor, and beforeF7Select then runs each
 * time that picker opens. For two type numbers it hides one expense item by its number.
 */
package yrpg.fi.em.plugin.form.mobile;

import java.util.EventObject;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class TripReqItemFilterMobBillPlugin extends AbstractMobBillPlugIn implements BeforeF7SelectListener{
	public void registerListener(EventObject e) {
        super.registerListener(e);
        // The plugin registers itself as the listener, so beforeF7Select below is called whenever
        // this field's lookup list is about to open.
        BasedataEdit basedataEdit = this.getControl("yrpg_tripexpenseitem");
        basedataEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String name = e.getProperty().getName();
        if ("yrpg_tripexpenseitem".equals(name)){
            // 按申请单类型排除对应的费用项目
            DynamicObject typeobj = (DynamicObject) this.getModel().getValue("yrpg_type");
            // With no type chosen, or a type number other than the two below, no filter is set and
            // the full item list shows.
            if (typeobj != null){
                String typeNumber = typeobj.getString("number");
                if ("er_tripreqbill_NB".equals(typeNumber)){
                    QFilter filter = new QFilter("number", "!=", "EXP014.005");
                    ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
                    // The condition is put on the list's show parameter, so it applies to the
                    // picker list before it is displayed.
                    formShowParameter.getListFilterParameter().setFilter(filter);//设置过滤条件
                }else if ("er_tripreqbill_WB".equals(typeNumber)){
                    QFilter filter = new QFilter("number", "!=", "EXP014.012");
                    ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
                    formShowParameter.getListFilterParameter().setFilter(filter);//设置过滤条件
                }
            }
        }
    }
}
