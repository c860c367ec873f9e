// Stand-in of the Kingdee Cosmic platform: fills ${name} macros of a template.
package kd.bos.entity.earlywarn.kit;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringTemplateParser {

    private static final Pattern MACRO = Pattern.compile("\\$\\{([^}]*)}");

    public String parse(String template, MacroResolver resolver) {
        Matcher m = MACRO.matcher(template);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String value = resolver.resolve(m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "" : value));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    public interface MacroResolver {
        String resolve(String macroName);
    }
}
