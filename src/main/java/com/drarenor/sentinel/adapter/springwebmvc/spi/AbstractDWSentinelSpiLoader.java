package com.drarenor.sentinel.adapter.springwebmvc.spi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractDWSentinelSpiLoader {
    /**
     * One per loader, so a Spring loader autowires only its own instances; keyed by SPI interface.
     */
    protected final Map<Class<?>, Object> CACHE = new ConcurrentHashMap<>();

    public abstract <T> T loadOrDefault(Class<T> spiClass, T defaultInstance);
}
