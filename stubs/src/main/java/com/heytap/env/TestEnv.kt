// Stand-in for the outside test-environment library: test server URL, resources and key.
package com.heytap.env

import java.io.FileNotFoundException
import java.io.InputStream

/** Settings for talking to the test config server. */
object TestEnv {

    /** PKCS#8 hex private half of the test key pair; used only by the config-server stand-in to sign packages. */
    const val SIGNATURE_PRIVATE_KEY =
        "308187020100301306072a8648ce3d020106082a8648ce3d030107046d306b02010104204aee5a3c595e866dd1" +
            "0b1078707faaeaecb090ec4720f8bb3afebefd60e14171a144034200048e5c40738878c7ad1e348cccf4755c" +
            "fe36d3f6ea87ab072faf51ff654ae78e70ed5ca1b69ac4a67ad372c02794f86be6b01bb327d65bc4f5dcbdb8" +
            "e8b0a55e56"

    private const val SIGNATURE_PUBLIC_KEY =
        "3059301306072a8648ce3d020106082a8648ce3d030107034200048e5c40738878c7ad1e348cccf4755cfe36d3" +
            "f6ea87ab072faf51ff654ae78e70ed5ca1b69ac4a67ad372c02794f86be6b01bb327d65bc4f5dcbdb8e8b0a5" +
            "5e56"

    /** Base URL of the test config server: system property `cloudconfig.test.url`, else this machine. */
    fun cloudConfigUrl(): String = System.getProperty("cloudconfig.test.url") ?: "http://127.0.0.1:8080"

    /** Opens [name] from the class path; throws [FileNotFoundException] when absent. */
    fun cloudConfigResource(name: String): InputStream =
        TestEnv::class.java.classLoader?.getResourceAsStream(name)
            ?: throw FileNotFoundException("resource not found: $name")

    /** Hex X.509 public key of the test key pair. */
    fun cloudConfigSignatureKey(): String = SIGNATURE_PUBLIC_KEY
}
