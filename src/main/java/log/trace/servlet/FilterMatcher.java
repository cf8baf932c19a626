/*
 * Decides whether a request path is excluded from tracing by testing it against a comma-separated
 * list of regular expressions.
 */
package log.trace.servlet;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FilterMatcher {
    public Set<String> patternSet = new HashSet<String>();

    public FilterMatcher(String ignorePattern) {
        if (ignorePattern != null && ignorePattern.length() > 0) {
            // Parts are kept exactly as written, so a space after a comma becomes part of the
            // regex. Null or empty input leaves the set empty, and then nothing matches.
            String[] patterns = ignorePattern.split(",");
            for (String pattern : patterns) {
                patternSet.add(pattern);
            }
        }
    }

    public boolean matches(String source) {
        for (String pattern : patternSet) {
            // Each pattern is compiled on every call and must match the whole path, e.g.
            // "/health.*" matches "/health/live" but not "/api/health".
            Pattern p = Pattern.compile(pattern);
            Matcher m = p.matcher(source);
            if (m.matches()) {
                return true;
            }
        }
        return false;
    }

}
