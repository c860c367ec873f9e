/*
 * Mobile-form counterpart of the submit check. When btn_save is clicked on a bill whose
 * yrpg_bgtype number is LX001, the click is rejected if any entry row whose cost center is listed
 * in a yrpg_quality_costcenter record with status C and enable 1 has no yrpg_product. Entry rows
 * are read through the model's entry-entity accessor rather than from the data entity.
 */
package yrpg.fi.em.plugin.form;

import com.alibaba.druid.util.StringUtils;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

public class QualityCostCenterMobFormPlugin extends AbstractMobFormPlugin implements Plugin {

    @Override
    public void registerListener(EventObject e) {
        // Only btn_save is registered, so it is the only control that reaches beforeClick here.
        this.addClickListeners("btn_save");
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // The event source is cast to Control to read its key, and only the btn_save key triggers
        // the check.
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if (StringUtils.equals(key, "btn_save")) {
            String dataEntityType = this.getModel().getDataEntityType().getName();
            String costCenterType = "";
            if("er_contractbill".equals(dataEntityType)){
                costCenterType = "entrycostcenter";
            }else{
                costCenterType = "std_entrycostcenter";
            }
            DynamicObject bill = this.getModel().getDataEntity();
            String bgtype = bill.getDynamicObject("yrpg_bgtype") != null ? bill.getDynamicObject("yrpg_bgtype").getString("number") : null;
            if ("LX001".equals(bgtype)) {
                DynamicObjectCollection entityList = this.getModel().getEntryEntity("expenseentryentity");
                // Numbers of rows that have a cost center feed the in filter; empty rows are left
                // out and can never match below.
                List<String> costcenterList = new ArrayList<>();
                for (DynamicObject entityBill : entityList) {
                    DynamicObject costCenter = entityBill.getDynamicObject(costCenterType);
                    if (costCenter != null) {
                        costcenterList.add(costCenter.getString("number"));
                    }
                }
                QFilter costcenterFilter = new QFilter("yrpg_costcenter.number", "in", costcenterList);
                QFilter statusFilter = new QFilter("status", "=", "C");
                QFilter enableFilter = new QFilter("enable", "=", "1");
                DynamicObject[] qualityCostCenter = BusinessDataServiceHelper.load("yrpg_quality_costcenter", "number,yrpg_costcenter.number,yrpg_costcenter.name", new QFilter[]{costcenterFilter, statusFilter,enableFilter});
                for (DynamicObject entityBill : entityList) {
                    int seq = entityBill.getInt("seq");
                    DynamicObject entityCostCenter = entityBill.getDynamicObject(costCenterType);
                    for (DynamicObject costCenter : qualityCostCenter) {
                        if (entityCostCenter!=null&&costCenter.getDynamicObject("yrpg_costcenter").getString("number").equals(entityCostCenter.getString("number"))) {
                            if(entityBill.getDynamicObject("yrpg_product")==null){
                                // The exception stops the save, and since rows are checked in
                                // entry order, the first matching row without a product is
                                // reported by its 1-based seq.
                                throw new KDBizException("预算类型为内线时，明细第"+seq+"行中成本中心属于质量信息化成本中心，产品字段必填！");
                            }

                        }
                    }

                }
            }
        }
    }
}
