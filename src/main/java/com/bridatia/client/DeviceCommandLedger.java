/*
 * Remembers recently received device commands by id so repeats can be detected. reserve records a
 * new id with its fingerprint and a provisional 202 result, complete stores the final code and
 * message, and get returns that outcome. Entries expire ten minutes after creation, the ledger
 * holds at most 4096, and snapshot and restore copy entries out and back in.
 */
package com.bridatia.client;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class DeviceCommandLedger {
    static final int NEW=0, DUPLICATE=1, CONFLICT=2, FULL=3;
    static final long RETENTION_MS=10*60*1000L;
    static final int LIMIT=4096;
    static final class Entry {
        final String id, fingerprint; final long createdAt; int code; String message;
        Entry(String id, String fingerprint, long createdAt, int code, String message){
            this.id=id; this.fingerprint=fingerprint; this.createdAt=createdAt; this.code=code; this.message=message;
        }
    }
    private final LinkedHashMap<String,Entry> entries=new LinkedHashMap<>();
    synchronized int reserve(String id, String fingerprint, long now){
        prune(now);
        Entry old=entries.get(id);
        // The same id with the same fingerprint is a retry; with a different fingerprint it is a
        // conflicting reuse of the id.
        if(old!=null) return old.fingerprint.equals(fingerprint)?DUPLICATE:CONFLICT;
        // Pruning runs first, so FULL means 4096 entries all inside the retention window.
        if(entries.size()>=LIMIT) return FULL;
        entries.put(id, new Entry(id,fingerprint,now,202,"命令已接收，避免重复执行"));
        return NEW;
    }
    synchronized Entry get(String id){ return entries.get(id); }
    synchronized void complete(String id,int code,String message){
        Entry e=entries.get(id); if(e!=null){ e.code=code; e.message=message; }
    }
    synchronized void restore(Entry entry){
        // restore does not prune or compare fingerprints, and overwrites any entry with the same
        // id.
        if(entry==null || entry.id.isEmpty() || entries.size()>=LIMIT) return;
        entries.put(entry.id, entry);
    }
    synchronized List<Entry> snapshot(){ return new ArrayList<>(entries.values()); }
    private void prune(long now){
        for(Iterator<Map.Entry<String,Entry>> it=entries.entrySet().iterator(); it.hasNext();)
            if(now-it.next().getValue().createdAt>=RETENTION_MS) it.remove();
    }
}
