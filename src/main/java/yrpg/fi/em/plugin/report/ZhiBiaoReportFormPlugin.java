/*
 * Makes a report merge cells in its organization and first-level cost element columns, both on
 * screen and in exports, and turns hyperlink clicks into a drill-down. registerListener hooks
 * hyperLinkClick to the report list. On a click it takes the year and month from the current query
 * filter and the organization name and cost element number from the clicked row. It then opens a
 * modal detail form, passing these values and the clicked field name as custom parameters.
 */
package yrpg.fi.em.plugin.report;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.report.ReportList;
import kd.bos.report.events.MergeColumnRule;
import kd.bos.report.events.ReportExportInitializeEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class ZhiBiaoReportFormPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {
    /**
     * The framework passes in the list to fill, and adding names to it is what marks these two
     * columns for on-screen merging.
     */
    public void setMergeColums(List<String> mergeColums) {
        mergeColums.add("yrpg_org_name");
        mergeColums.add("yrpg_first_costelem_name");
    }

    /**
     * Export uses its own rules. The first merges organization cells across rows with the same
     * organization. The second merges cost element cells only where both organization and cost
     * element repeat, so equal cost element names under two organizations stay separate.
     */
    public void exportInitialize(ReportExportInitializeEvent e){
        List<MergeColumnRule> mergeColumnRules = new ArrayList(10);
        List<String> groupColumns = new ArrayList(1);
        groupColumns.add("yrpg_org_name");
        List<String> mergeColumns = new ArrayList(1);
        mergeColumns.add("yrpg_org_name");
        mergeColumnRules.add(new MergeColumnRule(groupColumns, mergeColumns));
        List<String> groupColumns2 = new ArrayList(2);
        groupColumns2.add("yrpg_org_name");
        groupColumns2.add("yrpg_first_costelem_name");
        List<String> mergeColumns2 = new ArrayList(1);
        mergeColumns2.add("yrpg_first_costelem_name");
        mergeColumnRules.add(new MergeColumnRule(groupColumns2, mergeColumns2));
        e.setMergeColumnRules(mergeColumnRules);
    }

    @Override
    public void registerListener(EventObject e) {
        // The cast expects the control keyed reportlistap to be a ReportList, and any other
        // control type fails here with ClassCastException.
        ReportList reportlistap = (ReportList)this.getView().getControl("reportlistap");
        reportlistap.addHyperClickListener(this::hyperLinkClick);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        ReportQueryParam queryParam = (ReportQueryParam)this.getView().getQueryParam();
        DynamicObject info = hyperLinkClickEvent.getRowData();
        FormShowParameter parameter = new FormShowParameter();
        Map<String,Object> customParams = new HashMap<>();
        // ZhiBiaoShowDataFormPlugin reads these keys back, and uses field_name to choose the
        // budget period or periods to list.
        customParams.put("yrpg_year",queryParam.getFilter().getString("yrpg_year"));
        customParams.put("yrpg_month",queryParam.getFilter().getString("yrpg_month"));
        customParams.put("yrpg_org_name",info.getString("yrpg_org_name"));
        customParams.put("yrpg_costelem_number",info.getString("yrpg_costelem_number"));
        customParams.put("field_name",hyperLinkClickEvent.getFieldName());
        parameter.setCustomParams(customParams);
        //设置弹出页面的formid
        parameter.setFormId("yrpg_zhibiao_bill");
        //设置表单宽和高
        StyleCss style = new StyleCss();
        //style表示control控件的大小，可以使用绝对值，也可以使用百分比
        style.setWidth("60%");
        style.setHeight("80%");
        parameter.getOpenStyle().setInlineStyleCss(style);
        //设置页面为弹窗显示。
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(parameter);
    }

}
