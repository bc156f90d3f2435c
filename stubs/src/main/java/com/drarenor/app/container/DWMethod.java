/* Stand-in for the DAP platform's class, which no registry serves: only what the interceptors call. */
package com.drarenor.app.container;

import java.lang.reflect.Method;

/**
 * The service method a DAP call invokes.
 */
public class DWMethod {

    private final Method method;

    public DWMethod(Method method) {
        this.method = method;
    }

    public Method getMethod() {
        return method;
    }

    public String getMethodName() {
        return method.getName();
    }
}
