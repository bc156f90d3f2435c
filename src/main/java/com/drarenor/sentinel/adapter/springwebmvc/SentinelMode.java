/*
 * Lists the three ways the interceptor can derive a Sentinel resource name.
 */
package com.drarenor.sentinel.adapter.springwebmvc;

public enum SentinelMode {
    DAP,
    SPRING_BOOT,
    MIXED
}
