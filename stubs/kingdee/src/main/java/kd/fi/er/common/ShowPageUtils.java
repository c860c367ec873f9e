// Stand-in of the Kingdee Cosmic platform: opens a form from a parameter map (formId, formName, customParam, needCallBack).
package kd.fi.er.common;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

public final class ShowPageUtils {

    private ShowPageUtils() {
    }

    @SuppressWarnings("unchecked")
    public static void showPage(Map<String, Object> paramMap, AbstractFormPlugin plugin) {
        String formId = (String) paramMap.get("formId");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCaption((String) paramMap.get("formName"));
        if (paramMap.get("customParam") instanceof Map) {
            parameter.setCustomParams((Map<String, Object>) paramMap.get("customParam"));
        }
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        if (Boolean.TRUE.equals(paramMap.get("needCallBack"))) {
            parameter.setCloseCallBack(new CloseCallBack(plugin, formId));
        }
        plugin.getView().showForm(parameter);
    }
}
