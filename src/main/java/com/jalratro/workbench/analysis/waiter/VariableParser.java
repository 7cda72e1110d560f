package com.jalratro.workbench.analysis.waiter;

import com.jalratro.econnect.plant.WaiterFactory;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills the variables "${NAME}" or "${NAME:default}" of a text (an analysis formula or SQL) with the
 * values of the running call. This base knows the session's context topics (USER_ID, OWNER_ID, ...);
 * a module that knows more variables puts its subclass into defaultParser.
 */
public class VariableParser {
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([A-Za-z0-9_]+)(?::([^}]*))?\\}");

    protected static VariableParser defaultParser = new VariableParser();

    /** The value of a variable; userDefined is the default written in the text (may be null). */
    protected String get(String variableName, String userDefined) throws Exception {
        Object value = WaiterFactory.getSession().getContext().getTopic(variableName.toUpperCase());
        return value != null ? value.toString() : userDefined != null ? userDefined : "";
    }

    public static String parse(String text) throws Exception {
        Matcher matcher = VARIABLE.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(result, Matcher.quoteReplacement(defaultParser.get(matcher.group(1),
                matcher.group(2))));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
