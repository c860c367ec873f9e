/*
 * Narrows the pick-lists of cost-center fields on a set of bills by sending their F7 selection to
 * one shared handler. When listeners are registered, the entity name of the form's model picks
 * which control keys to look up, and each control found gets this plugin as its before-F7-select
 * listener. When the user opens one of those pickers, beforeF7Select matches the field's property
 * name against the same keys and passes the event to CsotCenterF7Method.csotCenterF7Method. A key
 * must appear in both places: if it is only registered, the switch ignores it, and if it is only
 * in the switch, no event arrives for it.
 */
package yrpg.fi.em.plugin.form;

import java.util.EventObject;

import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sdk.plugin.Plugin;

/**
 * The same instance is both the form plugin and the listener it attaches, so every cost-center
 * control it registers reports back here; it keeps no fields, so each event is handled from the
 * event alone.
 */
public class CostCenterF7FilterFormPlugin extends AbstractFormPlugin implements Plugin, BeforeF7SelectListener {

    /**
     * @param e 当插件注册由CreateEvent事件触发时，将会注册视图界面事件监听
     */
    @Override
    public void registerListener(EventObject e) {

        // The model's entity type must already be set when this runs, because its name chooses the
        // branch below.
        super.registerListener(e);
        // 根据页面标识，获取对应的表单
        String name = this.getModel().getDataEntityType().getName();
        // Up to seven controls are collected, which is the size of the largest branch
        // (er_publicreimbursebill); any slot a branch leaves null is skipped by the checks at the
        // end.
        BasedataEdit costCenterEdit1 = null;
        BasedataEdit costCenterEdit2 = null;
        BasedataEdit costCenterEdit3 = null;
        BasedataEdit costCenterEdit4 = null;
        BasedataEdit costCenterEdit5 = null;
        BasedataEdit costCenterEdit6 = null;
        BasedataEdit costCenterEdit7 = null;
        // An entity name that matches no branch leaves every slot null, so no picker on that form
        // is routed to the handler.
        if ("er_applyprojectbill".equals(name)) {

            costCenterEdit1 = this.getView().getControl("std_entrycostcenter");
            costCenterEdit2 = this.getView().getControl("std_entrycostcenter_crule");
            costCenterEdit3 = this.getView().getControl("sdstd_entrycostcenter");
            costCenterEdit4 = this.getView().getControl("std_costcenter");
        } else if ("er_tripreqbill".equals(name) || "er_repaymentbill".equals(name) || "er_expensesharebill".equals(name)) {
            costCenterEdit1 = this.getView().getControl("std_costcenter");
            costCenterEdit2 = this.getView().getControl("std_entrycostcenter");
            if (costCenterEdit1 != null) {
                costCenterEdit1.addBeforeF7SelectListener(this);
            }
            if (costCenterEdit2 != null) {
                costCenterEdit2.addBeforeF7SelectListener(this);
            }

        } else if ("er_dailyapplybill".equals(name)) {
            costCenterEdit1 = this.getView().getControl("std_costcenter");
            costCenterEdit2 = this.getView().getControl("std_entrycostcenter");
            if (costCenterEdit1 != null) {
                costCenterEdit1.addBeforeF7SelectListener(this);
            }
            if (costCenterEdit2 != null) {
                costCenterEdit2.addBeforeF7SelectListener(this);
            }
        } else if ("er_dailyreimbursebill".equals(name)) {
            costCenterEdit1 = this.getView().getControl("std_entrycostcenter");
            if (costCenterEdit1 != null) {
                costCenterEdit1.addBeforeF7SelectListener(this);
            }

        } else if ("er_tripreimbursebill".equals(name)) {
            costCenterEdit1 = this.getView().getControl("std_costcenter");
            costCenterEdit2 = this.getView().getControl("std_entrycostcenter");
            costCenterEdit3 = this.getView().getControl("travelcostcenter");
            costCenterEdit4 = this.getView().getControl("std_entrycostcenter_crule");
            costCenterEdit5 = this.getView().getControl("sdstd_entrycostcenter");
            costCenterEdit6 = this.getView().getControl("std_srcentrycostcenter");
        } else if ("er_publicreimbursebill".equals(name)) {
            costCenterEdit1 = this.getView().getControl("std_costcenter");
            costCenterEdit2 = this.getView().getControl("std_entrycostcenter");
            costCenterEdit3 = this.getView().getControl("std_entrycostcenter_crule");
            costCenterEdit4 = this.getView().getControl("sdstd_entrycostcenter");
            costCenterEdit5 = this.getView().getControl("std_srcentrycostcenter");
            costCenterEdit6 = this.getView().getControl("whentrycostcenter");
            costCenterEdit7 = this.getView().getControl("std_applycostcenter");
        } else if ("er_contractbill".equals(name)) {
            costCenterEdit1 = this.getView().getControl("std_costcenter");
            costCenterEdit1.addBeforeF7SelectListener(this);

            costCenterEdit2 = this.getView().getControl("entrycostcenter");
            costCenterEdit2.addBeforeF7SelectListener(this);

            costCenterEdit3 = this.getView().getControl("std_entrycostcenter_crule");
            costCenterEdit3.addBeforeF7SelectListener(this);

            costCenterEdit4 = this.getView().getControl("sdstd_entrycostcenter");
            costCenterEdit4.addBeforeF7SelectListener(this);
        } else if ("er_dailyloanbill".equals(name)) {
            costCenterEdit1 = this.getView().getControl("std_costcenter");
            costCenterEdit1.addBeforeF7SelectListener(this);

            costCenterEdit2 = this.getView().getControl("std_entrycostcenter");
            costCenterEdit2.addBeforeF7SelectListener(this);
        } else if ("er_prepaybill".equals(name)) {
            costCenterEdit1 = this.getView().getControl("std_costcenter");
            costCenterEdit1.addBeforeF7SelectListener(this);

            costCenterEdit2 = this.getView().getControl("std_entrycostcenter");
            costCenterEdit2.addBeforeF7SelectListener(this);
        } else if ("yrpg_costshare".equals(name)) {
            costCenterEdit1 = this.getView().getControl("yrpg_entrycostcenter");
            costCenterEdit1.addBeforeF7SelectListener(this);

        } else if ("yrpg_dailyloandelaybill".equals(name)) {
            costCenterEdit1 = this.getView().getControl("yrpg_std_entrycostcenter");
            costCenterEdit1.addBeforeF7SelectListener(this);

        }

        // For branches that attach nothing themselves, such as er_applyprojectbill,
        // er_tripreimbursebill and er_publicreimbursebill, these checks are the only place their
        // controls get the listener.
        if (costCenterEdit1 != null) {
            costCenterEdit1.addBeforeF7SelectListener(this);
        }

        if (costCenterEdit2 != null) {
            costCenterEdit2.addBeforeF7SelectListener(this);
        }

        if (costCenterEdit3 != null) {
            costCenterEdit3.addBeforeF7SelectListener(this);
        }

        if (costCenterEdit4 != null) {
            costCenterEdit4.addBeforeF7SelectListener(this);
        }

        if (costCenterEdit5 != null) {
            costCenterEdit5.addBeforeF7SelectListener(this);
        }

        if (costCenterEdit6 != null) {
            costCenterEdit6.addBeforeF7SelectListener(this);
        }

        if (costCenterEdit7 != null) {
            costCenterEdit7.addBeforeF7SelectListener(this);
        }
    }

    /**
     * @param beforeF7SelectEvent F7查询事件监听，这是入口
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

        // Uses the property name of the field whose picker is opening; the cases below repeat the
        // control keys registered above.
        String f7Key = beforeF7SelectEvent.getProperty().getName();

        switch (f7Key) {
            case "std_entrycostcenter":
            case "std_entrycostcenter_crule":
            case "sdstd_entrycostcenter":
            case "std_costcenter":
            case "travelcostcenter":
            case "std_srcentrycostcenter":
            case "whentrycostcenter":
            case "std_applycostcenter":
            case "entrycostcenter":
            case "yrpg_std_entrycostcenter":
            case "yrpg_entrycostcenter":
                // All listed keys share one handler, which receives the event unchanged; any other
                // property leaves the switch without action.
                CsotCenterF7Method.csotCenterF7Method(beforeF7SelectEvent);
                break;
        }
    }

}
