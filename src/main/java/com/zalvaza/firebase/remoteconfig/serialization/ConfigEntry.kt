/*
 * One remote config key paired with its value, both held as strings.
 */
package com.zalvaza.firebase.remoteconfig.serialization

class ConfigEntry(val key: String, val value: String)
