// Stand-in of the Kingdee Cosmic platform: the daily reimbursement's upstream-bill picker (the project's own picker replaces it).
package kd.fi.er.formplugin.botp.up;

import kd.bos.form.plugin.AbstractFormPlugin;

public class ErDailyReimSelectBillPlugin extends AbstractFormPlugin {
}
