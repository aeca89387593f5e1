/*
 * Hands out per-name counters starting at 1 under concurrent calls; getSqn lazily creates one
 * AtomicLong per name and increments it.
 */
package mirevel.service;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 按名称分配从1开始的序号
 */
public class SqnService {
    private final ConcurrentMap<String, AtomicLong> sqns = new ConcurrentHashMap<>();

    public long getSqn(String name) {
        AtomicLong sqn = sqns.get(name);
        if (sqn == null) {
            // putIfAbsent followed by a re-read makes racing callers share whichever counter won,
            // so no number is issued twice.
            sqns.putIfAbsent(name, new AtomicLong());
            sqn = sqns.get(name);
        }
        return sqn.incrementAndGet();
    }
}
