package com.bradanor.velocityweather.Core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A set of interchangeable hosts (each ending with '/'); get() hands them out in turn, so requests
 * are spread over all of them.
 */
public class HostsController implements IHostsController {

    private final List<String> hosts = new CopyOnWriteArrayList<>();
    private final AtomicInteger next = new AtomicInteger();

    public HostsController(List<String> hosts) {
        for (String host : hosts) {
            add(host);
        }
    }

    @Override
    public boolean add(String url) {
        // Duplicates are rejected so each host gets an equal share of the rotation.
        return !hosts.contains(url) && hosts.add(url);
    }

    @Override
    public boolean remove(String url) {
        return hosts.remove(url);
    }

    /**
     * @return the host to use, or null when there is none
     */
    @Override
    public String get() {
        // A snapshot, so the length and the indexed element come from the same list even while
        // hosts change.
        Object[] current = hosts.toArray();
        if (current.length == 0) {
            return null;
        }
        // The mask clears the sign bit once the counter overflows. Integer.MIN_VALUE & MAX_VALUE
        // is 0, so the index never goes negative.
        return (String) current[(next.getAndIncrement() & Integer.MAX_VALUE) % current.length];
    }

    @Override
    public void clear() {
        hosts.clear();
    }
}
