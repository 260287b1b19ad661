/*
 * Defines an OVal field constraint whose nested Check decides, for each validated value, whether
 * it is a whole port number.
 */
package net.ixrelia.saymon.agent.validation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.sf.oval.ValidationCycle;
import net.sf.oval.configuration.annotation.AbstractAnnotationCheck;
import net.sf.oval.configuration.annotation.Constraint;

/**
 * OVal constraint: a number must be a TCP/UDP port, 1 through 65535. A null value passes (combine
 * with @NotNull).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.RECORD_COMPONENT})
@Constraint(checkWith = NetworkPort.Check.class)
public @interface NetworkPort {

    String message() default "{context} is not a network port (1-65535)";

    class Check extends AbstractAnnotationCheck<NetworkPort> {
        @Override
        public boolean isSatisfied(Object validatedObject, Object value, ValidationCycle cycle) {
            // Anything other than a Number passes, so the String "80" is accepted. Comparing as
            // double covers every numeric type: 0, 65536 and 80.5 fail, while 80.0 passes.
            return !(value instanceof Number number)
                || number.doubleValue() >= 1 && number.doubleValue() <= 65535 && number.doubleValue() % 1 == 0;
        }
    }
}
