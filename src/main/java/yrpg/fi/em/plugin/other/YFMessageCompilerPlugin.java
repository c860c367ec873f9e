/*
 * Renders a single early-warning message by resolving each listed field path against the data
 * entity, normalising its text, and substituting the results into the expression through
 * StringTemplateParser. Four amount fields are formatted to two decimals and two date fields to
 * year-month-day before substitution. A null expression or entity yields an empty string, and
 * merged messages are not produced.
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

public class YFMessageCompilerPlugin implements IEarlyWarnMessageCompiler
{

    @Override
    public String getSingleMessage(String expression, List< String > fields, DynamicObject dataEntity, EarlyWarnContext context)
    {
        if (expression != null && dataEntity != null) {

            Map< String, String > fieldMap = new HashMap<>();
            for (String value : fields) {
                String fieldValue = "";
                // A field such as "a.b" is split into path segments that getValue follows through
                // nested entities.
                String[] arr = StringUtil.split(value, ".");
                Object objValue = getValue(dataEntity, arr);
                fieldValue = (objValue == null) ? "" : objValue.toString();
                /** 保留2位小数 **/
                if (StringUtils.isNotEmpty(fieldValue) && ("approveamount".equals(value) || "usedamount".equals(value)
                        || "returnedamount".equals(value) || "balanceamount".equals(value)))
                {
                    DecimalFormat decimalFormat = new DecimalFormat("#.00");
                    // Zero is special-cased because the "#.00" pattern would print ".00" for it; a
                    // value like 12.5 becomes "12.50".
                    if (Double.parseDouble(fieldValue) == 0.00)
                    {
                        fieldValue = "0.00";
                    }
                    else
                    {
                        fieldValue = decimalFormat.format(Double.parseDouble(fieldValue));
                    }
                }

                /** 日期格式化 **/
                if (StringUtils.isNotEmpty(fieldValue) && ("bookeddate".equals(value) || "repaymentdate".equals(value)))
                {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    try
                    {
                        // Parsing and reformatting with the same pattern drops any text after the
                        // date part; text that does not start with that pattern throws a
                        // RuntimeException and aborts the whole message.
                        fieldValue = sdf.format(sdf.parse(fieldValue));
                    }
                    catch (ParseException e)
                    {
                        throw new RuntimeException(e);
                    }
                }
                fieldMap.put(value, fieldValue);
            }

            StringTemplateParser parser = new StringTemplateParser();
            // Placeholders whose names are not in fields look up null from the map.
            return parser.parse(expression, (fieldName) -> fieldMap.get(fieldName));

        }
        return "";
    }

    /**
     * Follows the path recursively: while the current value is a nested entity it descends with
     * the remaining segments; the first plain value ends the walk and any later segments are
     * ignored. A path that ends on an entity yields an empty string.
     */
    private String getValue(DynamicObject dataEntity, String[] arr)
    {
        String value = "";
        if (null == arr || arr.length == 0) {
            return value;
        }
        Object obj = dataEntity.get(arr[0]);
        if (obj instanceof DynamicObject) {
            value = getValue((DynamicObject) obj, Arrays.copyOfRange(arr, 1, arr.length));
        } else {
            value = StringUtil.toSafeString(obj);
        }
        return value;
    }

    @Override
    public String getMergeMessage(String expression, List< String > fields, EarlyWarnContext context)
    {
        return null;
    }

}
