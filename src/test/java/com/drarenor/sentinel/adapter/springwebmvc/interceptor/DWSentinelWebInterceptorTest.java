/*
 * Checks DWSentinelWebInterceptor through MockMvc: most tests load Sentinel rules that block
 * chosen resource names, then compare 429 and 200 replies to see which name the interceptor gave a
 * request. Cases cover Spring pattern names with and without the HTTP verb, DAP names for /eai and
 * targetAPI calls, mixed mode, authority and parameter rules read from headers, exception counting
 * and SPI loading. Sentinel's rule managers are static, so clearRules empties them after every
 * test.
 */
package com.drarenor.sentinel.adapter.springwebmvc.interceptor;

import com.alibaba.csp.sentinel.slots.block.RuleConstant;
import com.alibaba.csp.sentinel.slots.block.authority.AuthorityRule;
import com.alibaba.csp.sentinel.slots.block.authority.AuthorityRuleManager;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRule;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRuleManager;
import com.alibaba.csp.sentinel.slots.block.flow.param.ParamFlowItem;
import com.alibaba.csp.sentinel.slots.block.flow.param.ParamFlowRule;
import com.alibaba.csp.sentinel.slots.block.flow.param.ParamFlowRuleManager;
import com.alibaba.csp.sentinel.slots.clusterbuilder.ClusterBuilderSlot;
import com.drarenor.app.container.DWHeader;
import com.drarenor.app.container.DWMethod;
import com.drarenor.app.container.DWTargetAPI;
import com.drarenor.app.service.restful.DWRequestMapping;
import com.drarenor.sentinel.adapter.springwebmvc.SentinelMode;
import com.drarenor.sentinel.adapter.springwebmvc.callback.DWRequestOriginParser;
import com.drarenor.sentinel.adapter.springwebmvc.callback.DefaultDWRequestOriginParser;
import com.drarenor.sentinel.adapter.springwebmvc.callback.param.DWFlowControlParamProvider;
import com.drarenor.sentinel.adapter.springwebmvc.callback.param.DefaultDWFlowControlParamProvider;
import com.drarenor.sentinel.adapter.springwebmvc.config.DWSentinelWebMvcConfig;
import com.drarenor.sentinel.adapter.springwebmvc.spi.DWSentinelSpiLoader;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.HandlerMapping;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

class DWSentinelWebInterceptorTest {

    /**
     * Handlers exist only so requests get a matched pattern and a 200; none restricts the HTTP
     * method, so GET and POST both reach them.
     */
    @RestController
    static class WebController {
        @RequestMapping("/hello/{name}")
        String hello() {
            return "hello";
        }

        @RequestMapping("/boom")
        String boom() {
            // Thrown uncaught, so MockMvc rethrows it wrapped in a ServletException.
            throw new IllegalStateException("boom");
        }

        @RequestMapping("/caught")
        String caught(HttpServletRequest request) {
            // Records an exception without throwing, the way ExampleController.handle does, so the
            // reply stays 200.
            request.setAttribute(DWSentinelWebMvcConfig.REQUEST_REF_EXCEPTION_NAME, new IllegalStateException("caught"));
            return "handled";
        }

        /**
         * Gives DAP-style requests a handler; the tests name them by header or targetAPI, not by
         * this pattern.
         */
        @RequestMapping({"/eai", "/restful/**"})
        String dap() {
            return "dap";
        }
    }

    /** Service methods a DAP call can target. */
    static class DapService {
        /**
         * No leading slash; the expected name POST:/restful/standard/mod/orders shows that one is
         * added after the module.
         */
        @DWRequestMapping(path = "orders", method = RequestMethod.POST)
        public void withoutSlash() {
        }

        /**
         * Already starts with a slash, and is expected as GET:/restful/standard/mod/orders/{id}
         * with no doubled slash.
         */
        @DWRequestMapping(path = "/orders/{id}", method = RequestMethod.GET)
        public void withSlash() {
        }

        /**
         * No mapping, so its expected name is /restful/service/mod/svc/plain, built from module,
         * service and method name.
         */
        public void plain() {
        }
    }

    public static class AutowiredOriginParser extends DefaultDWRequestOriginParser {
        /**
         * Expected to hold the loader's ApplicationContext in the SPI test.
         */
        @Autowired
        ApplicationContext context;
    }

    /** Named in the service file; its injected field is inherited. */
    public static class SpiOriginParser extends AutowiredOriginParser {
    }

    /**
     * Rules left loaded would block requests in later tests.
     */
    @AfterEach
    void clearRules() {
        FlowRuleManager.loadRules(Collections.emptyList());
        AuthorityRuleManager.loadRules(Collections.emptyList());
        ParamFlowRuleManager.loadRules(Collections.emptyList());
    }

    /**
     * Builds a fresh MockMvc per call around the given interceptor and returns only the status;
     * handler exceptions propagate to the caller.
     */
    private static int status(DWSentinelWebInterceptor interceptor, RequestBuilder request) throws Exception {
        MockMvc mvc = MockMvcBuilders.standaloneSetup(new WebController()).addInterceptors(interceptor).build();
        return mvc.perform(request).andReturn().getResponse().getStatus();
    }

    /**
     * Sets only the mode; other settings keep their defaults.
     */
    private static DWSentinelWebMvcConfig config(SentinelMode mode) {
        DWSentinelWebMvcConfig config = new DWSentinelWebMvcConfig();
        config.setMode(mode);
        return config;
    }

    /**
     * A threshold of 0 rejects every call, so each named resource answers 429 while any other name
     * still gets 200.
     */
    private static void blockAll(String... resources) {
        FlowRuleManager.loadRules(Arrays.stream(resources).map(r -> new FlowRule(r).setCount(0)).toList());
    }

    /**
     * Addresses module mod and service svc; getMethod finds public methods of DapService, which
     * all three are.
     */
    private static DWTargetAPI targetAPI(String method) throws NoSuchMethodException {
        return new DWTargetAPI(new DWHeader("mod", "svc"), new DWMethod(DapService.class.getMethod(method)));
    }

    private static void assertDapResourcesBlocked(DWSentinelWebInterceptor interceptor) throws Exception {
        // One blocked name per DAP naming case: the eai service name, a mapped method with and
        // without a leading slash, and an unmapped method.
        blockAll("svc.query", "POST:/restful/standard/mod/orders", "GET:/restful/standard/mod/orders/{id}",
                "/restful/service/mod/svc/plain");
        // The name field of the JSON digi-service header is the resource name, here svc.query.
        assertEquals(429, status(interceptor, post("/eai").header("digi-service", "{\"name\":\"svc.query\"}")));
        for (String method : List.of("withoutSlash", "withSlash", "plain")) {
            // The URI /restful/x plays no part; each name comes from the targetAPI attribute.
            assertEquals(429, status(interceptor, post("/restful/x").requestAttr("targetAPI", targetAPI(method))), method);
        }
        // Without targetAPI the request gets none of the blocked names.
        assertEquals(200, status(interceptor, post("/restful/x")));
    }

    @Test
    void springBootModeNamesTheMatchedPattern() throws Exception {
        DWSentinelWebMvcConfig config = new DWSentinelWebMvcConfig();
        config.setHttpMethodSpecify(true);
        DWSentinelWebInterceptor interceptor = new DWSentinelWebInterceptor(config);
        assertEquals(200, status(interceptor, get("/hello/a")));
        blockAll("GET:/hello/{name}");
        assertEquals(429, status(interceptor, get("/hello/a")));
        // The rule names only GET, so a POST matched by the same pattern still passes.
        assertEquals(200, status(interceptor, post("/hello/a")));
    }

    @Test
    void dapModeNamesEaiAndTargetApiCalls() throws Exception {
        DWSentinelWebInterceptor interceptor = new DWSentinelWebInterceptor(config(SentinelMode.DAP));
        assertDapResourcesBlocked(interceptor);
        blockAll("/eai", "POST:/eai");
        // Both names are blocked, yet these pass: with the header missing or not JSON, the /eai
        // call is named neither /eai nor POST:/eai.
        assertEquals(200, status(interceptor, post("/eai")));
        assertEquals(200, status(interceptor, post("/eai").header("digi-service", "not json")));
    }

    @Test
    void deprecatedDapInterceptorNamesResourcesTheDapWay() throws Exception {
        // Even in SPRING_BOOT mode, this subclass is expected to name resources the DAP way.
        assertDapResourcesBlocked(new DWDapSentinelWebInterceptor(config(SentinelMode.SPRING_BOOT)));
    }

    @Test
    void mixedModePrefersSpringNameThenDapName() throws Exception {
        DWSentinelWebInterceptor interceptor = new DWSentinelWebInterceptor(config(SentinelMode.MIXED));
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/restful/x");
        request.setAttribute("targetAPI", targetAPI("plain"));
        // No matched pattern is set, so mixed mode falls back to the DAP name from targetAPI.
        assertEquals("/restful/service/mod/svc/plain", interceptor.getResourceName(request));
        request.setAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE, "/restful/**");
        // Once Spring's best matching pattern is present it wins; without the verb option it has
        // no GET: or POST: prefix.
        assertEquals("/restful/**", interceptor.getResourceName(request));
    }

    @Test
    void authorityRuleBlocksTheOriginFromTheHeader() throws Exception {
        DefaultDWRequestOriginParser parser = new DefaultDWRequestOriginParser();
        parser.setKey("X-Origin");
        DWSentinelWebMvcConfig config = new DWSentinelWebMvcConfig();
        config.setOriginParser(parser);
        AuthorityRule rule = new AuthorityRule().setStrategy(RuleConstant.AUTHORITY_BLACK);
        rule.setResource("/hello/{name}");
        rule.setLimitApp("bad-app");
        AuthorityRuleManager.loadRules(List.of(rule));
        DWSentinelWebInterceptor interceptor = new DWSentinelWebInterceptor(config);
        // The header value is trimmed before matching: " bad-app " is the blacklisted bad-app
        // origin, so it answers 429.
        assertEquals(429, status(interceptor, get("/hello/a").header("X-Origin", " bad-app ")));
        assertEquals(200, status(interceptor, get("/hello/a").header("X-Origin", "good-app")));
    }

    @Test
    void paramFlowRuleBlocksOneHeaderValue() throws Exception {
        List<String> keys = List.of("X-User");
        DefaultDWFlowControlParamProvider provider = new DefaultDWFlowControlParamProvider();
        provider.setKeys(keys);
        DWSentinelWebMvcConfig config = new DWSentinelWebMvcConfig();
        config.setParamKeys(keys);
        config.setParamProvider(provider);
        // A per-value threshold of 0 for blocked-user overrides the rule's count of 100, which
        // other values never reach here.
        ParamFlowItem vip = new ParamFlowItem("blocked-user", 0, String.class.getName());
        // With one key, index 0 is the X-User header's value.
        ParamFlowRuleManager.loadRules(List.of(new ParamFlowRule("/hello/{name}").setParamIdx(0).setCount(100)
                .setParamFlowItemList(List.of(vip))));
        DWSentinelWebInterceptor interceptor = new DWSentinelWebInterceptor(config);
        assertEquals(429, status(interceptor, get("/hello/a").header("X-User", "blocked-user")));
        assertEquals(200, status(interceptor, get("/hello/a").header("X-User", "other-user")));
    }

    @Test
    void exceptionsAreCountedAtCompletion() throws Exception {
        // Default config, so resources are named by the bare pattern, e.g. /boom.
        DWSentinelWebInterceptor interceptor = new DWSentinelWebInterceptor();
        assertThrows(ServletException.class, () -> status(interceptor, get("/boom")));
        assertEquals(200, status(interceptor, get("/caught")));
        // The thrown exception and the attribute-recorded one each count once against their
        // resource.
        assertEquals(1, ClusterBuilderSlot.getClusterNode("/boom").totalException());
        assertEquals(1, ClusterBuilderSlot.getClusterNode("/caught").totalException());
    }

    @Test
    void spiLoaderPrefersServiceFileAndAutowiresInSpring() {
        DWFlowControlParamProvider fallback = new DefaultDWFlowControlParamProvider();
        // The fallback instance itself is expected back, as no provider implementation is loaded.
        assertSame(fallback, new DWSentinelSpiLoader().loadOrDefault(DWFlowControlParamProvider.class, fallback));
        DWRequestOriginParser parser = new DWSentinelSpiLoader()
                .loadOrDefault(DWRequestOriginParser.class, new DefaultDWRequestOriginParser());
        // The service file's SpiOriginParser wins over the given default.
        assertInstanceOf(SpiOriginParser.class, parser);
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.refresh();
        // A null fallback is enough because the service file supplies an implementation, and with
        // a context the loader autowires it.
        parser = new DWSentinelSpiLoader(context).loadOrDefault(DWRequestOriginParser.class, null);
        assertSame(context, ((SpiOriginParser) parser).context);
    }
}
