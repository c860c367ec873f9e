/*
 * Masks the payer account shown in account-entry rows whose payer type is er_payeer. It does this
 * once when the form's data is bound and again each time the account field changes. Both paths
 * keep the first and last four characters and replace the rest with stars. They then pass the
 * result to setEntryData, which writes it into the grid cells for payeraccount and payeraccount02
 * through the client view proxy rather than through the data model. getEntryGrid decides which
 * grid control receives those values.
 */
package yrpg.fi.em.plugin.form;

import com.alibaba.druid.util.StringUtils;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sdk.plugin.Plugin;

public class BankCodeHideFormPlugin extends AbstractFormPlugin implements Plugin {

	/**
	 * Entry whose rows afterBindData scans, and the fallback grid key used by getEntryGrid.
	 */
	private String entryKey = "accountentry";
	/**
	 * Read again from the model on every setEntryData call; getEntryGrid's else-branch relies on
	 * it.
	 */
	private IDataEntityProperty prop;
	private String propName = "payeraccount";
	private IClientViewProxy clientViewProxy;

	@Override
	public void registerListener(EventObject e) {
		// Registers this plugin as click listener on the payer account text field.
		TextEdit payerAccount = (TextEdit) this.getView().getControl("payeraccount");
		payerAccount.addClickListener(this);
	}

	@Override
	public void afterBindData(EventObject e) {
		DynamicObjectCollection collection = this.getModel().getDataEntity(true)
				.getDynamicObjectCollection(entryKey);

		for (int i = 0; i < collection.size(); i++) {
			DynamicObject bill = collection.get(i);
			String payerType = bill.getString("payertype");
			if(StringUtils.equals(payerType, "er_payeer")) {
				String payerAccount = bill.getString(propName);
				// Accounts shorter than 8 characters are left as stored. Example: "622212345678"
				// (12 characters) gives k = 4 and "6222****5678"; exactly 8 characters gives no
				// stars, so the text comes out unchanged.
				if(!StringUtils.isEmpty(payerAccount) && payerAccount.length()>=8) {
					int k = payerAccount.length()-8;
					String xh = "";
					for (int j = 0; j < k; j++) {
						xh = xh+"*";
					}
					String newPayerAccount = payerAccount.substring(0, 4)+xh+payerAccount.substring(payerAccount.length()-4);
					setEntryData(i,newPayerAccount);
				}
			}

		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		if(key.equals(propName)) {
			// Each change carries its own row index, so a batch change masks every affected row.
			for (ChangeData changeData : e.getChangeSet()) {
				int rowIndex = changeData.getRowIndex();
				// String.valueOf turns a null cell into "null", which fails the type match here
				// and, for the account, the length check below.
				String payerType = String.valueOf(this.getModel().getValue("payertype", rowIndex));
				if(StringUtils.equals(payerType, "er_payeer")) {
					String payerAccount = String.valueOf(this.getModel().getValue(propName, rowIndex));
					if(!StringUtils.isEmpty(payerAccount) && payerAccount.length()>=8) {
						int i = payerAccount.length()-8;
						String xh = "";
						for (int j = 0; j < i; j++) {
							xh = xh+"*";
						}
						String newPayerAccount = payerAccount.substring(0, 4)+xh+payerAccount.substring(payerAccount.length()-4);
						setEntryData(rowIndex,newPayerAccount);
					}
				}
			}
		}
	}
	
	private void setEntryData(int rowIndex,String newPayerAccount) {
		clientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
		prop = this.getModel().getProperty(propName);
		if (prop != null) {
			// An account field inside an entry is set per row and copied into payeraccount02; a
			// header field gets its value through the field's "v" property instead.
			if (prop.getParent() instanceof EntryType) {
				EntryGrid grid = this.getEntryGrid();

				clientViewProxy.setEntryFieldValue(grid, propName, rowIndex, newPayerAccount);
				clientViewProxy.setEntryFieldValue(grid, "payeraccount02", rowIndex, newPayerAccount);
			} else {
				clientViewProxy.setFieldProperty(propName, "v",newPayerAccount);
			}
		}
	}
	
	protected EntryGrid getEntryGrid() {
        EntryGrid grid = null;
        TextEdit payerAccount = (TextEdit) this.getView().getControl(propName);
        // Prefers the grid bound to the account field's entry control key, and falls back to the
        // grid named by entryKey when that key is blank or finds no control.
        if (this.entryKey != null) {
            if (kd.bos.dataentity.utils.StringUtils.isNotBlank(payerAccount.getEntryControlKey())) {
                grid = (EntryGrid)this.getView().getControl(payerAccount.getEntryControlKey());
            }

            if (grid == null) {
                grid = (EntryGrid)this.getView().getControl(this.entryKey);
            }
        } else {
            grid = (EntryGrid)this.getView().getControl(this.prop.getParent().getName());
        }

        return grid;
    }
}
