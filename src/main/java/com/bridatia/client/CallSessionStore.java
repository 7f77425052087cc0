/*
 * Holds the single current call state for the logged-in account and arbitrates between local
 * actions and server reports. Local actions are dial, acknowledge, hangup and mute; server reports
 * are status events and full snapshots. Every public entry point is synchronized and first calls
 * ensureOwner, which resets state and reloads the persisted Snapshot whenever token or account
 * changes. Every change goes through save, which replaces the immutable current value and writes
 * it to the configured Persistence. updatedAt orders server data, localMutationAt marks the last
 * local dial or hangup, and the finished set keeps recent completed ids so late reports cannot
 * revive them.
 */
package com.bridatia.client;

import java.util.LinkedHashSet;

public final class CallSessionStore {
    public interface Persistence {
        Snapshot load(String owner);
        void save(String owner, Snapshot snapshot);
    }

    /**
     * Immutable value whose null strings become empty, so comparisons with equals need no null
     * checks. pendingDial marks a local dial not yet acknowledged. confirmed is set once a server
     * report has described the call.
     */
    public static final class Snapshot {
        public final String callId;
        public final String number;
        public final String state;
        public final long connectedAt;
        public final boolean known;
        public final boolean pendingDial;
        public final boolean micMuted;
        public final boolean playbackMuted;
        public final boolean confirmed;
        public final long updatedAt;
        public final long localMutationAt;
        public final String completedCallId;
        public Snapshot(String callId, String number, String state, long connectedAt,
                        boolean known, boolean pendingDial, boolean micMuted,
                        boolean playbackMuted, boolean confirmed, long updatedAt,
                        long localMutationAt, String completedCallId){
            this.callId=text(callId); this.number=text(number); this.state=text(state);
            this.connectedAt=connectedAt; this.known=known; this.pendingDial=pendingDial;
            this.micMuted=micMuted; this.playbackMuted=playbackMuted; this.confirmed=confirmed;
            this.updatedAt=updatedAt; this.localMutationAt=localMutationAt;
            this.completedCallId=text(completedCallId);
        }
        /**
         * Dialing, active and ending all count as in a call; only an empty id or the idle state
         * does not.
         */
        public boolean isInCall(){ return !callId.isEmpty() && !"idle".equals(state); }
        public boolean isEnding(){ return "ending".equals(state); }
    }

    private static final int COMPLETED_LIMIT=32;
    private static Persistence persistence;
    private static String owner;
    private static Snapshot current=idle(false,"",0L);
    private static final LinkedHashSet<String> finished=new LinkedHashSet<>();
    private CallSessionStore(){}
    private static String text(String v){ return v==null?"":v; }
    private static Snapshot idle(boolean known, String completedId, long updatedAt){
        return new Snapshot("", "", "idle", 0L, known, false, false, false,
                false, updatedAt, 0L, completedId);
    }
    /**
     * Resetting owner to null forces ensureOwner to reload from the new persistence even when the
     * account is unchanged.
     */
    public static synchronized void configure(Persistence value){ persistence=value; owner=null; ensureOwner(); }
    private static void ensureOwner(){
        String next=App.token()+"|"+App.account();
        if(next.equals(owner)) return;
        // A changed owner starts from an unknown idle state with no finished ids, so nothing
        // carries over between accounts.
        owner=next; finished.clear(); current=idle(false,"",0L);
        if(persistence!=null && !App.token().isEmpty()){
            Snapshot loaded=persistence.load(owner);
            if(loaded!=null){
                // A restored snapshot is marked not known and not pending, so beginDial refuses
                // until a server report or terminal event sets known again.
                current=new Snapshot(loaded.callId, loaded.number, loaded.state, loaded.connectedAt,
                        false, false, loaded.micMuted, loaded.playbackMuted, loaded.confirmed,
                        loaded.updatedAt, loaded.localMutationAt, loaded.completedCallId);
                remember(loaded.completedCallId);
            }
        }
    }
    private static void save(Snapshot snapshot){ current=snapshot; if(persistence!=null) persistence.save(owner, snapshot); }
    /**
     * finished keeps at most 32 ids; LinkedHashSet iterates in insertion order, so the oldest id
     * is dropped first.
     */
    private static void remember(String id){
        id=text(id); if(id.isEmpty()) return;
        finished.add(id);
        while(finished.size()>COMPLETED_LIMIT) finished.remove(finished.iterator().next());
    }
    public static synchronized Snapshot snapshot(){ ensureOwner(); return current; }
    public static synchronized void clear(){ ensureOwner(); finished.clear(); save(idle(false,"",0L)); }
    public static synchronized boolean beginDial(String id, String number){
        // Dialing needs a known idle state and a non-empty id; pendingDial then stays set until
        // acknowledgeDial.
        ensureOwner(); if(!current.known || current.isInCall() || text(id).isEmpty()) return false;
        save(new Snapshot(id, number, "dialing", 0L, true, true, false, false,
                false, current.updatedAt, App.serverNow(), current.completedCallId)); return true;
    }
    public static synchronized boolean acknowledgeDial(String id, boolean accepted){
        ensureOwner(); Snapshot s=current;
        if(!s.callId.equals(text(id)) || !s.isInCall() || s.isEnding()) return false;
        // An accepted dial, or one the server has already confirmed, only clears pendingDial. A
        // rejected unconfirmed dial returns to idle with known false, so the next dial waits for a
        // server report.
        if(accepted || s.confirmed) save(new Snapshot(s.callId,s.number,s.state,s.connectedAt,s.known,
                false,s.micMuted,s.playbackMuted,s.confirmed,s.updatedAt,s.localMutationAt,s.completedCallId));
        else save(idle(false,s.completedCallId,s.updatedAt));
        return true;
    }
    public static synchronized boolean requestHangup(String id){
        ensureOwner(); Snapshot s=current;
        if(!s.isInCall() || !s.callId.equals(text(id))) return false;
        // The ending state blocks later progress reports for this call; a terminal event for its
        // id still moves it to idle.
        save(new Snapshot(s.callId,s.number,"ending",s.connectedAt,s.known,false,
                s.micMuted,s.playbackMuted,s.confirmed,s.updatedAt,App.serverNow(),s.completedCallId));
        return true;
    }
    public static synchronized void setUserMicMuted(boolean muted){ setMute(muted,true); }
    public static synchronized void setUserPlaybackMuted(boolean muted){ setMute(muted,false); }
    private static void setMute(boolean muted,boolean mic){
        ensureOwner(); Snapshot s=current;
        // Mute changes leave updatedAt and localMutationAt alone, so they never affect how server
        // data is ordered.
        save(new Snapshot(s.callId,s.number,s.state,s.connectedAt,s.known,s.pendingDial,
                mic?muted:s.micMuted,mic?s.playbackMuted:muted,s.confirmed,s.updatedAt,
                s.localMutationAt,s.completedCallId));
    }
    public static synchronized boolean acceptStatus(String event, String id, String number, long connectedAt, long ts, boolean placed){
        ensureOwner(); Snapshot s=current; id=text(id); if(id.isEmpty()) return false;
        // call_started with placed false counts as the call ending.
        boolean terminal="call_ended".equals(event) || "call_failed".equals(event)
                || ("call_started".equals(event) && !placed);
        boolean progress="call_dialing".equals(event) || "call_started".equals(event)
                || "call_alerting".equals(event) || "call_connected".equals(event);
        // Unrecognised events are reported as accepted without changing state.
        if(!terminal && !progress) return true;
        // A repeated terminal event for the call just completed is an accepted no-op.
        if(terminal && !s.isInCall() && id.equals(s.completedCallId)) return true;
        // Reports older than the last applied server time are rejected; a ts of 0 skips this
        // check.
        if(ts>0 && ts<s.updatedAt) return false;
        // While a call is in progress, reports about any other id are refused.
        if(s.isInCall() && !s.callId.equals(id)) return false;
        if(terminal){
            if(!s.callId.equals(id)) return false;
            // With updatedAt 1000 and ts 1200 the state becomes idle with updatedAt 1200 and this
            // id as completedCallId; with ts 0 it keeps 1000.
            remember(id); save(idle(true,id,Math.max(s.updatedAt,ts))); return true;
        }
        // A finished id, or a hangup in progress, cannot be revived by a late progress event.
        if(finished.contains(id) || s.isEnding()) return false;
        boolean same=s.callId.equals(id);
        boolean connected="call_connected".equals(event) || (same && "active".equals(s.state));
        // connectedAt is kept once set for the same call. Otherwise a connected call uses the
        // reported time, or the server clock when that is 0, and a dialing call uses 0.
        long since=same && s.connectedAt>0 ? s.connectedAt : (connected ? (connectedAt>0?connectedAt:App.serverNow()) : 0L);
        // For the same call a blank number keeps the stored one, and mute flags and
        // localMutationAt carry over; a new id starts unmuted.
        save(new Snapshot(id, text(number).isEmpty() && same ? s.number : number, connected ? "active" : "dialing", since,
                true, false, same && s.micMuted, same && s.playbackMuted, true,
                Math.max(s.updatedAt,ts), same ? s.localMutationAt : 0L, s.completedCallId));
        return true;
    }
    public static synchronized boolean acceptSnapshot(boolean known, String callId, String number, String serverState, long connectedAt, long ts, String completedId){
        ensureOwner(); Snapshot s=current; callId=text(callId); completedId=text(completedId);
        // A snapshot with known false is accepted without changing state.
        if(!known) return true;
        if(ts>0 && ts<s.updatedAt) return false;
        if(callId.isEmpty()){
            // An empty snapshot cannot cancel an unacknowledged local dial unless it names that
            // call as completed.
            if(s.pendingDial && !s.callId.equals(completedId)) return false;
            // Nor can it end a call whose last local dial or hangup is newer than the snapshot,
            // unless it names that call as completed.
            if(s.isInCall() && ts>0 && ts<s.localMutationAt && !s.callId.equals(completedId)) return false;
            if(s.isInCall()) remember(s.callId);
            remember(completedId);
            // The completed id prefers the server's, then the current call's, then the previous
            // completed id.
            String completed=!completedId.isEmpty()?completedId:(!s.callId.isEmpty()?s.callId:s.completedCallId);
            save(idle(true, completed, Math.max(s.updatedAt,ts))); return true;
        }
        if(finished.contains(callId)) return false;
        boolean same=s.callId.equals(callId);
        if(s.isEnding() && same) return false;
        // A different server call replaces a local one only if the local call is neither pending
        // nor ending and the snapshot time is later than the last local action.
        if(s.isInCall() && !same && (s.pendingDial || s.isEnding() || ts<=s.localMutationAt)) return false;
        boolean active="active".equals(serverState) || (same && "active".equals(s.state));
        long since=same && s.connectedAt>0 ? s.connectedAt : (active ? (connectedAt>0?connectedAt:App.serverNow()) : 0L);
        save(new Snapshot(callId,number,active?"active":"dialing",since,true,false,
                same && s.micMuted,same && s.playbackMuted,true,Math.max(s.updatedAt,ts),
                same ? s.localMutationAt : 0L,s.completedCallId)); return true;
    }
}
