/*
 * Exposes a welcome endpoint and a GET endpoint that issues an access token for a given user
 * identity. The token comes from a JoseJwtHelper that is built once from GlobalConfig after the
 * bean's properties are injected.
 */
package com.melnelor.dasc.gateway.rest;

import com.melnelor.bdf.base.common.exception.BusinessException;
import com.melnelor.bdf.framework.core.controller.BaseController;
import com.melnelor.dasc.gateway.config.GlobalConfig;
import com.melnelor.dasc.helper.jwt.JoseJwtHelper;

import javax.annotation.Resource;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class GatewayController extends BaseController implements InitializingBean {

    @Resource
    private GlobalConfig globalConfig;

    private JoseJwtHelper accessTokenHelper;

    @GetMapping(value = "/misc/token")
    public String getToken(@RequestParam String userIdentity) {
        try {
            // Any failure while creating the token is rethrown as BusinessException, with the
            // cause passed as a message argument.
            return success(accessTokenHelper.createJwt(userIdentity));
        } catch (Exception e) {
            throw new BusinessException("创建访问令牌失败", new Object[]{e});
        }
    }

    @GetMapping(value = "/")
    public String welcome() {
        return success("欢迎使用星河安全网关");
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Runs after injection, so globalConfig is available here; getToken depends on this helper
        // being built first.
        accessTokenHelper = new JoseJwtHelper(
                globalConfig.getAccessTokenIssuer(), globalConfig.getAccessTokenAudience(),
                globalConfig.getAccessTokenExpirationSeconds(), globalConfig.getAccessTokenKeyStore());
    }

}
