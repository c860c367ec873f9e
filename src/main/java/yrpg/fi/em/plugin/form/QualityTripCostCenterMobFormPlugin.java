/*
 * Applies the QualityTripCostCenterFormPlugin rules to a form that submits through a control keyed
 * submit instead of a toolbar item. yrpg_product is shown or hidden from the budget type number
 * and from whether the cost center number is listed in yrpg_quality_costcenter with status C and
 * enable 1. A submit click is refused when the product is empty for a listed cost center under
 * type LX001. propertyChanged and afterBindData drive visibility and beforeClick guards the
 * submit, each with its own identical lookup.
 */
package yrpg.fi.em.plugin.form;

import com.alibaba.druid.util.StringUtils;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

public class QualityTripCostCenterMobFormPlugin  extends AbstractFormPlugin implements Plugin{

    @Override
    public void registerListener(EventObject e) {
        // The key registered here must match the key tested in beforeClick, or the submit check
        // never runs.
        this.addClickListeners("submit");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 获取当前改变的是哪个字段
        IDataEntityProperty entity = e.getProperty();
        // Reacts only to budget type or cost center changes. A missing reference yields a null
        // number, which fails the LX001 test or is used as the filter value.
        if ("yrpg_bgtype".equals(entity.getName())||"std_costcenter".equals(entity.getName())) {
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
            // Any non-empty result counts as membership; the loaded fields themselves are not
            // read.
            DynamicObject[] qualityCostCenter = BusinessDataServiceHelper.load("yrpg_quality_costcenter",
                    "number,yrpg_costcenter.number,yrpg_costcenter.name",
                    new QFilter[]{costcenterFilter,statusFilter,enableFilter});
            // 预算类型为【内线】且该成本中心属于质量信息化成本中心，则产品字段显示
            if ("LX001".equals(bgtype) && qualityCostCenter.length > 0) {
                this.getView().setVisible(true, "yrpg_product");
            } else if ("LX001".equals(bgtype) && qualityCostCenter.length == 0) {
                // LX001 with no listed cost center is the only combination that hides the field
                // here; every other combination shows it.
                this.getView().setVisible(false, "yrpg_product");
            } else {
                this.getView().setVisible(true, "yrpg_product");
            }
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // BeforeClickEvent gives the clicked control as its source, and its key tells which button
        // fired.
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if(StringUtils.equals(key, "submit")) {
            // 获取当前单据数据
            DynamicObject bill = this.getModel().getDataEntity();
            // 获取预算类型
            String bgtype = bill.getDynamicObject("yrpg_bgtype") != null ?
                    bill.getDynamicObject("yrpg_bgtype").getString("number") : null;
            // 当预算类型为【内线】时，校验产品字段是否为空
            if ("LX001".equals(bgtype)) {
                // 获取成本中心
                String costCenterNumber = bill.getDynamicObject("std_costcenter") != null ?
                        bill.getDynamicObject("std_costcenter").getString("number") : null;
                // 校验该成本中心是否属于质量信息化成本中心
                QFilter costcenterFilter = new QFilter("yrpg_costcenter.number", "=", costCenterNumber);
                QFilter statusFilter = new QFilter("status", "=", "C");
                QFilter enableFilter = new QFilter("enable", "=", "1");
                // Queried only when the type is LX001, so other budget types never look up the
                // cost center records on submit.
                DynamicObject[] qualityCostCenter = BusinessDataServiceHelper.load("yrpg_quality_costcenter",
                        "number,yrpg_costcenter.number,yrpg_costcenter.name",
                        new QFilter[]{costcenterFilter, statusFilter, enableFilter});
                // 若该成本中心属于【质量信息化成本中心】且产品字段为空，则提示报错
                if(qualityCostCenter.length > 0 && bill.getDynamicObject("yrpg_product") == null) {
                    // Interrupts the submit click with this message when type is LX001, the cost
                    // center is listed and no product is chosen.
                    throw new KDBizException("预算类型为内线时，该成本中心属于质量信息化成本中心，产品字段必填！");
                }
            }
        }
    }

    /**
     * Repeats the visibility rule when the form's data is bound. For types other than LX001 the
     * field's visibility is left unchanged.
     */
    @Override
    public void afterBindData(EventObject e) {
        // 获取当前单据数据
        DynamicObject bill = this.getModel().getDataEntity();
        // 获取预算类型
        String bgtype = bill.getDynamicObject("yrpg_bgtype") != null ?
                bill.getDynamicObject("yrpg_bgtype").getString("number") : null;
        // 预算类型为【内线】时
        if ("LX001".equals(bgtype)) {
            // 获取成本中心
            String costCenterNumber = bill.getDynamicObject("std_costcenter") != null ?
                    bill.getDynamicObject("std_costcenter").getString("number") : null;
            // 校验该成本中心是否属于质量信息化成本中心
            QFilter costcenterFilter = new QFilter("yrpg_costcenter.number", "=", costCenterNumber);
            QFilter statusFilter = new QFilter("status", "=", "C");
            QFilter enableFilter = new QFilter("enable", "=", "1");
            DynamicObject[] qualityCostCenter = BusinessDataServiceHelper.load("yrpg_quality_costcenter",
                    "number,yrpg_costcenter.number,yrpg_costcenter.name",
                    new QFilter[]{costcenterFilter,statusFilter,enableFilter});
            // 若该成本中心属于【质量信息化成本中心】，则产品字段显示，否则隐藏
            if(qualityCostCenter.length > 0) {
                this.getView().setVisible(true, "yrpg_product");
            } else {
                this.getView().setVisible(false, "yrpg_product");
            }
        }
    }
}
