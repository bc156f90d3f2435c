/* Stand-in for the DAP platform's annotation, which no registry serves: only what the interceptors call. */
package com.drarenor.app.service.restful;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Maps a DAP service method to a standard RESTful path and HTTP verbs.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DWRequestMapping {

    String path();

    RequestMethod[] method();
}
