/*
 * Records in the page cache whether the last toolbar click on the form was the yrpg_importattach
 * button. registerListener picks the toolbar or toolbars to listen on from the form's entity name.
 * itemClick then writes "true" under the yrpg_importattach key for that button and "false" for any
 * other item, so the cached flag describes only the most recent click.
 */
package yrpg.fi.em.plugin.form;

import com.alibaba.druid.util.StringUtils;

import java.util.EventObject;

import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sdk.plugin.Plugin;

public class FpzsMainCoFormPlugin extends AbstractFormPlugin implements Plugin {

    @Override
    public void registerListener(EventObject e) {
        String name = this.getModel().getDataEntityType().getName();
        if (StringUtils.equals(name,"er_checkingpaybill")){
            Toolbar control = (Toolbar) this.getView().getControl("advcontoolbarap22");
            control.addItemClickListener(this);
        }else if (StringUtils.equals(name,"bgm_adjustbill") || StringUtils.equals(name, "bgm_adjpstbill")){
            Toolbar control = (Toolbar) this.getView().getControl("toolbarap");
            control.addItemClickListener(this);
        }else {
            Toolbar control = (Toolbar) this.getView().getControl("tbmain");
            control.addItemClickListener(this);
            Toolbar control1 = (Toolbar) this.getView().getControl("advcontoolbarap22");
            if (control1 != null){
                control1.addItemClickListener(this);
            }

        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        if (StringUtils.equals("yrpg_importattach",evt.getItemKey())){
            this.getView().getPageCache().put("yrpg_importattach","true");
        }else {
            this.getView().getPageCache().put("yrpg_importattach","false");
        }
    }
}
