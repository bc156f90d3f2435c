/*
 * Picks the loader once at construction: the no-argument form uses plain ServiceLoader lookup, and
 * the ApplicationContext form adds Spring autowiring. loadOrDefault forwards each call to that
 * loader.
 */
package com.drarenor.sentinel.adapter.springwebmvc.spi;

import org.springframework.context.ApplicationContext;

public final class DWSentinelSpiLoader {

    private final AbstractDWSentinelSpiLoader delegate;

    public DWSentinelSpiLoader() {
        this.delegate = new DefaultDWSentinelSpiLoader();
    }

    public DWSentinelSpiLoader(ApplicationContext context) {
        this.delegate = new SpringDWSentinelSpiLoader(context);
    }

    public <T> T loadOrDefault(Class<T> spiClass, T defaultInstance) {
        return delegate.loadOrDefault(spiClass, defaultInstance);
    }
}
