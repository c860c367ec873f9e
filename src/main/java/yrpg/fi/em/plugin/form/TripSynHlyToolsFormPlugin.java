/*
 * Opens the sync push form in a floating window, with custom parameters that name the sync target
 * and whether to sync users or requisitions. The choice is made by which of two registered buttons
 * was clicked.
 */
package yrpg.fi.em.plugin.form;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Huilianyi sync tools.
 */
public class TripSynHlyToolsFormPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(java.util.EventObject e) {
        super.registerListener(e);
        // Both buttons send their clicks to click below.
        this.addClickListeners(new String[] {"yrpg_hlyuser"});
        this.addClickListeners(new String[] {"yrpg_hlyreq"});
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        FormShowParameter param = new FormShowParameter();
        // The "number" parameter is set for every click, and each branch then adds an "opcode"
        // value.
        Map<String, Object> customParams = new HashMap<>(1);
        customParams.put("number", "HUILIANYI");
        // sync users
        if ("yrpg_hlyuser".equals(((Control)e.getSource()).getKey())) {
            customParams.put("opcode", "user");
            param.setCustomParams(customParams);
            param.getOpenStyle().setShowType(ShowType.Floating);
            param.setFormId("yrpg_er_hlysync_push");
            // The caption is loaded through ResManager with a resource key and a default text;
            // only the user branch sets one.
            param.setCaption(ResManager.loadKDString("\u540c\u6b65\u4eba\u5458", "TripSyncToolsPlugin_1", "fi-er-business", new Object[0]));
        }
        // sync requisitions
        else if ("yrpg_hlyreq".equals(((Control)e.getSource()).getKey())) {
            customParams.put("opcode", "req");
            customParams.put("number", "HUILIANYI");
            param.setCustomParams(customParams);
            param.getOpenStyle().setShowType(ShowType.Floating);
            param.setFormId("yrpg_er_hlysync_push");
        }

        // showForm is called after either branch, using the parameter built so far.
        this.getView().showForm(param);
    }

}
