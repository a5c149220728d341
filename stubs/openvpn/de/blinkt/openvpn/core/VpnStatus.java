/*
 * Stand-in for the OpenVPN engine library's VpnStatus (the library is not served by any registry
 * here). It keeps the engine's last state and tells every registered listener of each change;
 * the stand-in's ConfigConverter and OpenVPNManagement move it through the states.
 */
package de.blinkt.openvpn.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {

    public enum ConnectionStatus {
        LEVEL_CONNECTED,
        LEVEL_CONNECTING,
        LEVEL_AUTH_FAILED,
        LEVEL_NOTCONNECTED
    }

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);
    }

    public static String mLaststate = "NOPROCESS";
    private static final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();

    public static ConnectionStatus getLevel(String state) {
        switch (state) {
            case "CONNECTED":
                return ConnectionStatus.LEVEL_CONNECTED;
            case "AUTH_FAILED":
                return ConnectionStatus.LEVEL_AUTH_FAILED;
            case "EXITING":
            case "NOPROCESS":
                return ConnectionStatus.LEVEL_NOTCONNECTED;
            default:
                return ConnectionStatus.LEVEL_CONNECTING;
        }
    }

    /**
     * The new listener is told the current state at once.
     */
    public static void addStateListener(StateListener listener) {
        stateListeners.add(listener);
        listener.updateState(mLaststate, "", 0, getLevel(mLaststate));
    }

    public static void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public static void updateStateString(String state, String message) {
        mLaststate = state;
        for (StateListener listener : stateListeners) {
            listener.updateState(state, message, 0, getLevel(state));
        }
    }
}
