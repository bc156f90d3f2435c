/*
 * Builds flow-control parameters from request headers by mapping each non-blank entry of the
 * inherited keys field to that header's value. A header that is absent still gets its key, with a
 * null value.
 */
package com.drarenor.sentinel.adapter.springwebmvc.callback.param;

import com.alibaba.csp.sentinel.util.StringUtil;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.Map;

public class DefaultDWFlowControlParamProvider extends AbstractDWFlowControlParamProvider {

    @Override
    public Map<String,Object> getFlowControlParams(HttpServletRequest request) {
        // A null request or no keys gives an empty map rather than null. The interceptor then
        // enters Sentinel without parameters.
        if (request == null || keys == null || keys.isEmpty()) {
            return new HashMap<>();
        }

        Map<String,Object> map = new HashMap<>();
        for (String key : keys) {
            if (StringUtil.isBlank(key)) {
                continue;
            }
            String value = request.getHeader(key);
            map.put(key,value);
        }

        return map;
    }
}
