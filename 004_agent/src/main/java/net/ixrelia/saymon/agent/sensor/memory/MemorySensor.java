/*
 * Gathers a one-shot snapshot of physical memory and swap from a SigarProxy. It returns three
 * readings, keyed by the MemoryType names MEM, SWAP and TOTAL. The memory and swap values are read
 * from Sigar, and the TOTAL entry is built by adding the two together. Any SigarException from
 * either query aborts the call with a SensorException, so callers get all three entries or none.
 */
package net.ixrelia.saymon.agent.sensor.memory;

import java.util.HashMap;
import java.util.Map;

import net.ixrelia.saymon.agent.dto.result.BaseSensorReading;
import net.ixrelia.saymon.agent.dto.result.MemorySensorReading;
import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorException;

import org.apache.commons.lang3.Validate;
import org.hyperic.sigar.Mem;
import org.hyperic.sigar.SigarException;
import org.hyperic.sigar.SigarProxy;
import org.hyperic.sigar.Swap;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * System memory and swap usage sensor.
 */
class MemorySensor implements Sensor {

    private static final Logger logger = LoggerFactory.getLogger(MemorySensor.class);

    private final SigarProxy sigarProxy;

    MemorySensor(@NotNull SigarProxy sigarProxy) {
        // Validate.notNull throws NullPointerException on a null proxy, so getReadings can use the
        // field without further checks.
        this.sigarProxy = Validate.notNull(sigarProxy);
    }

    @NotNull
    @Override
    public Map<String, BaseSensorReading> getReadings() throws SensorException {
        logger.trace("Gather memory information.");
        try {
            // Sized for the three entries that are put below.
            Map<String, BaseSensorReading> sensorReading = new HashMap<>(3);

            // MEMORY
            Mem memory = sigarProxy.getMem();
            MemorySensorReading memoryData = new MemorySensorReading();

            long memoryTotal = memory.getTotal(); //bytes
            // Sigar's "actual" used and free figures are used for the byte counts, but the
            // percentage is taken straight from Sigar rather than computed from them.
            long memoryUsed = memory.getActualUsed(); //bytes
            long memoryAvailable = memory.getActualFree(); //bytes
            double memoryPercent = memory.getUsedPercent();

            memoryData.setMemoryType(MemorySensorReading.MemoryType.MEM);
            memoryData.setBytesTotal(memoryTotal);
            memoryData.setBytesUsed(memoryUsed);
            memoryData.setBytesAvailable(memoryAvailable);
            memoryData.setPercentUsed(memoryPercent);
            sensorReading.put(MemorySensorReading.MemoryType.MEM.name(), memoryData);

            // SWAP
            Swap swap = sigarProxy.getSwap();
            MemorySensorReading swapData = new MemorySensorReading();

            long swapTotal = swap.getTotal();
            long swapUsed = swap.getUsed();
            long swapAvailable = swap.getFree();
            // Swap percent is derived from the byte counts, and the guard gives 0 when no swap
            // exists. For example, 512 MiB used of 2048 MiB gives 25.0, and a total of 0 gives
            // 0.0.
            double swapPercent = (swapTotal > 0 ? (double) swapUsed / (double) swapTotal * 100d : 0d);

            swapData.setMemoryType(MemorySensorReading.MemoryType.SWAP);
            swapData.setBytesTotal(swapTotal);
            swapData.setBytesUsed(swapUsed);
            swapData.setBytesAvailable(swapAvailable);
            swapData.setPercentUsed(swapPercent);
            sensorReading.put(MemorySensorReading.MemoryType.SWAP.name(), swapData);

            MemorySensorReading totalData = new MemorySensorReading();
            totalData.setMemoryType(MemorySensorReading.MemoryType.TOTAL);
            totalData.setBytesTotal(memoryTotal + swapTotal);
            totalData.setBytesUsed(memoryUsed + swapUsed);
            totalData.setBytesAvailable(memoryAvailable + swapAvailable);
            // Reads back the sums set just above. Example: 8 GiB of memory plus 2 GiB of swap,
            // with 4 GiB and 0.5 GiB used, gives 4.5 / 10 * 100 = 45.0.
            totalData.setPercentUsed((double) totalData.getBytesUsed() / (double) totalData.getBytesTotal() * 100d);
            sensorReading.put(MemorySensorReading.MemoryType.TOTAL.name(), totalData);

            return sensorReading;
        }
        catch (SigarException ex) {
            throw new SensorException(ex);
        }
    }
}
