/*
 * Serializable user summary holding a nullable account state code, filled through its setter.
 */
package com.melnelor.dcc.security.api.account;

import java.io.Serializable;

public class SimpleUserDTO implements Serializable {

    /** 账号状态，6 表示账号已过期 */
    private Integer state;

    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
    }
}
