/*
 * Restricts the cost-center picker on several expense forms by handing their F7 selection events
 * to CsotCenterF7Method. registerListener chooses the cost-center control key from the form's
 * entity name and subscribes this plugin to that control's before-F7-select event. beforeF7Select
 * then checks the property name and forwards the event for any of nine cost-center keys. Forms
 * whose name matches no branch get no listener, so their picker is left as it is.
 */
package yrpg.fi.em.plugin.form.mobile;

import java.util.EventObject;

import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.sdk.plugin.Plugin;

import yrpg.fi.em.plugin.form.CsotCenterF7Method;

public class CostCenterF7MobFilterMobFormPlugin extends AbstractMobFormPlugin implements Plugin, BeforeF7SelectListener {


  /*重写register方法，让此插件能接收到事件*/
  public void registerListener(EventObject e) {
      super.registerListener(e);
      // The entity type name decides which control key to look up: some forms use the header field
      // std_costcenter, others the entry field std_entrycostcenter or entrycostcenter.
      String name = this.getModel().getDataEntityType().getName();
      if ("er_applyprojectbill".equals(name)) {
          BasedataEdit costCenterEdit = this.getView().getControl("std_entrycostcenter");  //单据体费用承担成本中心
          // The null check lets a form that lacks this control open normally; in that case no
          // listener is added.
          if (costCenterEdit != null) {
              costCenterEdit.addBeforeF7SelectListener(this);
          }
      } else if ("er_tripreqbill".equals(name) || "er_repaymentbill".equals(name) || "er_expensesharebill".equals(name)) {
          BasedataEdit costCenterEdit = this.getView().getControl("std_costcenter");  //费用承担成本中心
          if (costCenterEdit != null) {
              costCenterEdit.addBeforeF7SelectListener(this);
          }
      } else if ("er_dailyapplybill".equals(name)) {
          BasedataEdit costCenterEdit = this.getView().getControl("std_entrycostcenter");  //单据体费用承担成本中心
          if (costCenterEdit != null) {
              costCenterEdit.addBeforeF7SelectListener(this);
          }
      } else if ("er_dailyreimbursebill".equals(name)) {
          BasedataEdit costCenterEdit = this.getView().getControl("std_entrycostcenter");  //单据体费用承担成本中心
          if (costCenterEdit != null) {
              costCenterEdit.addBeforeF7SelectListener(this);
          }
      } else if ("er_tripreimbursebill".equals(name)) {
          // er_tripreimbursebill is the only form given two listeners: the header std_costcenter
          // and the entry sdstd_entrycostcenter. Each is added only if present.
          BasedataEdit costCenterEdit = this.getView().getControl("std_costcenter");  //费用承担成本中心
          BasedataEdit sdCostCenterEdit = this.getView().getControl("sdstd_entrycostcenter");  //单据体费用承担成本中心
          if (costCenterEdit != null) {
              costCenterEdit.addBeforeF7SelectListener(this);
          }
          if (sdCostCenterEdit != null) {
              sdCostCenterEdit.addBeforeF7SelectListener(this);
          }
      } else if ("er_publicreimbursebill".equals(name)) {
          BasedataEdit costCenterEdit = this.getView().getControl("std_entrycostcenter");  //单据体费用承担成本中心
          if (costCenterEdit != null) {
              costCenterEdit.addBeforeF7SelectListener(this);
          }
      } else if ("er_contractbill".equals(name)) {
          // The contract bill uses entrycostcenter, without the std_ prefix.
          BasedataEdit costCenterEdit = this.getView().getControl("entrycostcenter");  //单据体费用承担成本中心
          if (costCenterEdit != null) {
              costCenterEdit.addBeforeF7SelectListener(this);
          }
      } else if ("er_dailyloanbill".equals(name)) {
          BasedataEdit costCenterEdit = this.getView().getControl("std_entrycostcenter");  //单据体费用承担成本中心
          if (costCenterEdit != null) {
              costCenterEdit.addBeforeF7SelectListener(this);
          }
      } else if ("er_prepaybill".equals(name)) {
          BasedataEdit costCenterEdit = this.getView().getControl("std_entrycostcenter");  //单据体费用承担成本中心
          if (costCenterEdit != null) {
              costCenterEdit.addBeforeF7SelectListener(this);
          }
      }
  }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The property name, not the control that raised the event, decides whether the filter
        // applies.
        String f7Key = beforeF7SelectEvent.getProperty().getName();
        // Keys outside this list fall through the switch with no effect, so their picker opens
        // unfiltered.
        switch (f7Key) {
            case "std_entrycostcenter":
            case "std_entrycostcenter_crule":
            case "sdstd_entrycostcenter":
            case "std_costcenter":
            case "travelcostcenter":  //费用承担成本中心（出差精简费用）
            case "std_srcentrycostcenter":  //费用承担成本中心（取消行程）
            case "whentrycostcenter":  //费用承担成本中心
            case "std_applycostcenter":  //费用承担成本中心
            case "entrycostcenter":  //单据体费用承担成本中心
                // The event object itself is handed over, so any change that method makes to it
                // applies to the picker about to open.
                CsotCenterF7Method.csotCenterF7Method(beforeF7SelectEvent);
                break;
        }
    }
}
