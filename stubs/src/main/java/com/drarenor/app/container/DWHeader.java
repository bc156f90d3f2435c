/* Stand-in for the DAP platform's class, which no registry serves: only what the interceptors call. */
package com.drarenor.app.container;

/**
 * Module and service that a DAP call is addressed to.
 */
public class DWHeader {

    private final String moduleName;

    private final String serviceName;

    public DWHeader(String moduleName, String serviceName) {
        this.moduleName = moduleName;
        this.serviceName = serviceName;
    }

    public String getModuleName() {
        return moduleName;
    }

    public String getServiceName() {
        return serviceName;
    }
}
