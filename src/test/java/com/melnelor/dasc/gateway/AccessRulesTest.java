/*
 * Tests two access rules on their own. RegexUrlResource matches a whole "METHOD path" string,
 * where each {variable} fills exactly one path segment. GuidPermission implies another permission
 * only when their resource identities are equal.
 */
package com.melnelor.dasc.gateway;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.melnelor.bdf.base.common.exception.BusinessException;
import com.melnelor.dasc.gateway.permission.GuidPermission;
import com.melnelor.dasc.gateway.resource.RegexUrlResource;

import org.junit.jupiter.api.Test;

class AccessRulesTest {

    @Test
    void regexUrlResourceMatchesWholeMethodAndPathWithVariables() {
        RegexUrlResource resource = new RegexUrlResource("GET /items/{id}/parts/{partId}", "part", "res-part", true);
        assertThat(resource.getUrl()).isEqualTo("GET /items/{id}/parts/{partId}");
        assertThat(resource.getIdentity()).isEqualTo("res-part");
        assertThat(resource.getName()).isEqualTo("part");
        assertThat(resource.getNeedLog()).isTrue();
        assertThat(resource.matches("GET /items/a-1/parts/7")).isTrue();
        assertThat(resource.matches("POST /items/a-1/parts/7")).isFalse();
        // A variable does not span a slash, and the whole string must match, so both the extra
        // segment here and the trailing one below fail.
        assertThat(resource.matches("GET /items/a/b/parts/7")).isFalse();
        assertThat(resource.matches("GET /items/1/parts/7/more")).isFalse();
    }

    @Test
    void guidPermissionImpliesSameGuidOnly() {
        GuidPermission permission = new GuidPermission("res-1");
        assertThat(permission.implies(new GuidPermission("res-1"))).isTrue();
        assertThat(permission.implies(new GuidPermission("res-2"))).isFalse();
        // In the three-argument constructor the identity is the third argument, so it equals
        // "res-1".
        assertThat(new GuidPermission("GET /hello", "hello", "res-1").implies(permission)).isTrue();
        assertThat(permission.implies(null)).isFalse();
        // A null permission simply yields false, but a permission of another type raises
        // BusinessException naming its type.
        assertThatThrownBy(() -> permission.implies(other -> true))
                .isInstanceOf(BusinessException.class).hasMessageStartingWith("permission的类型[");
    }
}
