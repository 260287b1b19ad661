/*
 * Immutable pair of an optional unit type and change rate, put together through a mutable Builder
 * whose unset fields stay null.
 */
package net.ixrelia.saymon.agent.sensor.meta;

import lombok.Getter;
import lombok.ToString;

/**
 * Describes one reading field to the server: what its number means and how often it changes.
 * Either may be null; Gson leaves a null one out.
 */
@Getter
@ToString
public class ResultFieldMetadata {

    /**
     * Tells how the server should read a field's number. Only the commented constants state their
     * unit.
     */
    public enum Type {
        /** Milliseconds since the epoch. */
        TIMESTAMP,
        /** Milliseconds. */
        DURATION,
        BYTE_QUANTITY,
        ID,
        /** 0 to 100. */
        PERCENTILE,
        LIST
    }

    public enum ChangeRate {
        ALWAYS,
        SOMETIMES,
        NEVER
    }

    private final Type type;
    private final ChangeRate changeRate;

    /**
     * Private, so build() is the only way to create an instance.
     */
    private ResultFieldMetadata(Type type, ChangeRate changeRate) {
        this.type = type;
        this.changeRate = changeRate;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Type type;
        private ChangeRate changeRate;

        public Builder setType(Type type) {
            this.type = type;
            return this;
        }

        public Builder setChangeRate(ChangeRate changeRate) {
            this.changeRate = changeRate;
            return this;
        }

        /**
         * Each call makes a new instance from the builder's current values. Unset values stay null
         * and are left out when serialised.
         */
        public ResultFieldMetadata build() {
            return new ResultFieldMetadata(type, changeRate);
        }
    }
}
