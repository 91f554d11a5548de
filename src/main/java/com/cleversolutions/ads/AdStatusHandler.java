/*
 * A read-only view of one unit's network, price and status. MediationUnit implements it, and
 * AgentStatusHandler passes every call through to an agent.
 */
package com.cleversolutions.ads;

/**
 * The status of one ad that the app and the manager read: its network, price and status
 * (0 ready, 1 idle, 2 request in progress, 3 failed, 4 timed out).
 * Java, so that Kotlin callers may use both the getter and the property form.
 */
public interface AdStatusHandler {
    String getNetwork();

    double getCpm();

    int getCurrStatus();
}
