/*
 * Signals that a required property is missing and names it in the message; of() returns a supplier
 * for Optional.orElseThrow, so the exception is built only when the value is absent.
 */
package net.ixrelia.saymon.agent.task;

import java.util.NoSuchElementException;
import java.util.function.Supplier;

public class RequiredPropertyException extends NoSuchElementException {

    public RequiredPropertyException(String propertyName) {
        super("Required property: " + propertyName);
    }

    public static Supplier<NoSuchElementException> of(String propertyName) {
        return () -> new RequiredPropertyException(propertyName);
    }
}
