package com.drarenor.example;

import com.drarenor.app.service.restful.DWRequestMapping;

import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Example DAP service: one method with a standard RESTful mapping, one without.
 */
public class DapOrderService {

    @DWRequestMapping(path = "orders", method = RequestMethod.GET)
    public String list() {
        return "orders: A-1, A-2";
    }

    public String count() {
        return "orders: 2";
    }
}
