/*
 * Spring MVC interceptor that guards each request with a Sentinel entry. preHandle resolves a
 * resource name according to the SentinelMode captured at construction, enters a context keyed by
 * the parsed origin, and can pass header-derived parameters for hot-parameter rules; the entry is
 * then stored in a request attribute. afterCompletion finds the entry again, traces any exception
 * against it, and exits it and the context. A per-request reference counter means only the
 * outermost preHandle enters and only the call that brings the count back to zero exits. A blocked
 * request goes to handleBlockException and its context is exited immediately.
 */
package com.drarenor.sentinel.adapter.springwebmvc.interceptor;

import com.alibaba.csp.sentinel.Entry;
import com.alibaba.csp.sentinel.EntryType;
import com.alibaba.csp.sentinel.SphU;
import com.alibaba.csp.sentinel.Tracer;
import com.alibaba.csp.sentinel.adapter.spring.webmvc_v6x.SentinelWebInterceptor;
import com.alibaba.csp.sentinel.context.ContextUtil;
import com.alibaba.csp.sentinel.log.RecordLog;
import com.alibaba.csp.sentinel.slots.block.BlockException;
import com.alibaba.csp.sentinel.util.StringUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.app.container.DWMethod;
import com.drarenor.app.container.DWTargetAPI;
import com.drarenor.app.service.restful.DWRequestMapping;
import com.drarenor.sentinel.adapter.springwebmvc.SentinelMode;
import com.drarenor.sentinel.adapter.springwebmvc.config.DWSentinelWebMvcConfig;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class DWSentinelWebInterceptor extends SentinelWebInterceptor {

    private final DWSentinelWebMvcConfig config;

    /**
     * Read once from the config in the constructor, so later setMode calls on the config do not
     * affect this interceptor.
     */
    private final SentinelMode mode;


    public DWSentinelWebInterceptor() {
        this(new DWSentinelWebMvcConfig());
    }

    public DWSentinelWebInterceptor(DWSentinelWebMvcConfig config) {
        super(config);
        if (config == null) {
            this.config = new DWSentinelWebMvcConfig();
        } else {
            this.config = config;
        }
        this.mode = this.config.getMode();
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        // Initialised because the catch block passes it to the block handler.
        String resourceName = "";

        try {
            resourceName = getResourceName(request);

            // An empty name means the request proceeds with no entry; the counter is not
            // incremented in that case.
            if (StringUtil.isEmpty(resourceName)) {
                return true;
            }

            // entrance, check reference count
            if (increaseReference(request, this.config.getRequestRefName(), 1) != 1) {
                // A count above 1 means an outer pass for this request already entered, so
                // entering again is skipped.
                return true;
            }

            // Parse the request origin using registered origin parser.
            String origin = parseOrigin(request);
            RecordLog.info("check origin, origin is: {}, resourceName is {}",origin, resourceName);
            String contextName = getContextName(request);
            // The context must be entered before SphU.entry so that origin-based rules see the
            // origin; it is exited in exit() or in the catch block.
            ContextUtil.enter(contextName, origin);

            Entry entry = null;
            List<String> paramKeys = config.getParamKeys();
            // The provider is called even when no param keys are configured, and its map is then
            // ignored.
            Map<String,Object> map = config.getParamProvider().getFlowControlParams(request);

            // 有设置参数流控时，将参数返回给Sentinel进行流控判断
            if(paramKeys != null && !paramKeys.isEmpty() && map!=null && !map.isEmpty()){
                // Config keys are looked up in the provider's map, e.g. keys [tenant, user] with
                // map {tenant=t1} give [t1, null].
                Object[] paramArray = fetchParams(paramKeys,map);
                RecordLog.info("check param flow, param array is: {}",paramArray);

                // 參數陣列非空時帶參數進入
                if (paramArray != null && paramArray.length > 0){

                    // Values in the array line up by position with the parameter indexes that
                    // Sentinel hot-parameter rules refer to.
                    entry = SphU.entry(resourceName, 1, EntryType.IN, paramArray);
                }else{
                    entry = SphU.entry(resourceName, 1, EntryType.IN);
                }
            }else{
                entry = SphU.entry(resourceName, 1, EntryType.IN);
            }

            // Stored so that exit() can retrieve and close the same entry after the handler
            // finishes.
            request.setAttribute(config.getRequestAttributeName(), entry);

            return true;
        } catch (BlockException e) {
            // The context is exited even if the block handler throws. Returning false stops the
            // chain, and Spring then skips this interceptor's afterCompletion.
            try {
                handleBlockException(request, response, resourceName, e);
            } finally {
                ContextUtil.exit();
            }

            return false;
        }
    }

    /**
     * 根據模式取得resource name
     * @param request
     * @return
     */
    @Override
    protected String getResourceName(HttpServletRequest request) {
        // A null mode falls back to Spring naming, just as SPRING_BOOT and the default branch do.
        if (this.mode == null) {
            return getSpringResourceName(request);
        }

        switch (this.mode) {
            case SPRING_BOOT:
                return getSpringResourceName(request);
            case DAP:
                return getDapResourceName(request);
            case MIXED:
                return getMixedResourceName(request);
            default:
                return getSpringResourceName(request);
        }
    }

    /**
     * 將afterCompletion()改成自訂義的exit()
     * @param request
     * @param response
     * @param handler
     * @param ex
     * @throws Exception
     */
    @Override
    public void afterCompletion(
            HttpServletRequest request,
            HttpServletResponse response,
            Object handler,
            Exception ex
    ) throws Exception {
        // Spring passes the handler's exception here, or null when there is none.
        exit(request, ex);
    }

    /**
     * 客製化exit()
     * @param request
     * @param ex
     */
    private void exit(HttpServletRequest request, Exception ex) {
        // Decrements the counter, and only the call that reaches 0 does any work. A request whose
        // name was empty in preHandle was never counted, so it drops to -1 here and returns
        // silently.
        if (increaseReference(request, this.config.getRequestRefName(), -1) != 0) {
            return;
        }

        Entry entry = getEntryInRequest(request, this.config.getRequestAttributeName());

        // With the count at 0 but no stored entry, only a warning is logged and neither an entry
        // nor the context is exited.
        if (entry == null) {
            RecordLog.warn(
                "[{}] No entry found in request, key: {}", this.getClass().getSimpleName(),
                this.config.getRequestAttributeName()
            );
            return;
        }

        // The entry is closed before ContextUtil.exit because Sentinel leaves a context in place
        // while it still has a current entry.
        traceExceptionAndExit(entry, ex);
        removeEntryInRequest(request);
        ContextUtil.exit();
    }

    /**
     * 客製化traceExceptionAndExit()
     * Trace exception if necessary and then exit the Sentinel entry internal and clean up resource.
     *
     * @param entry Sentinel entry in context env
     * @param ex customized exception
     */
    protected void traceExceptionAndExit(Entry entry, Exception ex) {
        if (entry == null) {
            return;
        }

        // Without a given exception, use the one captured in the request attribute.
        HttpServletRequest request = getHttpServletRequest();
        // The request comes from the thread-bound holder, not from a parameter, so no lookup
        // happens off a request thread.
        if (request != null && ex == null) {
            // catch exception
            if (increaseReference(
                request, this.config.getRequestRefName() + ":"
                    + DWSentinelWebMvcConfig.REQUEST_REF_EXCEPTION_NAME, 1
            ) == 1) {
                // A second counter, whose key joins the reference name and the exception constant,
                // lets only the first call for a request read the captured exception.
                ex = (Exception)request.getAttribute(DWSentinelWebMvcConfig.REQUEST_REF_EXCEPTION_NAME);
            }
        }

        // Tracing makes the exception count toward exception-ratio and exception-count rules for
        // this entry.
        if (ex != null) {
            Tracer.traceEntry(ex, entry);
        }

        // Not catch exception here.
        entry.exit();
    }

    /**
     * 取得request資訊
     * @return
     */
    private HttpServletRequest getHttpServletRequest() {
        // Gives null when no request attributes are bound to the current thread.
        ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes)RequestContextHolder
            .getRequestAttributes();
        return Objects.isNull(servletRequestAttributes) ? null : servletRequestAttributes.getRequest();
    }

    /**
     * request内的reference count
     * @param request
     * @param rcKey
     * @param step
     * @return
     */
    private Integer increaseReference(HttpServletRequest request, String rcKey, int step) {
        // A missing attribute counts as 0, so a first +1 gives 1 and a -1 without a prior +1 gives
        // -1. The result is written back, so the count is cumulative per request and key.
        Object obj = request.getAttribute(rcKey);
        if (obj == null) {
            obj = 0;
        }

        Integer newRc = (Integer)obj + step;
        request.setAttribute(rcKey, newRc);
        return newRc;
    }

    /**
     * 依照預設配置文件值及輸出結果值取得參數
     * @param keys
     * @param map
     * @return
     */
    protected Object[] fetchParams(List<String> keys ,Map<String,Object> map) {
        // Emits one slot per key in key order, even when the key is absent from the map; e.g. keys
        // [a, b] with map {b=2} give [null, 2].
        List<Object> params = new ArrayList<>();
        for (String key : keys) {
            params.add(map.get(key));
        }

       return  params.toArray();
    }

    /**
     * Spring 的 resource name；httpMethodSpecify 開啟時加上 HTTP method 前綴（v6x adapter 不處理此設定）
     */
    private String getSpringResourceName(HttpServletRequest request) {
        // With httpMethodSpecify on, a POST whose parent name is /orders becomes POST:/orders.
        // Empty names get no prefix, so preHandle still skips them.
        String resourceName = super.getResourceName(request);
        if (StringUtil.isNotEmpty(resourceName) && config.isHttpMethodSpecify()) {
            resourceName = request.getMethod().toUpperCase() + ":" + resourceName;
        }
        return resourceName;
    }

    /**
     * 使用DAP模式解析resource，解析失敗時回傳null
     * @return
     */
    private String getDapResourceName(HttpServletRequest request) {
        // Catching Throwable turns any resolution failure, such as a digi-service header that is
        // absent or not JSON, into null, which preHandle treats as unguarded.
        try {
            return resolveDapResourceName(request);
        } catch (Throwable t) {
            RecordLog.error("Sentinel Resolve dap resource failed, ignored", t);
        }
        return null;
    }

    /**
     * 當SpringBoot模式無法剖析出resource name並且DAP模式可剖析出resource name再使用
     * @param request http request
     * @return resource name
     */
    private String getMixedResourceName(HttpServletRequest request) {
        // Spring naming wins, and DAP naming is tried only when the Spring result is null or
        // whitespace. Whitespace-only results from either come back as null.
        String resource = getSpringResourceName(request);
        if (hasText(resource)) {
            return resource;
        }
        resource = getDapResourceName(request);
        if (hasText(resource)) {
            return resource;
        }
        return null;
    }

    /**
     * Resolve resource name
     */
    private String resolveDapResourceName(HttpServletRequest request) {
        String resourceName = null;
        String requestURI = request.getRequestURI();
        // URIs ending in /eai are named from the digi-service header; all others are named from
        // the targetAPI attribute.
        if (StringUtil.isNotBlank(requestURI)
                && requestURI.endsWith("/eai")) {
            resourceName = resolveEaiResource(request);
        } else {
            resourceName = resolveStandardResourceName(request);
        }
        return resourceName;
    }

    /**
     * Whitespace-only strings count as empty, unlike the StringUtil.isEmpty check in preHandle.
     */
    private boolean hasText(String value) {
        return value != null && !value.trim().isEmpty();
    }

    private String resolveEaiResource(HttpServletRequest request) {
        String digiService = request.getHeader("digi-service");
        JSONObject digiServiceObj = JSON.parseObject(digiService);
        // A null parse result throws here, and getDapResourceName catches it. A JSON object
        // without a name field yields null.
        return digiServiceObj.getString("name");
    }

    private String resolveStandardResourceName(HttpServletRequest request) {
        String resourceName = null;
        // Without a targetAPI attribute the result is null and the request is not guarded.
        DWTargetAPI targetAPI = (DWTargetAPI) request.getAttribute("targetAPI");
        if (targetAPI != null){
            String moduleName = targetAPI.getHeader().getModuleName();
            DWMethod dwMethod = targetAPI.getMethod();
            DWRequestMapping dwRequestMapping = dwMethod.getMethod().getAnnotation(DWRequestMapping.class);
            if (dwRequestMapping != null) {
                // Only the first HTTP method on the annotation is used; e.g. {GET, POST}, path
                // orders and module sales give GET:/restful/standard/sales/orders.
                String requestMethodName = dwRequestMapping.method()[0].name();
                String path = dwRequestMapping.path();
                // Prepends a slash when it is missing, so orders becomes /orders.
                if (!path.startsWith("/") || !matchPathPrefix(path)) {
                    path = "/" + path;
                }
                resourceName = requestMethodName.toUpperCase() + ":" + "/restful/standard/" + moduleName + path;
            } else {
                // E.g. module sales, service OrderService and method query give
                // /restful/service/sales/OrderService/query.
                String serviceName = targetAPI.getHeader().getServiceName();
                String methodName = dwMethod.getMethodName();
                resourceName = "/restful/service/" + moduleName + "/" + serviceName + "/" + methodName;
            }
        }
        return resourceName;
    }

    /**
     * 是否以/開頭
     */
    private boolean matchPathPrefix(String path) {
        // The pattern is compiled on every call. A full match needs a leading slash and no line
        // terminator, because dot excludes line terminators by default.
        return Pattern.compile("^/.*").matcher(path).matches();
    }
}
