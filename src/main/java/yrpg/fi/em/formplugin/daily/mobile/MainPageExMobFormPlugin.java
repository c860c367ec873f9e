/*
 * Mobile form plugin that reacts to a click on the yrpg_audithis control by opening the
 * er_wfmobilelist_mob form through ShowPageUtils.showPage, passing a mobile workflow-list URL
 * built from the client context path as its custom parameter.
 */
package yrpg.fi.em.formplugin.daily.mobile;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.common.ShowPageUtils;
import kd.sdk.plugin.Plugin;

public class MainPageExMobFormPlugin extends AbstractMobFormPlugin implements Plugin {
    private static final Log logger = LogFactory.getLog(MainPageExMobFormPlugin.class);
    public MainPageExMobFormPlugin() {
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only this key is registered, so click receives events from this control alone; a new
        // case in the switch also needs its key added here.
        this.addClickListeners( new String[] {"yrpg_audithis"});
    }

    @Override
    public void click(EventObject evt) {
        // The event source is cast to Control, so an event from any other kind of source fails
        // here with a ClassCastException.
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        Map<String, Object> successResult = new HashMap<>();
        switch (key) {
            case "yrpg_audithis":
                String clientFullContextPath = RequestContext.get().getClientFullContextPath();
                String suffixUrl = "mobile.html#/form/wf_mobilelist_mob";
                // No separator is inserted, so the URL is the client context path followed
                // directly by the mobile.html suffix.
                String url = clientFullContextPath + suffixUrl;
                Map<String, Object> custom_param = new HashMap<>();
                custom_param.put("url", url);
                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("formType", "5");
                paramMap.put("formId", "er_wfmobilelist_mb");
                paramMap.put("customParam",custom_param);
                paramMap.put("needCallBack",false);
                // The title comes from the localized resource under this key, with the Chinese
                // text as its default.
                paramMap.put("formName", ResManager.loadKDString("审批待办", "ErMainPagePlugin_7", "fi-er-formplugin", new Object[0]));
                ShowPageUtils.showPage(paramMap, this);
                break;
        }
    }


}
