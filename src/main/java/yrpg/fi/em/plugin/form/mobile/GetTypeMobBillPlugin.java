/*
 * Copies the name of the parent bill's yrpg_type into this form's yrpg_type1, both when new data
 * is created and whenever the btn_addsection button is clicked. A parent with no type sets
 * yrpg_type1 to null.
 */
package yrpg.fi.em.plugin.form.mobile;

import java.util.EventObject;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class GetTypeMobBillPlugin extends AbstractMobBillPlugIn{


    private static final String BTN_ADDSECTION_KEY = "btn_addsection";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);


        IFormView parentView = this.getView().getParentView();
        IDataModel model = parentView.getModel();
        DynamicObject typeBill=(DynamicObject) model.getValue("yrpg_type");

        String type=typeBill == null ? null : typeBill.getString("name");

        this.getModel().setValue("yrpg_type1", type);

        this.getView().updateView();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the click listener; without it, the click handler never sees the button.
        this.addClickListeners(new String[]{BTN_ADDSECTION_KEY});

    }
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        // Compares against the literal key, which equals BTN_ADDSECTION_KEY.
        if (StringUtils.equals("btn_addsection", source.getKey())) {

            IFormView parentView = this.getView().getParentView();
            IDataModel model = parentView.getModel();
            // Re-reads the parent type on each click, so a type changed after creation is picked
            // up.
            DynamicObject typeBill=(DynamicObject) model.getValue("yrpg_type");

            String type=typeBill == null ? null : typeBill.getString("name");

            this.getModel().setValue("yrpg_type1", type);

            this.getView().updateView();



        }
    }
}
