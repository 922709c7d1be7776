/*
 * Serializable holder for a single guid string, which is read and written through its getter and
 * setter.
 */
package com.melnelor.dcc.security.auth.api;

import java.io.Serializable;

public class MicroServiceBase implements Serializable {

    private String guid;

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }
}
