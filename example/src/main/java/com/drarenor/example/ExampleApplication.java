/*
 * Starts the Spring Boot app and puts Sentinel flow control in front of its handlers.
 * addInterceptors builds the origin parser and parameter provider, taking implementations found by
 * DWSentinelSpiLoader over the defaults, and applies the sentinel.* properties to whichever was
 * chosen. It hands both, with the mode, to one DWSentinelWebMvcConfig. The DAP target interceptor
 * is registered before the Sentinel one, so targetAPI is already set when Sentinel sees
 * /restful/service requests.
 */
package com.drarenor.example;

import com.alibaba.csp.sentinel.init.InitExecutor;
import com.drarenor.sentinel.adapter.springwebmvc.SentinelMode;
import com.drarenor.sentinel.adapter.springwebmvc.callback.DWRequestOriginParser;
import com.drarenor.sentinel.adapter.springwebmvc.callback.DefaultDWRequestOriginParser;
import com.drarenor.sentinel.adapter.springwebmvc.callback.param.DWFlowControlParamProvider;
import com.drarenor.sentinel.adapter.springwebmvc.callback.param.DefaultDWFlowControlParamProvider;
import com.drarenor.sentinel.adapter.springwebmvc.config.DWSentinelWebMvcConfig;
import com.drarenor.sentinel.adapter.springwebmvc.interceptor.DWSentinelWebInterceptor;
import com.drarenor.sentinel.adapter.springwebmvc.spi.DWSentinelSpiLoader;

import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Example web app: registers the Sentinel interceptor on all paths, configured from the app's properties.
 */
@SpringBootApplication
public class ExampleApplication implements WebMvcConfigurer {

    /**
     * Given to the SPI loader so that loaded implementations can have their fields autowired.
     */
    private final ApplicationContext applicationContext;

    /**
     * Spring converts the property text to the enum constant of that name, such as DAP or MIXED.
     */
    @Value("${sentinel.mode}")
    private SentinelMode mode;

    @Value("${sentinel.origin-key}")
    private String originKey;

    /**
     * A comma-separated value such as X-User,X-Tenant becomes two keys, and the same list goes to
     * both the config and the provider.
     */
    @Value("${sentinel.param-keys}")
    private List<String> paramKeys;

    public ExampleApplication(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
        // Opens Sentinel's command port now rather than at the first guarded request, so rules can be set first.
        InitExecutor.doInit();
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        DWSentinelSpiLoader loader = new DWSentinelSpiLoader(applicationContext);
        DWRequestOriginParser originParser =
                loader.loadOrDefault(DWRequestOriginParser.class, new DefaultDWRequestOriginParser());
        // Applied to whichever parser was loaded, so an SPI implementation also gets the
        // configured header name.
        originParser.setKey(originKey);
        DWFlowControlParamProvider paramProvider =
                loader.loadOrDefault(DWFlowControlParamProvider.class, new DefaultDWFlowControlParamProvider());
        paramProvider.setKeys(paramKeys);

        DWSentinelWebMvcConfig config = new DWSentinelWebMvcConfig();
        // Prefixes resource names with the HTTP verb, so a rule must name GET:/hello/{name} rather
        // than /hello/{name}.
        config.setHttpMethodSpecify(true);
        config.setMode(mode);
        config.setParamKeys(paramKeys);
        config.setOriginParser(originParser);
        config.setParamProvider(paramProvider);

        // Registered first so it runs first; when it answers 404 for an unknown method, the
        // Sentinel interceptor's preHandle is never reached.
        registry.addInterceptor(new DapPlatform.TargetApiInterceptor()).addPathPatterns("/restful/service/**");
        registry.addInterceptor(new DWSentinelWebInterceptor(config)).addPathPatterns("/**");
    }
}
