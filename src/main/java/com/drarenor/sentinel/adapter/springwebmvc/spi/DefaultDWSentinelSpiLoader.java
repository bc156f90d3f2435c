/*
 * Resolves one implementation per SPI interface through java.util.ServiceLoader, and falls back to
 * the caller's default when none is listed or loading throws. loadOrDefault wraps loadFromSpi in
 * the inherited per-loader CACHE, so the lookup and its log lines run once per interface.
 * loadFromSpi signals a fallback by returning null instead of throwing.
 */
package com.drarenor.sentinel.adapter.springwebmvc.spi;

import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sentinel SPI 加载器（适用于纯 JavaSE 场景）。
 */
public class DefaultDWSentinelSpiLoader extends AbstractDWSentinelSpiLoader {

    private static final Logger log = LoggerFactory.getLogger(DefaultDWSentinelSpiLoader.class);

    @Override
    public <T> T loadOrDefault(Class<T> spiClass, T defaultInstance) {
        // Cached per class in this loader. Later calls return the first result and ignore their own
        // defaultInstance.
        return (T) CACHE.computeIfAbsent(spiClass, key -> {
            // This runs inside computeIfAbsent, so concurrent first calls for the same interface
            // wait for one lookup instead of loading twice.
            T instance = loadFromSpi(spiClass);
            if (instance == null) {
                log.info("[DefaultDWSentinelSpiLoader] No SPI found for {}, using default: {}",
                        spiClass.getSimpleName(), defaultInstance.getClass().getSimpleName());
                instance = defaultInstance;
            } else {
                log.info("[DefaultDWSentinelSpiLoader] SPI implementation loaded for {}: {}",
                        spiClass.getSimpleName(), instance.getClass().getName());
            }
            return instance;
        });
    }

    /**
     * Returns the first provider in iteration order, or null when none is listed or the lookup
     * fails. Any Throwable, including an error while creating a provider, is logged and swallowed.
     */
    protected <T> T loadFromSpi(Class<T> spiClass) {
        try {
            // ServiceLoader.load(Class) uses the thread context class loader, so the providers it
            // can see depend on the calling thread.
            ServiceLoader<T> loader = ServiceLoader.load(spiClass);
            // 只取第一个实现
            for (T impl : loader) {
                log.info("[DefaultDWSentinelSpiLoader] Loaded {} -> {}", spiClass.getSimpleName(), impl.getClass().getName());
                return impl;
            }
            log.info("[DefaultDWSentinelSpiLoader] No SPI implementation found in META-INF/services for {}", spiClass.getSimpleName());
        } catch (Throwable t) {
            log.warn("[DefaultDWSentinelSpiLoader] Failed to load SPI for {}", spiClass.getSimpleName(), t);
        }
        return null;
    }
}
