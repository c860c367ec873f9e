/*
 * Registers this plugin as an item click listener on the toolbarap toolbar. After the operation
 * with key test finishes, it throws a KDBizException whose message is the current record's id, so
 * the id appears as a business error.
 */
package yrpg.fi.em.plugin.form;

import com.alibaba.druid.util.StringUtils;

import java.util.EventObject;

import kd.bos.exception.KDBizException;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sdk.plugin.Plugin;

public class TestIdfFormPlugin extends AbstractFormPlugin implements Plugin {
	
	@Override
	public void registerListener(EventObject e) {
		Toolbar toolbarap = this.getControl("toolbarap");
		toolbarap.addItemClickListener(this);
	}
	
	@Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
		if (StringUtils.equals(args.getOperateKey(), "test")) {
			long id = getModel().getDataEntity().getLong("id");
			throw new KDBizException(id+"");
		}
	}
}
