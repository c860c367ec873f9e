/*
 * Controls the yrpg_product field on the PC expense bill. When the bill's yrpg_bgtype number is
 * LX001, the field is shown only if some entry row's cost center is listed in a
 * yrpg_quality_costcenter record with status C and enable 1. In that case each row's product cell
 * is editable only when that row's cost center is listed, and submit is blocked when such a row
 * has no product. The cost-center column key is entrycostcenter on er_contractbill and
 * std_entrycostcenter on any other bill. Each handler collects the rows' cost-center numbers and
 * reloads the matching records on its own, so nothing is kept between calls.
 */
package yrpg.fi.em.plugin.form;

import com.alibaba.druid.util.StringUtils;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * pc端表单插件：按质量信息化成本中心控制产品字段的显示、可编辑与提交校验
 */
public class QualityCostCenterFormPlugin extends AbstractFormPlugin implements Plugin {

    @Override
    public void registerListener(EventObject e) {
        // Subscribes to item clicks on the tbmain and bar_reim toolbars; beforeItemClick acts only
        // on the bar_submit item.
        addItemClickListeners("tbmain","bar_reim");

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty entity = e.getProperty();
        // The cost-center field key differs by bill type, so it is resolved from the model's
        // entity name before it is compared with the changed property.
        String dataEntityType = this.getModel().getDataEntityType().getName();
        String costCenterType = "";
        if("er_contractbill".equals(dataEntityType)){
            costCenterType = "entrycostcenter";
        }else{
            costCenterType = "std_entrycostcenter";
        }

        // Only a change of the budget type or of an entry row's cost center triggers a refresh;
        // changes to other fields leave visibility and editability as they are.
        if ("yrpg_bgtype".equals(entity.getName())||costCenterType.equals(entity.getName())) {
            DynamicObject bill = this.getModel().getDataEntity();
            // Null when no budget type is chosen, which sends control to the final else branch
            // below.
            String bgtype = bill.getDynamicObject("yrpg_bgtype") != null ? bill.getDynamicObject("yrpg_bgtype").getString("number") : null;

            DynamicObjectCollection entityList = bill.getDynamicObjectCollection("expenseentryentity");
            List<String> costcenterList = new ArrayList<>();
            // Rows without a cost center are skipped, so the list holds numbers of filled rows
            // only; rows A, empty, B give [A, B].
            for (DynamicObject entityBill : entityList) {
                DynamicObject costCenter = entityBill.getDynamicObject(costCenterType);
                if (costCenter != null) {
                    costcenterList.add(costCenter.getString("number"));
                }
            }
            QFilter costcenterFilter = new QFilter("yrpg_costcenter.number", "in", costcenterList);
            QFilter statusFilter = new QFilter("status", "=", "C");
            QFilter enableFilter = new QFilter("enable", "=", "1");
            // Loads the quality cost-center records whose linked cost center is among the rows'
            // numbers, limited to status C and enable 1; only the linked cost-center number is
            // read from them below.
            DynamicObject[] qualityCostCenter = BusinessDataServiceHelper.load("yrpg_quality_costcenter", "number,yrpg_costcenter.number,yrpg_costcenter.name", new QFilter[]{costcenterFilter, statusFilter,enableFilter});
            // Three-way choice: LX001 with at least one match shows the field, LX001 with no match
            // hides it, and any other budget type shows it and makes every row's product cell
            // editable.
            if ("LX001".equals(bgtype)&&qualityCostCenter.length>0) {
                getView().setVisible(true, "yrpg_product");
            } else if("LX001".equals(bgtype)&&qualityCostCenter.length==0){
                getView().setVisible(false, "yrpg_product");
            }else{
                getView().setVisible(true, "yrpg_product");
                for (DynamicObject entityBill : entityList) {
                    // setEnable takes a zero-based row index while seq starts at 1, hence seq-1;
                    // seq 3 addresses row index 2.
                    getView().setEnable(true, entityBill.getInt("seq")-1, "yrpg_product");
                }
            }
            // For LX001 each row is evaluated separately: its product cell is enabled only when
            // its cost-center number equals that of a loaded record, and disabled otherwise,
            // including rows with no cost center.
            if ("LX001".equals(bgtype)) {
                for (DynamicObject entityBill : entityList) {
                    int seq = entityBill.getInt("seq");
                    DynamicObject entityCostCenter = entityBill.getDynamicObject(costCenterType);
                    if ("LX001".equals(bgtype)) {
                        boolean enable = false;
                        for (DynamicObject costCenter : qualityCostCenter) {
                            if (entityCostCenter!=null&&costCenter.getDynamicObject("yrpg_costcenter").getString("number").equals(entityCostCenter.getString("number"))) {
                                enable = true;
                            }
                        }
                        getView().setEnable(enable, seq-1,"yrpg_product");
                    }
                }
            }
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Other items on the registered toolbars pass through this handler without any check.
        String key = evt.getItemKey();
        if (StringUtils.equals(key, "bar_submit")) {
            String dataEntityType = this.getModel().getDataEntityType().getName();
            String costCenterType = "";
            if("er_contractbill".equals(dataEntityType)){
                costCenterType = "entrycostcenter";
            }else{
                costCenterType = "std_entrycostcenter";
            }
            DynamicObject bill = this.getModel().getDataEntity();
            String bgtype = bill.getDynamicObject("yrpg_bgtype") != null ? bill.getDynamicObject("yrpg_bgtype").getString("number") : null;
            // The product requirement applies only to LX001; for other budget types this handler
            // never blocks submit.
            if ("LX001".equals(bgtype)) {
                DynamicObjectCollection entityList = bill.getDynamicObjectCollection("expenseentryentity");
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
                    // Throwing KDBizException stops the click, and rows are checked in entry
                    // order, so the first offending row is reported; if rows 2 and 4 both match
                    // but lack a product, the message cites row 2.
                    for (DynamicObject costCenter : qualityCostCenter) {
                        if (entityCostCenter!=null&&costCenter.getDynamicObject("yrpg_costcenter").getString("number").equals(entityCostCenter.getString("number"))) {
                            if(entityBill.getDynamicObject("yrpg_product")==null){
                                throw new KDBizException("预算类型为内线时，明细第"+seq+"行中成本中心属于质量信息化成本中心，产品字段必填！");
                            }

                        }
                    }

                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Runs after the form's data is bound, so an opened LX001 bill gets the same field
        // visibility a property change would give; per-row editability and non-LX001 bills are not
        // touched here.
        DynamicObject bill = this.getModel().getDataEntity();
        String bgtype = bill.getDynamicObject("yrpg_bgtype") != null ? bill.getDynamicObject("yrpg_bgtype").getString("number") : null;
        if ("LX001".equals(bgtype)) {
            String dataEntityType = this.getModel().getDataEntityType().getName();
            String costCenterType = "";
            if("er_contractbill".equals(dataEntityType)){
                costCenterType = "entrycostcenter";
            }else{
                costCenterType = "std_entrycostcenter";
            }
            DynamicObjectCollection entityList = bill.getDynamicObjectCollection("expenseentryentity");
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
            if (qualityCostCenter.length>0) {
                getView().setVisible(true, "yrpg_product");
            }else{
                getView().setVisible(false, "yrpg_product");
            }
        }
    }

}
