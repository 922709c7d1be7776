/*
 * Base for controllers that serializes any data to a JSON string of a success Result whose message
 * is null.
 */
package com.melnelor.bdf.framework.core.controller;

import com.alibaba.fastjson2.JSON;
import com.melnelor.bdf.base.common.result.Result;

public abstract class BaseController {

    protected String success(Object data) {
        return JSON.toJSONString(Result.success(data, null));
    }
}
