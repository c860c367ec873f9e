/*
 * Restricts the choices offered by the yrpg_product lookup on the PC bill. When the budget type
 * number is LX001 and the row being edited has a cost center listed in a yrpg_quality_costcenter
 * record with status C and enable 1, the lookup list is filtered to products whose yrpg_iotype is
 * Z800. The listener is attached to the yrpg_product control in registerListener. Each time the
 * lookup opens, one query runs per entry row that has a cost center.
 */
package yrpg.fi.em.plugin.form;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * pc端产品字段选择过滤：预算类型为内线且成本中心属于质量信息化成本中心时，只能选择质量信息化产品
 */
public class QualityProductBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // Registers this plugin as the lookup listener of the yrpg_product control, so
        // beforeF7Select fires whenever its selection list is about to open.
        BasedataEdit activityitem = (BasedataEdit)this.getControl("yrpg_product");
        activityitem.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        if (StringUtils.equals(fieldKey, "yrpg_product")) {
            String dataEntityType = this.getModel().getDataEntityType().getName();
            String costCenterType = "";
            if("er_contractbill".equals(dataEntityType)){
                costCenterType = "entrycostcenter";
            }else{
                costCenterType = "std_entrycostcenter";
            }
            DynamicObject bill = this.getModel().getDataEntity();
            String bgtype = bill.getDynamicObject("yrpg_bgtype") != null ? bill.getDynamicObject("yrpg_bgtype").getString("number") : null;
            // Zero-based index of the row whose product is being picked; it is compared with seq-1
            // because seq starts at 1, so row 0 matches seq 1.
            int row = beforeF7SelectEvent.getRow();
            DynamicObjectCollection entityList = this.getModel().getEntryEntity("expenseentryentity");
            for (DynamicObject entityBill : entityList) {
                int seq = entityBill.getInt("seq");
                DynamicObject costCenter = entityBill.getDynamicObject(costCenterType);
                if ("LX001".equals(bgtype)&&costCenter!=null) {
                    QFilter costcenterFilter = new QFilter("yrpg_costcenter.number", "=", costCenter.getString("number"));
                    QFilter statusFilter = new QFilter("status", "=", "C");
                    QFilter enableFilter = new QFilter("enable", "=", "1");
                    DynamicObject[] qualityCostCenter = BusinessDataServiceHelper.load("yrpg_quality_costcenter", "number,yrpg_costcenter.number,yrpg_costcenter.name", new QFilter[]{costcenterFilter, statusFilter,enableFilter});
                    // Only the row being edited can set the filter; results for other rows do not
                    // change the list, and an unlisted edited row leaves it unfiltered.
                    if (row==seq-1&&qualityCostCenter.length>0) {
                        //过滤条件：只可选择类型为Z800的产品
                        QFilter typeFilter = new QFilter("yrpg_iotype", "=", "Z800");
                        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                        // The Z800 type condition is set on the list filter parameters of the
                        // lookup that is about to open.
                        showParameter.getListFilterParameter().setFilter(typeFilter);
                    }
                }
            }
        }
    }
}
