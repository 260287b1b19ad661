/*
 * Static helpers that take the logger as an argument and quietly do nothing when it is null.
 */
package com.nortebex.support;

import java.util.Arrays;

/**
 * Static helpers that write common log entries.
 */
public final class LogUtilities
{
    private LogUtilities() { }

    /**
     * Logs, at TRACE, that the calling method was entered with the given arguments.
     */
    public static void logFunctionEntrance(ILogger log, Object... args)
    {
        // Checked first so the stack walk and argument formatting cost nothing when TRACE is off.
        if (null != log && log.isEnabled(LogLevel.TRACE))
        {
            // skip(1) drops this method's own frame, leaving its caller; deepToString also prints
            // nested arrays, so args {1, "a"} logs as "pkg.Cls.m[1, a]".
            final StackWalker.StackFrame caller = StackWalker.getInstance().walk(s -> s.skip(1).findFirst()).orElse(null);
            final String name = null == caller ? "?" : caller.getClassName() + "." + caller.getMethodName();
            log.log(LogLevel.TRACE, name + Arrays.deepToString(args));
        }
    }

    /**
     * Logs an error message.
     */
    public static void logError(String message, ILogger log)
    {
        if (null != log)
        {
            log.log(LogLevel.ERROR, message);
        }
    }
}
