/*
 * Exposes two native modules to React Native. getModule builds one on request by name, and the
 * info provider describes each as a TurboModule that is created lazily and may not override an
 * existing module, so both must use the same names.
 */
package com.evdedex.devctl.ssh

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider
import com.evdedex.devctl.push.DevctlPushModule

class DevctlSshPackage : BaseReactPackage() {
    /**
     * Builds a new module instance for each call and returns null for any name other than the two
     * listed.
     */
    override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
        when (name) {
            "DevctlSsh" -> DevctlSshModule(reactContext)
            "DevctlPush" -> DevctlPushModule(reactContext)
            else -> null
        }

    override fun getReactModuleInfoProvider(): ReactModuleInfoProvider = ReactModuleInfoProvider {
        // Keys match the names in getModule; needsEagerInit false defers construction until first
        // use.
        mapOf(
            "DevctlSsh" to ReactModuleInfo(
                "DevctlSsh", DevctlSshModule::class.java.name,
                /* canOverrideExistingModule = */ false, /* needsEagerInit = */ false,
                /* isCXXModule = */ false, /* isTurboModule = */ true,
            ),
            "DevctlPush" to ReactModuleInfo(
                "DevctlPush", DevctlPushModule::class.java.name,
                /* canOverrideExistingModule = */ false, /* needsEagerInit = */ false,
                /* isCXXModule = */ false, /* isTurboModule = */ true,
            ),
        )
    }
}
