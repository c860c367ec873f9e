/*
 * Sets the yrpg_hyperlinkap hyperlink's URL, when the mobile form creates its data, from the
 * yrpg_downloadurl custom parameter that the opener passed in.
 */
package yrpg.fi.em.plugin.form;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.control.Hyperlink;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.sdk.plugin.Plugin;

/**
 * Description: 类型为表单插件，弹出下载文件窗口时，按传入参数初始化下载链接
 */
public class AfterOpenShowUrlMobFormPlugin extends AbstractMobFormPlugin implements Plugin {


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> params = this.getView().getFormShowParameter().getShowParameter().getCustomParams();
        Hyperlink hyperlink = (Hyperlink) this.getView().getControl("yrpg_hyperlinkap");
        // The parameter is cast to String, and Map.get yields null when the opener did not pass
        // this key.
        hyperlink.setUrl((String) params.get("yrpg_downloadurl"));
    }
}
