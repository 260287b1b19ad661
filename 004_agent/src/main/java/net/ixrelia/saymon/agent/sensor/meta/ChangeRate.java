/*
 * Runtime-visible field annotation that carries a change-rate hint; ResultMetadata.fromClass
 * copies it into that field's metadata.
 */
package net.ixrelia.saymon.agent.sensor.meta;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ChangeRate {
    ResultFieldMetadata.ChangeRate value();
}
