/*
 * Feign client that posts a CurrentAction as the JSON request body to /open/audit/record, with an
 * optional remark query parameter; its contextId keeps this bean apart from the other clients
 * sharing the name dasc-api.
 */
package com.melnelor.dasc.api.open.audit;

import com.melnelor.dcc.security.auth.api.CurrentAction;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * DASC 开放接口：审计日志.
 */
@FeignClient(name = "dasc-api", contextId = "auditOpenApi", url = "${dasc.api.url}")
public interface AuditOpenApi {

    @PostMapping("/open/audit/record")
    void record(@RequestBody CurrentAction currentAction, @RequestParam(value = "remark", required = false) String remark);
}
