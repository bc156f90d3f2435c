package com.drarenor.sentinel.adapter.springwebmvc.callback.param;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Map;

/**
 * <p>流控参数provider</p>
 * <p>
 * 用于获取流控参数，支持动态获取流控参数
 */
public interface DWFlowControlParamProvider {
    /**
     * 设置流控参数key
     *
     * @param keys the param key
     */
    void setKeys(List<String> keys);

    /**
     * 获取流控参数
     *
     * @param httpServletRequest HTTP servlet request
     * @return key为参数key，value为参数值
     */
    Map<String, Object> getFlowControlParams(HttpServletRequest httpServletRequest);
}
