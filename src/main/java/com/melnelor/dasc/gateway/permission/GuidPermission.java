/*
 * Represents a permission as a single guid string. Two such permissions match when their guids are
 * equal, and comparing with any other Permission type is treated as an error rather than as a
 * mismatch.
 */
package com.melnelor.dasc.gateway.permission;

import com.melnelor.bdf.base.common.exception.BusinessException;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于 GUID 的权限.
 *
 *
 */
public class GuidPermission implements Permission, Serializable {

    protected static final Logger logger = LoggerFactory.getLogger(GuidPermission.class);

    private String guid;

    public GuidPermission() {
    }

    public GuidPermission(String guid) {
        setGuid(guid);
    }

    public GuidPermission(String url, String name, String guid) {
        setGuid(guid);
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    /**
     * A null argument yields false, and an argument that is not a GuidPermission throws
     * BusinessException. The comparison calls equals on this object's guid, so that guid must be
     * set before calling.
     */
    public boolean implies(Permission permission) {
        if (permission == null)
            return false;

        if (!(permission instanceof GuidPermission))
            throw new BusinessException("permission的类型[{0}]错误，应为[{1}]", permission.getClass(), GuidPermission.class);

        return getGuid().equals(((GuidPermission) permission).getGuid());
    }

    @Override
    public String toString() {
        return "GuidPermission{" +
                "guid='" + guid + '\'' +
                '}';
    }

}
