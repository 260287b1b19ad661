/*
 * Bridges SNMP4J logging to SLF4J: every logger SNMP4J asks for, whether root, by class or by
 * name, becomes a new adapter around the SLF4J logger of that name.
 */
package net.ixrelia.saymon.agent.snmp.log;

import java.util.Collections;
import java.util.Iterator;

import org.slf4j.LoggerFactory;
import org.snmp4j.log.LogAdapter;
import org.snmp4j.log.LogFactory;

public class Slf4JLogFactory extends LogFactory {

    @Override
    public LogAdapter getRootLogger() {
        return new Slf4JLogAdapter(LoggerFactory.getLogger("ROOT"));
    }

    @Override
    protected LogAdapter createLogger(Class clazz) {
        return new Slf4JLogAdapter(LoggerFactory.getLogger(clazz));
    }

    @Override
    protected LogAdapter createLogger(String className) {
        return new Slf4JLogAdapter(LoggerFactory.getLogger(className));
    }

    /**
     * Adapters are built on demand and never kept, so there is nothing to enumerate and SNMP4J
     * always sees an empty logger list.
     */
    @Override
    public Iterator<LogAdapter> loggers() {
        return Collections.emptyIterator();
    }
}
