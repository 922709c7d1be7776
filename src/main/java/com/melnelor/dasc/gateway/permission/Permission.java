package com.melnelor.dasc.gateway.permission;

/**
 * 权限
 *
 *
 */
public interface Permission {

    /**
     * 检查是否有权限与指定权限相符
     *
     * @param permission 带检查权限
     * @return 是否有权限相符
     */
    boolean implies(Permission permission);

}
