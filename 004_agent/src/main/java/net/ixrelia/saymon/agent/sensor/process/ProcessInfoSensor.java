/*
 * Reports one reading per process that matches a process query, using Sigar through the shared
 * guard. Each attempt first finds the matching process ids in one withLockedSigar call. A second
 * call then gathers state, memory, CPU and uptime for every id. A SigarException in the gathering
 * step discards that attempt's partial list and starts over from the search, up to 100 attempts,
 * after which a SensorException is raised. Any other failure, including any failure of the search,
 * is raised at once as a SensorException.
 */
package net.ixrelia.saymon.agent.sensor.process;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import net.ixrelia.saymon.agent.dto.result.BaseSensorReading;
import net.ixrelia.saymon.agent.dto.result.ProcessInfoSensorReading;
import net.ixrelia.saymon.agent.os.SigarGuard;
import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorException;

import org.apache.commons.lang3.Validate;
import org.hyperic.sigar.ProcCpu;
import org.hyperic.sigar.ProcMem;
import org.hyperic.sigar.ProcState;
import org.hyperic.sigar.ProcTime;
import org.hyperic.sigar.SigarException;
import org.hyperic.sigar.ptql.ProcessFinder;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks host for running processes.
 */
class ProcessInfoSensor implements Sensor {

    /**
     * Caps the number of search-and-gather rounds when gathering keeps failing with a
     * SigarException.
     */
    private static final int MAX_ATTEMPTS = 100;

    private static final Logger logger = LoggerFactory.getLogger(ProcessInfoSensor.class);

    private final SigarGuard sigarGuard;

    private final String processQuery;

    ProcessInfoSensor(@NotNull final SigarGuard sigarGuard, @NotNull final String processQuery) {

        this.sigarGuard = Validate.notNull(sigarGuard);
        // Validate.notBlank throws NullPointerException for null and IllegalArgumentException for
        // an empty or whitespace query, so a sensor never holds a blank query.
        this.processQuery = Validate.notBlank(processQuery);
    }

    @Override
    @NotNull
    public List<BaseSensorReading> getReadings() throws SensorException {

        for (int i = 0; i < MAX_ATTEMPTS; i++) {
            final long[] pids;

            try {
                // The ids are looked up again on every attempt, so a retry works on the processes
                // running at that moment rather than on the previous list.
                pids = sigarGuard.withLockedSigar(sigar -> {
                    final ProcessFinder processFinder = new ProcessFinder(sigar);
                    return processFinder.find(processQuery);
                });
            } catch (final Exception e) {
                throw new SensorException(e);
            }

            // A null result is reported as no matching processes, with an empty list.
            if (pids == null) {
                return Collections.emptyList();
            }

            try {
                return sigarGuard.withLockedSigar(sigar -> {
                    final List<BaseSensorReading> sensorReadings = new ArrayList<>(pids.length);

                    for (final long pid : pids) {
                        final ProcessInfoSensorReading processInfo = new ProcessInfoSensorReading();
                        // The reading is added before any field is filled, so if a lookup below
                        // returns null the reading stays in the list with only the other groups
                        // set.
                        sensorReadings.add(processInfo);

                        final ProcState processState = sigar.getProcState(pid);
                        if (processState != null) {

                            logger.trace("Gathered process state information {}", processState);

                            processInfo.setProcessId(pid);
                            processInfo.setName(processState.getName());
                            processInfo.setNice(processState.getNice());
                            processInfo.setParentId(processState.getPpid());
                            processInfo.setState(processState.getState());
                            processInfo.setTty(processState.getTty());
                            processInfo.setArguments(sigar.getProcArgs(pid));
                        }

                        final ProcMem processMemory = sigar.getProcMem(pid);
                        if (processMemory != null) {

                            logger.trace("Gathered process memory information {}", processMemory);

                            processInfo.setBytesVirtual(processMemory.getSize());
                            processInfo.setBytesResident(processMemory.getResident());
                            processInfo.setBytesShared(processMemory.getShare());
                        }

                        final ProcCpu processCpu = sigar.getProcCpu(pid);
                        if (processCpu != null) {

                            logger.trace("Gathered process CPU information {}", processCpu);

                            processInfo.setLastTime(processCpu.getLastTime());
                            processInfo.setStartTime(processCpu.getStartTime());
                            processInfo.setUserCpu(processCpu.getUser());
                            processInfo.setSystemCpu(processCpu.getSys());
                            processInfo.setTotalCpu(processCpu.getTotal());
                            // Scales the fraction to a percentage, e.g. 0.25 is stored as 25.0.
                            processInfo.setPercentCpu(processCpu.getPercent() * 100.0D);
                        }

                        final ProcTime processTime = sigar.getProcTime(pid);
                        if (processTime != null) {
                            // Subtracts the process start time from the current epoch
                            // milliseconds, e.g. a process started 60000 ms ago gets an uptime of
                            // 60000.
                            processInfo.setUptime(new Date().getTime() - processTime.getStartTime());
                        }
                    }

                    logger.trace("Process information gathered {}", sensorReadings);
                    return sensorReadings;
                });
            } catch (final SigarException ignored) {
                logger.warn("Process was killed before reading information, retrying...");
            } catch (final Exception e) {
                throw new SensorException(e);
            }
        }

        // Reached only after all 100 attempts ended in a SigarException while gathering.
        throw new SensorException("Failed to get information on volatile process.");
    }
}
