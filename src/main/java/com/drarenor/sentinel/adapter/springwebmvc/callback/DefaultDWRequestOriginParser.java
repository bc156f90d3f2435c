package com.drarenor.sentinel.adapter.springwebmvc.callback;

import com.alibaba.csp.sentinel.util.StringUtil;

import jakarta.servlet.http.HttpServletRequest;

/**
 * <p>DefaultDWRequestOriginParser 实现</p>
 */
public class DefaultDWRequestOriginParser extends AbstractDWRequestOriginParser {

    /**
     * default origin.
     */
    private static final String DEFAULT_ORIGIN = "";

    /**
     * Get the origin name from header.
     *
     * @param request HTTP servlet request
     * @return the origin name, or default origin if absents
     */
    @Override
    public String parseOrigin(HttpServletRequest request) {
        // No request or no configured key gives DEFAULT_ORIGIN without reading any header.
        if (request == null || StringUtil.isBlank(key)) {
            return DEFAULT_ORIGIN;
        }
        String value = request.getHeader(key);
        // A missing or whitespace-only header also falls back to DEFAULT_ORIGIN.
        if (StringUtil.isBlank(value)) {
            return DEFAULT_ORIGIN;
        }
        // Surrounding whitespace is dropped, e.g. header " app1 " yields "app1".
        return value.trim();
    }
}
