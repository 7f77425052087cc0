package com.bridatia.client;

import android.content.Intent;
import android.os.Build;
import android.telecom.Call;
import android.telecom.InCallService;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 系统 InCallService：由系统自动绑定（需设为默认拨号器）。
 */
public class InCallServiceBridge extends InCallService {

    public static volatile Call activeCall;
    private static final List<Call> calls = new CopyOnWriteArrayList<>();

    /** 通话与其所属 callId 的对应关系 */
    private static final Map<Call, String> owners = new ConcurrentHashMap<>();
    private static final Set<Call> incomingCalls = Collections.newSetFromMap(new ConcurrentHashMap<Call, Boolean>());
    private final Call.Callback callback = new Call.Callback() {
        @Override
        public void onStateChanged(Call call, int state) {
            // Records the call as incoming while it rings. On devices below API 29, isIncoming()
            // can then still report it after it leaves RINGING.
            if (state == Call.STATE_RINGING && isIncoming(call)) incomingCalls.add(call);
            debugCall("stateChanged", call);
            update(call);
            if (state == Call.STATE_DISCONNECTED && activeCall == call) activeCall = null;
        }

        @Override
        public void onDetailsChanged(Call call, Call.Details details) {
            update(call);
        }
    };

    /**
     * Prefers activeCall while it is not disconnected, then the first live call in the order
     * added. Returns null when none is live.
     */
    public static Call firstCall() {
        Call c = activeCall;
        if (c != null && c.getState() != Call.STATE_DISCONNECTED) return c;
        for (Call n : calls) if (n.getState() != Call.STATE_DISCONNECTED) return n;
        return null;
    }

    /** 挂断所有未结束的通话，返回是否挂断了至少一通 */
    public static boolean disconnectAll() {
        boolean any = false;
        for (Call c : calls) {
            try {
                if (c.getState() != Call.STATE_DISCONNECTED) {
                    c.disconnect();
                    any = true;
                }
            } catch (Exception ignored) {}
        }
        Call at = activeCall;
        // Only disconnects activeCall when the loop above did not already cover it, so no call
        // gets disconnect() twice here.
        if (at != null && !calls.contains(at)) {
            try {
                at.disconnect();
                any = true;
            } catch (Exception ignored) {}
        }
        return any;
    }

    /**
     * 返回 callId 对应通话的实际状态：2 表示已接通或保持，1 表示进行中，-1 表示没有此类通话。
     */
    public static int actualState(String callId) {
        if (callId == null || callId.isEmpty()) return -1;
        int result = -1;
        for (Call c : calls) {
            if (!callId.equals(owner(c))) continue;
            int s = c.getState();
            if (s == Call.STATE_ACTIVE || s == Call.STATE_HOLDING) return 2;
            // RINGING, DISCONNECTING and DISCONNECTED never count. An ACTIVE or HOLDING call for
            // this id returns 2 at once. Any other matching state, such as dialing, gives 1 unless
            // a later call is active.
            if (s != Call.STATE_DISCONNECTED && s != Call.STATE_DISCONNECTING && s != Call.STATE_RINGING) result = 1;
        }
        return result;
    }

    private static String number(Call c) {
        return c != null && c.getDetails() != null && c.getDetails().getHandle() != null
                ? c.getDetails().getHandle().getSchemeSpecificPart() : "";
    }

    /**
     * Returns the cached callId for a call, or resolves it from the dialed number through
     * CallService.trackedCallId. Incoming calls always get "" and are never cached. An empty
     * lookup result is not stored, so a later call to owner() tries again.
     */
    private static String owner(Call c) {
        String id = owners.get(c);
        if (id != null) return id;
        if (isIncoming(c)) return "";
        id = CallService.trackedCallId(number(c));
        if (!id.isEmpty()) owners.put(c, id);
        return id;
    }

    private static boolean isIncoming(Call c) {
        if (c == null) return false;
        if (incomingCalls.contains(c)) return true;
        // API 29 and later read the direction from the call details. Older devices can only infer
        // it from RINGING, which stops holding once the state changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && c.getDetails() != null) {
            return c.getDetails().getCallDirection() == Call.Details.DIRECTION_INCOMING;
        }
        return c.getState() == Call.STATE_RINGING;
    }

    /**
     * A JSON failure is swallowed and the partly filled event is still sent. Calling owner() here
     * may also cache the call's owner.
     */
    private static void debugCall(String phase, Call c) {
        org.json.JSONObject d = new org.json.JSONObject();
        try {
            d.put("phase", phase);
            d.put("state", c.getState());
            d.put("incoming", isIncoming(c));
            d.put("handle", number(c));
            d.put("callId", owner(c));
            d.put("forceIdle", CallService.isForceIdle());
        } catch (Exception ignored) {}
        Net.event("call_debug", d);
    }

    private void update(Call c) {
        String callId = owner(c);
        // In force-idle mode, sim/caller roles hang up any call that is not already ending.
        if (CallService.isForceIdle() && App.loggedIn()
                && ("sim".equals(App.role()) || "caller".equals(App.role()))
                && c.getState() != Call.STATE_DISCONNECTED
                && c.getState() != Call.STATE_DISCONNECTING) {
            try { c.disconnect(); } catch (Exception ignored) {}
        }
        CallService.onTelecomStateChanged(callId, c.getState());
        bringSimForeground();
    }

    @Override
    public void onCallAdded(Call call) {
        super.onCallAdded(call);
        // Guards against a duplicate entry if the same call is added twice.
        if (!calls.contains(call)) calls.add(call);
        if (isIncoming(call)) incomingCalls.add(call);
        debugCall("callAdded", call);
        try { call.registerCallback(callback); } catch (Exception ignored) {}
        // Ringing incoming calls are rejected; this app never answers them.
        if (isIncoming(call) && call.getState() == Call.STATE_RINGING) {
            // Ringing incoming calls are hung up before activeCall is set and before update(), so
            // activeCall never points at a rejected call.
            call.disconnect();
            return;
        }
        activeCall = call;
        owner(call);
        update(call);
    }

    @Override
    public void onCallRemoved(Call call) {
        debugCall("callRemoved", call);
        // Read the owner before the map entry is removed, so the final DISCONNECTED report still
        // carries the callId ("" when unknown).
        String callId = owners.get(call);
        try { call.unregisterCallback(callback); } catch (Exception ignored) {}
        calls.remove(call);
        owners.remove(call);
        incomingCalls.remove(call);
        if (activeCall == call) activeCall = null;
        CallService.onTelecomStateChanged(callId == null ? "" : callId, Call.STATE_DISCONNECTED);
        bringSimForeground();
        super.onCallRemoved(call);
    }

    private void bringSimForeground() {
        if (!App.loggedIn() || (!"sim".equals(App.role()) && !"caller".equals(App.role()))) return;
        try {
            Intent i = new Intent(this, SimActivity.class);
            // NEW_TASK is needed because this starts from a Service. CLEAR_TOP with SINGLE_TOP
            // reuses an existing SimActivity instead of stacking a new one on every state change.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (Exception ignored) {}
    }
}
