/*
 * Defines an OVal field constraint whose nested Check accepts only values above zero, with
 * Duration checked separately because it is not a Number.
 */
package net.ixrelia.saymon.agent.validation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.time.Duration;

import net.sf.oval.ValidationCycle;
import net.sf.oval.configuration.annotation.AbstractAnnotationCheck;
import net.sf.oval.configuration.annotation.Constraint;

/**
 * OVal constraint: a number must be greater than zero, a Duration longer than zero. A null value
 * passes (combine with @NotNull).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.RECORD_COMPONENT})
@Constraint(checkWith = Positive.Check.class)
public @interface Positive {

    String message() default "{context} must be positive";

    class Check extends AbstractAnnotationCheck<Positive> {
        @Override
        public boolean isSatisfied(Object validatedObject, Object value, ValidationCycle cycle) {
            if (value instanceof Duration duration) {
                // PT0S and PT-1S both fail, while PT0.001S passes.
                return !duration.isNegative() && !duration.isZero();
            }
            // Compared as double: 0.001 passes, while 0, -0.0 and NaN fail, because every
            // comparison with NaN is false. Values that are neither Number nor Duration pass.
            return !(value instanceof Number number) || number.doubleValue() > 0;
        }
    }
}
