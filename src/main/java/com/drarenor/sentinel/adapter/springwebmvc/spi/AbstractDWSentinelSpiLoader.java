package com.drarenor.sentinel.adapter.springwebmvc.spi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractDWSentinelSpiLoader {
    /**
     * Static, so every loader instance shares it; keyed by SPI interface.
     */
    protected static final Map<Class<?>, Object> CACHE = new ConcurrentHashMap<>();

    public abstract <T> T loadOrDefault(Class<T> spiClass, T defaultInstance);
}
