/*
 * Feign client that performs a blocking GET of /open/account/simple-user on the service at
 * dasc.api.url, passing loginName as a query parameter, and maps the JSON reply to SimpleUserDTO.
 */
package com.melnelor.dasc.api.open.account;

import com.melnelor.dcc.security.api.account.SimpleUserDTO;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * DASC 开放接口：账号.
 */
@FeignClient(name = "dasc-api", contextId = "accountOpenApi", url = "${dasc.api.url}")
public interface AccountOpenApi {

    @GetMapping("/open/account/simple-user")
    SimpleUserDTO getSimpleUserByLoginName(@RequestParam("loginName") String loginName);
}
