/*
 * Sets up cell merging for a report form, keyed on the bill number, both for the displayed report
 * and for exported files.
 */
package yrpg.fi.em.plugin.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.report.events.MergeColumnRule;
import kd.bos.report.events.ReportExportInitializeEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.sdk.plugin.Plugin;

public class ExpenseUseReportFormPlugin extends AbstractReportFormPlugin implements Plugin {

    @Override
    public void setMergeColums(List<String> columns) {
        columns.add("yrpg_billno");//需要合并列的key
    }

    /**
     * Grouping and merged column are both yrpg_billno, so each run of equal bill numbers becomes
     * one merged cell in the export; the capacity of 10 is only an initial size.
     */
    @Override
    public void exportInitialize(ReportExportInitializeEvent event){
        List<MergeColumnRule> rules = new ArrayList<>(10);
        // 以"单据编号"为合并规则分组key，前一行与后一行不同则不合并
        List<String> groupColumns = new ArrayList<>(1);
        groupColumns.add("yrpg_billno");
        // 定义"单据编号"为合并列
        List<String> mergeColumns = new ArrayList<>(1);
        mergeColumns.add("yrpg_billno");
        rules.add(new MergeColumnRule(groupColumns, mergeColumns));
        event.setMergeColumnRules(rules);
    }

}
