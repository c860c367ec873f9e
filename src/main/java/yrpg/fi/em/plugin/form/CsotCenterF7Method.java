/*
 * Restricts a cost center selection list to cost centers that have status "C", are enabled, and
 * have numbers that are not four characters long.
 */
package yrpg.fi.em.plugin.form;

import java.util.HashSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CsotCenterF7Method {

    /**
     * Collects the qualifying numbers in a set, so duplicates collapse. The resulting "in" filter
     * is appended to the filters already on the list parameter rather than replacing them, so an
     * empty set still narrows the list.
     */
    public static void csotCenterF7Method (BeforeF7SelectEvent beforeF7SelectEvent) {
        HashSet<Object> NumberSet = new HashSet<>();
        QFilter qf = new QFilter("status", "=", "C"); // 获取过滤条件  单据状态
        qf.and("enable", "=", "1");//启用
        DynamicObject[] data = BusinessDataServiceHelper.load("bos_costcenter", "number", new QFilter[]{qf});
        for (DynamicObject da : data) {
            String number = da.getString("number");
            if (number.length() !=4){//排除编码长度为4的成本中心
                NumberSet.add(number);
            }
        }

        QFilter qFilter = new QFilter("number", "in", NumberSet);

        //获取参数
        ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        //追加过滤条件
        formShowParameter.getListFilterParameter().getQFilters().add(qFilter);
    }

}
