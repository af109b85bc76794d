/*
 * Event carrying one of three cast states (OFF, CASTING or ON), with one boolean check per state.
 */
package com.garlavo.divxmobile2016.common.event;

public class ShowCastIndicatorEvent {

    public enum CastState {
        OFF,
        CASTING,
        ON
    }

    private final CastState mCastState;

    // disallow default constructor
    private ShowCastIndicatorEvent() {
        mCastState = CastState.OFF;
    }

    /**
     * A null state is stored as is, and each later check then throws NullPointerException because
     * it calls equals on it.
     */
    public ShowCastIndicatorEvent(CastState castState) {
        mCastState = castState;
    }

    public boolean isOff() {
        return mCastState.equals(CastState.OFF);
    }

    public boolean isOn() {
        return mCastState.equals(CastState.ON);
    }

    public boolean isCasting(){
        return mCastState.equals(CastState.CASTING);
    }
}
