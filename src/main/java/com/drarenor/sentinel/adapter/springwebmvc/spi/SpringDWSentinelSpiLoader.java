/*
 * Adds Spring field injection to the ServiceLoader lookup. loadOrDefault first takes the cached
 * instance from the parent. It then passes that instance to the context's
 * AutowireCapableBeanFactory, but only when a field on its class or a superclass carries
 * @Autowired, @Value or javax @Resource. An injection failure is rethrown as IllegalStateException
 * and is not replaced by the default.
 */
package com.drarenor.sentinel.adapter.springwebmvc.spi;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;

/**
 * Sentinel SPI 加载器（适用于 Spring 环境）。
 * <p>
 * 功能说明：
 * - 继承默认加载器的功能，自动识别 META-INF/services 下的 SPI 实现。
 * - 若 SPI 实现类的字段上有 Spring 注入注解（如 @Autowired、@Resource、@Value），则自动注入依赖。
 */

public class SpringDWSentinelSpiLoader extends DefaultDWSentinelSpiLoader {

    private static final Logger log = LoggerFactory.getLogger(SpringDWSentinelSpiLoader.class);
    private final ApplicationContext applicationContext;

    public SpringDWSentinelSpiLoader(ApplicationContext context) {
        this.applicationContext = context;
    }

    @Override
    public <T> T loadOrDefault(Class<T> spiClass, T defaultInstance) {
        // The cache returns the same object on every call, so autowiring is applied again on each
        // call. When no SPI was found, the default instance is autowired too.
        T instance = super.loadOrDefault(spiClass, defaultInstance);
        autowireIfNecessary(instance);
        return instance;
    }

    private void autowireIfNecessary(Object bean) {
        // With a null context, the instance comes back unwired and no error is raised.
        if (bean == null || applicationContext == null) return;

        if (!hasSpringInjectionAnnotation(bean.getClass())) return;

        try {
            AutowireCapableBeanFactory beanFactory = applicationContext.getAutowireCapableBeanFactory();
            beanFactory.autowireBean(bean);
            log.debug("[SpringDWSentinelSpiLoader] Autowired {}", bean.getClass().getName());
        } catch (Exception e) {
            // Any exception is wrapped here, so an unresolvable dependency makes loadOrDefault
            // fail instead of returning a partly wired instance.
            throw new IllegalStateException("[SpringDWSentinelSpiLoader] Autowire failed for " + bean.getClass().getName(), e);
        }
    }

    /**
     * Checks the fields declared on the class and its superclasses. Annotations are matched
     * by name, so javax.annotation need not be on the classpath.
     */
    private boolean hasSpringInjectionAnnotation(Class<?> clazz) {
        // Walks up to Object. For example, if @Autowired sits only on a superclass field, the
        // subclass pass finds nothing and the superclass pass returns true.
        for (Class<?> current = clazz; current != null; current = current.getSuperclass()) {
            for (Field field : current.getDeclaredFields()) {
                for (Annotation ann : field.getAnnotations()) {
                    // Only field annotations are checked, so annotations placed only on setters or
                    // constructors never trigger autowiring.
                    String type = ann.annotationType().getName();
                    if ("org.springframework.beans.factory.annotation.Autowired".equals(type)
                            || "javax.annotation.Resource".equals(type)
                            || "org.springframework.beans.factory.annotation.Value".equals(type)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
