/*
 * Combines INSERT and CRAFT into one mask, then checks that test reports CRAFT set, EXTRACT unset,
 * and BUILD set within ALL.
 */
package com.dradavio.security;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SecurityPermissionTest {
    @Test
    void maskTestsOneActionAgainstCombinedPermissions() {
        int insertAndCraft = SecurityPermission.INSERT.mask | SecurityPermission.CRAFT.mask;
        assertTrue(SecurityPermission.CRAFT.test(insertAndCraft));
        assertFalse(SecurityPermission.EXTRACT.test(insertAndCraft));
        assertTrue(SecurityPermission.BUILD.test(SecurityPermission.ALL));
    }
}
