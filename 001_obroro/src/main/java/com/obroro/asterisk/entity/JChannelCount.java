/*
 * Holds the three counts read from the output of "core show channels count". JStartAsterisk fills
 * them in output order: active channels, active calls, then calls processed. Each field stays null
 * until it is set.
 */
package com.obroro.asterisk.entity;

public class JChannelCount {

    private Integer activeChannels;

    private Integer activeCalls;

    private Integer callsProcessed;

    public Integer getActiveChannels() {
        return activeChannels;
    }

    public void setActiveChannels(Integer activeChannels) {
        this.activeChannels = activeChannels;
    }

    public Integer getActiveCalls() {
        return activeCalls;
    }

    public void setActiveCalls(Integer activeCalls) {
        this.activeCalls = activeCalls;
    }

    public Integer getCallsProcessed() {
        return callsProcessed;
    }

    public void setCallsProcessed(Integer callsProcessed) {
        this.callsProcessed = callsProcessed;
    }

}
