/*
 * Narrows the product picker on a bill. When the budget type number is LX001 and the cost center
 * number is listed in yrpg_quality_costcenter with status C and enable 1, the yrpg_product list
 * offers only records whose yrpg_iotype is Z800. registerListener attaches this class to the
 * product field, and beforeF7Select applies the filter just before the list opens.
 */
package yrpg.fi.em.plugin.form;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class QualityTripProductBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // The control for yrpg_product is cast to BasedataEdit so a before-selection listener can
        // be attached. The key test in beforeF7Select matches events from this field.
        BasedataEdit activityitem = (BasedataEdit) this.getControl("yrpg_product");
        activityitem.addBeforeF7SelectListener(this);
    }
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        if (StringUtils.equals(fieldKey, "yrpg_product")) {
            // 获取当前单据数据
            DynamicObject bill = this.getModel().getDataEntity();
            // 获取预算类型
            String bgtype = bill.getDynamicObject("yrpg_bgtype") != null ?
                    bill.getDynamicObject("yrpg_bgtype").getString("number") : null;
            // 获取成本中心
            String costCenterNumber = bill.getDynamicObject("std_costcenter") != null ?
                    bill.getDynamicObject("std_costcenter").getString("number") : null;
            // 校验该成本中心是否属于质量信息化成本中心
            QFilter costcenterFilter = new QFilter("yrpg_costcenter.number", "=", costCenterNumber);
            QFilter statusFilter = new QFilter("status", "=", "C");
            QFilter enableFilter = new QFilter("enable", "=", "1");
            // The lookup uses the bill's current values each time the picker opens, so a changed
            // cost center or type takes effect at the next opening.
            DynamicObject[] qualityCostCenter = BusinessDataServiceHelper.load("yrpg_quality_costcenter",
                    "number,yrpg_costcenter.number,yrpg_costcenter.name",
                    new QFilter[]{costcenterFilter,statusFilter,enableFilter});
            // 若预算类型为内线且所属质量信息化成本中心
            if("LX001".equals(bgtype) && qualityCostCenter.length > 0) {
                // 只能选择内部订单类型为Z800的产品
                QFilter typeFilter = new QFilter("yrpg_iotype", "=", "Z800");
                ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                // The Z800 filter is set on the list only when both conditions hold; otherwise the
                // list opens without this restriction.
                showParameter.getListFilterParameter().setFilter(typeFilter);
            }
        }
    }
}
