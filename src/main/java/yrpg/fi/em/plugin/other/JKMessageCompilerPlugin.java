/*
 * Builds the text of an early-warning message by filling a template from a bill's fields.
 * getSingleMessage resolves each field path through getValue, formats four amount fields to two
 * decimals and two date fields to a day pattern, and collects the strings by field name. The map
 * then goes to StringTemplateParser, which substitutes the values into the expression. Messages
 * are not merged, because getMergeMessage returns null. A null expression or null data gives an
 * empty message.
 */
package yrpg.fi.em.plugin.other;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.earlywarn.kit.StringTemplateParser;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnMessageCompiler;
import kd.bos.util.StringUtils;

/**
 * <p>
 * 预警消息解析类
 * </p>
 */
public class JKMessageCompilerPlugin implements IEarlyWarnMessageCompiler {

    /**
     * 生成预警消息
     *
     * @param expression     标签模板
     * @param fields         模板对应的字段
     * @param data           关联实体数据
     * @param earlyWarnContext 预警上下文
     * @return String 预警消息
     */
    @Override
    public String getSingleMessage(String expression, List<String> fields, DynamicObject data,
                                   EarlyWarnContext earlyWarnContext) {

        if (expression == null || data == null) {
            return "";
        }

        Map<String, String> map = new HashMap<>();

        for (String field : fields) {
            //获取字段值
            String value = "";
            // A dotted path such as "org.name" is split so that getValue can walk into referenced
            // objects.
            String[] arr = StringUtil.split(field, ".");
            Object objValue = getValue(data, arr);
            value = objValue == null ? "" : objValue.toString();

            // Amount fields are matched on the whole path and shown with two decimals, so "12.5"
            // becomes "12.50" and "3" becomes "3.00". A value that is not a number makes
            // parseDouble throw.
            if (StringUtils.isNotEmpty(value) && ("approveamount".equals(field)
                    || "usedamount".equals(field) || "returnedamount".equals(field)
                    || "balanceamount".equals(field))) {
                DecimalFormat decimalFormat = new DecimalFormat("0.00");
                if (Double.parseDouble(value) == 0) {
                    value = "0.00";
                } else {
                    value = decimalFormat.format(Double.parseDouble(value));
                }

            }

            // Date values are parsed and printed again with the same day pattern, so anything
            // after the day part is dropped. A value the pattern cannot parse ends the call with a
            // RuntimeException.
            if (StringUtils.isNotEmpty(value)
                    && ("bookeddate".equals(field) || "repaymentdate".equals(field)
                    )) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    value = sdf.format(sdf.parse(value));
                } catch (ParseException e) {
                    throw new RuntimeException(e);
                }
            }


            map.put(field, value);
        }


        StringTemplateParser parser = new StringTemplateParser();

        return parser.parse(expression, name -> {
            return map.get(name);
        });
    }

    /**
     * Follows the path one segment at a time. If the first segment holds a DynamicObject, the
     * method recurses with the rest of the path; otherwise it returns that value as a safe string.
     * A path that ends on a DynamicObject runs out of segments and yields an empty string.
     */
    private String getValue(DynamicObject data, String[] arr) {
        if (null == arr || arr.length == 0) {
            return "";
        }

        Object obj = data.get(arr[0]);

        if (obj instanceof DynamicObject) {
            return getValue((DynamicObject) obj, Arrays.copyOfRange(arr, 1, arr.length));
        }
        return StringUtil.toSafeString(obj);
    }

    /**
     * 合并多条预警消息，此处不合并，返回 null
     *
     * @param mark             业务标识
     * @param messageList      预警消息集合
     * @param earlyWarnContext 预警上下文
     * @return String 预警消息
     */
    @Override
    public String getMergeMessage(String mark, List<String> messageList, EarlyWarnContext earlyWarnContext) {
        return null;
    }

}
