/* Plain stand-in for the DAP platform's host part: it answers its calls and sets the targetAPI attribute. */
package com.drarenor.example;

import com.alibaba.fastjson.JSON;
import com.drarenor.app.container.DWHeader;
import com.drarenor.app.container.DWMethod;
import com.drarenor.app.container.DWTargetAPI;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Map;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestAttribute;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.HandlerMapping;

/**
 * Serves the two DAP entry points. /eai names its call in a JSON header, and the RESTful service
 * path runs the method that TargetApiInterceptor resolved.
 */
@RestController
public class DapPlatform {

    private final DapOrderService service = new DapOrderService();

    @PostMapping("/eai")
    public String eai(@RequestHeader("digi-service") String digiService) {
        // Echoes the name field of the header's JSON, e.g. {"name":"svc.query"} gives "eai call
        // svc.query".
        return "eai call " + JSON.parseObject(digiService).getString("name");
    }

    @RequestMapping("/restful/service/{module}/{service}/{method}")
    public Object restful(@RequestAttribute("targetAPI") DWTargetAPI targetAPI) throws ReflectiveOperationException {
        // Invokes with no arguments, which fits because the interceptor only finds parameterless
        // methods; list returns "orders: A-1, A-2".
        return targetAPI.getMethod().getMethod().invoke(service);
    }

    /**
     * Resolves the DapOrderService method named in the path into the targetAPI request attribute.
     */
    static class TargetApiInterceptor implements HandlerInterceptor {
        @Override
        @SuppressWarnings("unchecked")
        public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler)
                throws IOException {
            Map<String, String> path =
                    (Map<String, String>) request.getAttribute(HandlerMapping.URI_TEMPLATE_VARIABLES_ATTRIBUTE);
            Method method;
            try {
                // getDeclaredMethod with no parameter types matches parameterless methods declared
                // on DapOrderService itself, so list and count resolve and an inherited name such
                // as toString does not.
                method = DapOrderService.class.getDeclaredMethod(path.get("method"));
            } catch (NoSuchMethodException e) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                // Returning false after the 404 ends the chain, so neither restful() nor a later
                // interceptor's preHandle runs.
                return false;
            }
            DWHeader header = new DWHeader(path.get("module"), path.get("service"));
            // restful() takes this as a required @RequestAttribute, so it depends on this
            // interceptor having run first.
            request.setAttribute("targetAPI", new DWTargetAPI(header, new DWMethod(method)));
            return true;
        }
    }
}
