/*
 * Lists the kinds of resource that discovery can report, which is currently only network hosts.
 */
package net.ixrelia.saymon.agent.discovery;

/**
 * Kind of resource reported in a network discovery notification.
 */
public enum ResourceType {
    NETWORK_HOST
}
