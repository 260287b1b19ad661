/*
 * Provides helpers for the exec requests: a parser for environment text written as KEY=VALUE
 * lines, and an OVal check that ExecLocalRequest and SSHRequest name exactly one of an executable
 * or a script.
 */
package net.ixrelia.saymon.agent.sensor.exec;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.sf.oval.Validator;
import net.sf.oval.constraint.CheckWithCheck;
import net.sf.oval.context.OValContext;

final class Utils {

    private Utils() {
    }

    /**
     * Parses newline-delimited KEY=VALUE lines, e.g. "A=1\nB=x=y" gives {A=1, B=x=y}. Blank lines
     * are skipped; a line without '=' or with an empty key is rejected.
     */
    static Map<String, String> createEnvMapFromNDString(String text) {
        // Keeps line order, and a repeated key keeps its last value.
        final Map<String, String> env = new LinkedHashMap<>();
        // Handles both Unix and Windows line ends.
        for (final String line : text.split("\\r?\\n")) {
            if (line.isBlank()) {
                continue;
            }
            final int eq = line.indexOf('=');
            // eq < 0 means the line has no '=', and eq == 0 means it starts with one. A line such
            // as " =x" has a blank key and is rejected too.
            if (eq <= 0 || line.substring(0, eq).isBlank()) {
                throw new IllegalArgumentException("Invalid env line, expected KEY=VALUE: " + line);
            }
            // Only the key is stripped: "A = 1" gives key "A" and value " 1".
            env.put(line.substring(0, eq).strip(), line.substring(eq + 1));
        }
        // Unmodifiable; empty text gives an empty map.
        return Collections.unmodifiableMap(env);
    }

    /**
     * Exactly one of executableName and script must be given, and it must not be blank.
     */
    public static class ExecutableOrScriptCheck implements CheckWithCheck.SimpleCheck {

        @Override
        public boolean isSatisfied(Object validatedObject, Object value, OValContext context, Validator validator) {
            final String executableName;
            final String script;
            // The field value passed in is not used; both names are read from the request itself.
            if (validatedObject instanceof ExecLocalRequest r) {
                executableName = r.executableName();
                script = r.script();
            } else if (validatedObject instanceof SSHRequest r) {
                executableName = r.executableName();
                script = r.script();
            } else {
                // Any other object fails the check.
                return false;
            }
            // With only an executable, it must be non-blank; with only a script, it must be
            // non-blank; with both or neither, the check fails.
            return executableName == null ? script != null && !script.isBlank()
                    : script == null && !executableName.isBlank();
        }
    }
}
