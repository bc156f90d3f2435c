/*
 * Keeps the list passed to setKeys by reference, not a copy, so subclasses building the parameter
 * map see later changes the caller makes to it.
 */
package com.drarenor.sentinel.adapter.springwebmvc.callback.param;

import java.util.List;

/**
 * <p>DWFlowControlParamProvider 抽象类</p>
 */
public abstract class AbstractDWFlowControlParamProvider implements DWFlowControlParamProvider {
    /**
     * flow control keys
     */
    protected List<String> keys;

    @Override
    public void setKeys(List<String> keys) {
        this.keys = keys;
    }
}
