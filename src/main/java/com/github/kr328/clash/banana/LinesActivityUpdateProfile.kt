/*
 * Exposes updateYamlConfig as updateProfileResume and returns whatever it returns.
 */
package com.github.kr328.clash.banana

internal suspend fun LinesActivity.updateProfileResume() = updateYamlConfig()
