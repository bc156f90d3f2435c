/*
 * Gives the Sentinel interceptor two demo endpoints: /hello/{name} echoes the name and /boom
 * always throws, and handle turns that exception into a 500 reply.
 */
package com.drarenor.example;

import com.drarenor.sentinel.adapter.springwebmvc.config.DWSentinelWebMvcConfig;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ExampleController {

    @GetMapping("/hello/{name}")
    public String hello(@PathVariable("name") String name) {
        return "hello " + name;
    }

    @GetMapping("/boom")
    public String boom() {
        throw new IllegalStateException("boom");
    }

    /**
     * Leaves the exception where the Sentinel interceptor counts it at completion, and answers 500.
     */
    @ExceptionHandler(IllegalStateException.class)
    public ResponseEntity<String> handle(IllegalStateException e, HttpServletRequest request) {
        // Because the exception is resolved here, Spring passes no exception to the interceptors'
        // afterCompletion; this attribute is how it still gets counted.
        request.setAttribute(DWSentinelWebMvcConfig.REQUEST_REF_EXCEPTION_NAME, e);
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.getMessage());
    }
}
