/*
 * Serializable permission that exposes one resource identity through BasePermission; equals is not
 * overridden, so two instances are equal only if they are the same object.
 */
package com.melnelor.dcc.security.auth.api;

import java.io.Serializable;

public class BasePermissionDTO implements BasePermission, Serializable {

    private String resourceIdentity;

    @Override
    public String getResourceIdentity() {
        return resourceIdentity;
    }

    public void setResourceIdentity(String resourceIdentity) {
        this.resourceIdentity = resourceIdentity;
    }
}
