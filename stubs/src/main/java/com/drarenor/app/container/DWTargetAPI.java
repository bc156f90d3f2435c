/* Stand-in for the DAP platform's class, which no registry serves: only what the interceptors call. */
package com.drarenor.app.container;

/**
 * The service call the DAP platform resolved for a request, left in its {@code targetAPI} attribute.
 */
public class DWTargetAPI {

    private final DWHeader header;

    private final DWMethod method;

    public DWTargetAPI(DWHeader header, DWMethod method) {
        this.header = header;
        this.method = method;
    }

    public DWHeader getHeader() {
        return header;
    }

    public DWMethod getMethod() {
        return method;
    }
}
