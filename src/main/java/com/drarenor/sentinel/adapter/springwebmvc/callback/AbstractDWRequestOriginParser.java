/*
 * Holds the header key passed to setKey in a protected field that subclasses read when parsing the
 * request origin.
 */
package com.drarenor.sentinel.adapter.springwebmvc.callback;

/**
 * <p>DWRequestOriginParser 抽象类</p>
 */
public abstract class AbstractDWRequestOriginParser implements DWRequestOriginParser {
    /**
     * Origin header key
     */
    protected String key;

    @Override
    public void setKey(String key) {
        this.key = key;
    }
}
