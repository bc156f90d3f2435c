/*
 * Extends the Sentinel Spring MVC configuration with three settings that DWSentinelWebInterceptor
 * reads: the ordered parameter keys for hot-parameter flow control, the provider that turns a
 * request into a key-to-value map, and the mode that picks how resource names are derived. The
 * constant names the request attribute from which the interceptor reads a captured exception.
 */
package com.drarenor.sentinel.adapter.springwebmvc.config;

import com.alibaba.csp.sentinel.adapter.spring.webmvc_v6x.config.SentinelWebMvcConfig;
import com.drarenor.sentinel.adapter.springwebmvc.SentinelMode;
import com.drarenor.sentinel.adapter.springwebmvc.callback.param.DWFlowControlParamProvider;
import com.drarenor.sentinel.adapter.springwebmvc.callback.param.DefaultDWFlowControlParamProvider;

import java.util.List;

public class DWSentinelWebMvcConfig extends SentinelWebMvcConfig {
    /**
     * The interceptor reads this attribute when afterCompletion passes no exception. It also joins
     * this name to the request reference name to form a second counter key.
     */
    public static final String REQUEST_REF_EXCEPTION_NAME = "$$sentinel_spring_web_entry_attr-exception";

    /**
     * Order matters: fetchParams emits values in this order as the Sentinel parameter array, and
     * keys missing from the provider's map become null slots.
     */
    private List<String> paramKeys;

    private DWFlowControlParamProvider paramProvider = new DefaultDWFlowControlParamProvider();

    /**
     * Defaults to SPRING_BOOT, so names come from the Spring adapter unless the mode is changed
     * before the interceptor is built.
     */
    private SentinelMode mode = SentinelMode.SPRING_BOOT;

    public List<String> getParamKeys() {
        return paramKeys;
    }

    public void setParamKeys(List<String> paramKeys) {
        this.paramKeys = paramKeys;
    }

    public DWFlowControlParamProvider getParamProvider() {
        return paramProvider;
    }

    public void setParamProvider(DWFlowControlParamProvider paramProvider) {
        this.paramProvider = paramProvider;
    }

    public SentinelMode getMode() {
        return mode;
    }

    public void setMode(SentinelMode mode) {
        this.mode = mode;
    }
}
