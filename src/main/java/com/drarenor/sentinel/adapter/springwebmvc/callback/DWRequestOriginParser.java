package com.drarenor.sentinel.adapter.springwebmvc.callback;

import com.alibaba.csp.sentinel.adapter.spring.webmvc_v6x.callback.RequestOriginParser;

/**
 * <p>DWRequestOriginParser</p>
 */
public interface DWRequestOriginParser extends RequestOriginParser {

    /**
     * 设置 header key，用于指定获取origin名称的标识
     *
     * @param key the header key
     */
    void setKey(String key);
}
