/*
 * Holds a repository's VCS project configurations together with a server time as a long, as the
 * payload that McVcsConfigurationResponseMessage writes and reads.
 */
package com.torvelia.robosuite.api.java.repository.engine.messages;

import com.torvelia.robosuite.api.java.repository.construct.VcsProjectConfiguration;

import java.util.List;

public class McVcsConfiguration {
    private List<VcsProjectConfiguration> _vcsProjectConfigurations;
    private long _serverTime;

    /**
     * Leaves the list null and the time 0 until the setters run.
     */
    public McVcsConfiguration() {
    }

    /**
     * Keeps the list reference as passed, so later changes the caller makes to that list show
     * through getVcsProjectConfigurations.
     */
    public McVcsConfiguration(List<VcsProjectConfiguration> vcsConfigurations, long serverTime) {
        _vcsProjectConfigurations = vcsConfigurations;
        _serverTime = serverTime;
    }

    public List<VcsProjectConfiguration> getVcsProjectConfigurations() {
        return _vcsProjectConfigurations;
    }

    public void setVcsProjectConfigurations(List<VcsProjectConfiguration> vcsProjectConfigurations) {
        _vcsProjectConfigurations = vcsProjectConfigurations;
    }

    public long getServerTime() {
        return _serverTime;
    }

    public void setServerTime(long serverTime) {
        _serverTime = serverTime;
    }
}
