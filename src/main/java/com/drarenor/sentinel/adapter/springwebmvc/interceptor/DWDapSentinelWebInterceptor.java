/*
 * Interceptor that always names resources the DAP way. Its getResourceName overrides the parent's
 * mode switch, so the inherited preHandle uses it whatever mode is configured. EAI calls are named
 * from the digi-service header and other calls from the targetAPI request attribute. Unlike the
 * parent's DAP path, exceptions raised while resolving the name are not caught here.
 */
package com.drarenor.sentinel.adapter.springwebmvc.interceptor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.app.container.DWMethod;
import com.drarenor.app.container.DWTargetAPI;
import com.drarenor.app.service.restful.DWRequestMapping;
import com.drarenor.sentinel.adapter.springwebmvc.config.DWSentinelWebMvcConfig;

import jakarta.servlet.http.HttpServletRequest;

import java.util.regex.Pattern;

import org.springframework.util.StringUtils;

/** DAP 专用：独立保留的 DAP resourceName 解析逻辑
 * @see DWSentinelWebInterceptor */
@Deprecated
public class DWDapSentinelWebInterceptor extends DWSentinelWebInterceptor {

    private final DWSentinelWebMvcConfig config;

    public DWDapSentinelWebInterceptor() {
        this(new DWSentinelWebMvcConfig());
    }

    public DWDapSentinelWebInterceptor(DWSentinelWebMvcConfig config) {
        super(config);
        if (config == null) {
            this.config = new DWSentinelWebMvcConfig();
        } else {
            this.config = config;
        }
    }

    /**
     * Resolve resource name
     */
    @Override
    protected String getResourceName(HttpServletRequest request) {
        String resourceName = null;
        String requestURI = request.getRequestURI();
        // A URI such as /app/eai is named by the name field of the digi-service JSON header. A
        // null parse result gives a null name, and preHandle then lets the request through without
        // an entry.
        if (!StringUtils.isEmpty(requestURI)
                && requestURI.endsWith("/eai")) {
            String digiService = request.getHeader("digi-service");
            JSONObject digiServiceObj = JSON.parseObject(digiService);
            resourceName = digiServiceObj == null ? null : digiServiceObj.getString("name");
        } else {
            // The targetAPI attribute must already be on the request when preHandle runs; without
            // it the name stays null.
            DWTargetAPI targetAPI = (DWTargetAPI) request.getAttribute("targetAPI");
            if (targetAPI != null){
                String moduleName = targetAPI.getHeader().getModuleName();
                DWMethod dwMethod = targetAPI.getMethod();
                DWRequestMapping dwRequestMapping = dwMethod.getMethod().getAnnotation(DWRequestMapping.class);
                if (dwRequestMapping != null) {
                    // Only the first declared HTTP method is used; e.g. GET, path users and module
                    // hr give GET:/restful/standard/hr/users.
                    String requestMethodName = dwRequestMapping.method()[0].name();
                    String path = dwRequestMapping.path();
                    // Paths lacking a leading slash get one, so users becomes /users.
                    if (!path.startsWith("/") || !matchPathPrefix(path)) {
                        path = "/" + path;
                    }
                    resourceName = requestMethodName.toUpperCase() + ":" + "/restful/standard/" + moduleName + path;
                } else {
                    // Without the annotation the name is built from service and method, e.g.
                    // /restful/service/hr/UserService/list.
                    String serviceName = targetAPI.getHeader().getServiceName();
                    String methodName = dwMethod.getMethodName();
                    resourceName = "/restful/service/" + moduleName + "/" + serviceName + "/" + methodName;
                }
            }
        }
        return resourceName;
    }

    /**
     * 是否以/开头
     */
    private boolean matchPathPrefix(String path) {
        return Pattern.compile("^/.*").matcher(path).matches();
    }
}
