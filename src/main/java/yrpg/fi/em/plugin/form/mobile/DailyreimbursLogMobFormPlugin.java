/*
 * Writes diagnostic entries to the info log about the "invoiceandexpense" entry. When rows of that
 * entry are deleted, by cell or by whole row, it logs the current call stack, but only while
 * LogUtils reports the data log level as "debug". Before a save or submit operation it logs how
 * many rows the entry holds.
 */
package yrpg.fi.em.plugin.form.mobile;

import com.alibaba.druid.util.StringUtils;

import kd.bos.entity.datamodel.events.BeforeDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.log.LogUtils;
import kd.sdk.plugin.Plugin;

/**
 * 日常费用报销单  日志记录
 */
public class DailyreimbursLogMobFormPlugin extends AbstractFormPlugin implements Plugin {
    private static Log logger = LogFactory.getLog(DailyreimbursLogMobFormPlugin.class);
    /**
     * Compared case-insensitively with the entry named in delete events, but passed verbatim to
     * the row count on save or submit.
     */
    private static final String KEY_ENTRYENTITY = "invoiceandexpense";//分录



    /**
     * 监听分录的删除单元格事件
     */
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        String name = e.getEntryProp().getName();
        // Both checks must pass; the level comparison is case-sensitive, so a level of "DEBUG"
        // logs nothing.
        if (StringUtils.equalsIgnoreCase(name, KEY_ENTRYENTITY) && StringUtils.equals(LogUtils.getDataLogLevel(), "debug")){
            logger.info("[删除发票关联关系]:"+LogUtils.LogStackTraceStr(Thread.currentThread().getStackTrace()));
        }
    }

    /**
     * 监听分录的删除整行事件
     */
    public void beforeDeleteEntry(BeforeDeleteEntryEventArgs e) {
        String name = e.getEntryProp().getName();
        if (StringUtils.equalsIgnoreCase(name, KEY_ENTRYENTITY) && StringUtils.equals(LogUtils.getDataLogLevel(), "debug")){
            logger.info("[删除发票关联关系]:"+LogUtils.LogStackTraceStr(Thread.currentThread().getStackTrace()));
        }
    }

    //　监听保存、提交等操作
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Only the save and submit operation keys are logged; the operation itself is never
        // cancelled here.
        if (operateKey.equals("save") || operateKey.equals("submit")) {
            // The "{}" placeholder receives the row count, while the plugin instance's string form
            // is concatenated into the message text itself.
            logger.info("@@发票关联关系数量：{}，"+this,this.getModel().getEntryRowCount(KEY_ENTRYENTITY));
        }
    }
}
