// Stand-in for the host platform: reads the variables of an expression.
package kd.bos.entity.formula;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads expressions such as {@code amount * rate} or {@code org.number = '01' and amount > 0}.
 */
public class CalcExprParser {

    private static final Pattern TOKEN = Pattern.compile("'(?:[^']|'')*'|\"[^\"]*\"|([A-Za-z_][A-Za-z0-9_.]*)(\\s*\\()?");
    private static final List<String> WORDS = Arrays.asList("and", "or", "not", "in", "is", "null", "like",
            "true", "false");

    /**
     * @return the field paths the expression names, each once, in order of appearance (function
     * names, key words and quoted texts left out)
     */
    public static String[] getExprVariables(String expression) {
        Set<String> variables = new LinkedHashSet<>();
        Matcher m = TOKEN.matcher(expression);
        while (m.find()) {
            String name = m.group(1);
            if (name != null && m.group(2) == null && !WORDS.contains(name.toLowerCase())) {
                variables.add(name);
            }
        }
        return variables.toArray(new String[0]);
    }
}
