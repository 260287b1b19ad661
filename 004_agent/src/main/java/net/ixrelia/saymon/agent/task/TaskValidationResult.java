/*
 * Outcome of SensorTask.validate(): either a success with no message or a failure carrying the
 * violation text. The public constructor builds a failure exactly as error() does; only ok() makes
 * a success.
 */
package net.ixrelia.saymon.agent.task;

import org.jetbrains.annotations.Nullable;

public class TaskValidationResult {
    private final boolean isOk;
    private final String errMsg;

    private TaskValidationResult(){
        isOk = true;
        errMsg = null;
    }

    public TaskValidationResult(String errMsg) {
        isOk = false;
        this.errMsg = errMsg;
    }

    public static TaskValidationResult ok(){
        return new TaskValidationResult();
    }

    public static TaskValidationResult error(String msg){
        return new TaskValidationResult(msg);
    }

    public boolean isOk() {
        return isOk;
    }

    /**
     * Null for a success; for a failure, whatever text was passed in.
     */
    public @Nullable String getErrorMessage(){
       return errMsg;
    }
}
