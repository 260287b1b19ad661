/*
 * Spring component for NETWORK_STAT tasks that supplies the stateful NetworkStatSensor and
 * describes its InterfaceSensorReading result. Rates need the previous sample, so createSensor
 * keeps one sensor per thread in a static ThreadLocal and returns it on every later call from that
 * thread. A call from a new thread starts a fresh sensor, whose first rates are zero. The
 * annotations on the result class drive getResultMetadata.
 */
package net.ixrelia.saymon.agent.sensor.network.local.stat;

import com.google.common.base.MoreObjects;

import java.util.Optional;

import net.ixrelia.saymon.agent.dto.result.BaseSensorReading;
import net.ixrelia.saymon.agent.os.OSRuntime;
import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorFactory;
import net.ixrelia.saymon.agent.sensor.meta.ChangeRate;
import net.ixrelia.saymon.agent.sensor.meta.ResultFieldMetadata;
import net.ixrelia.saymon.agent.sensor.meta.ResultMetadata;
import net.ixrelia.saymon.agent.sensor.meta.Type;
import net.ixrelia.saymon.agent.task.SensorTaskType;

import org.springframework.stereotype.Component;

@Component
public class NetworkStatSensorFactory implements SensorFactory<Void> {
    /**
     * Static, so the per-thread sensors are shared across all instances of this factory.
     */
    private static final ThreadLocal<NetworkStatSensor> threadLocalSensor = new ThreadLocal<>();

    private final OSRuntime osRuntime;

    @Override
    public synchronized Sensor createSensor(Void payload) {
        NetworkStatSensor sensor = threadLocalSensor.get();

        if (sensor == null) {
            sensor = new NetworkStatSensor(osRuntime.sigarProxy());
            threadLocalSensor.set(sensor);
        }

        return sensor;
    }

    @Override
    public SensorTaskType getTaskType() {
        return SensorTaskType.NETWORK_STAT;
    }

    @Override
    public Optional<ResultMetadata> getResultMetadata() {
        // Only annotated fields reach the metadata: flags, metric and mtu, plus the two counters
        // and the two rates. The String fields have no annotation and are omitted.
        return Optional.of(ResultMetadata.fromClass(InterfaceSensorReading.class));
    }

    public NetworkStatSensorFactory(OSRuntime osRuntime) {
        this.osRuntime = osRuntime;
    }

    public static class InterfaceSensorReading implements BaseSensorReading {
        public String name;
        public String type;
        public String address;
        public String netmask;
        public String broadcast;
        public String hwaddr;
        /**
         * Marked as never changing, unlike the counters and rates below, which are marked as
         * always changing and typed as byte quantities.
         */
        public @ChangeRate(ResultFieldMetadata.ChangeRate.NEVER) long flags;
        public @ChangeRate(ResultFieldMetadata.ChangeRate.NEVER) long metric;
        public @ChangeRate(ResultFieldMetadata.ChangeRate.NEVER) long mtu;
        public String description;

        public @Type(ResultFieldMetadata.Type.BYTE_QUANTITY) @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS) Long txBytes;
        public @Type(ResultFieldMetadata.Type.BYTE_QUANTITY) @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS) Long rxBytes;

        /**
         * Zero on a thread's first sample, or when less than a whole second has passed since the
         * previous one.
         */
        public @Type(ResultFieldMetadata.Type.BYTE_QUANTITY) @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS) Long incomingBytesPerSecond;
        public @Type(ResultFieldMetadata.Type.BYTE_QUANTITY) @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS) Long outgoingBytesPerSecond;

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("name", name)
                    .add("type", type)
                    .add("address", address)
                    .add("netmask", netmask)
                    .add("broadcast", broadcast)
                    .add("hwaddr", hwaddr)
                    .add("flags", flags)
                    .add("metric", metric)
                    .add("mtu", mtu)
                    .add("description", description)
                    .add("incomingBytesPerSecond", incomingBytesPerSecond)
                    .add("outgoingBytesPerSecond", outgoingBytesPerSecond)
                    .toString();
        }
    }
}
