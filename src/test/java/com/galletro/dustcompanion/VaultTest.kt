/*
 * Checks that Vault returns a secret under its name and purpose and keeps only ciphertext in
 * filesDir/vault/<name>. It also checks that a read gives null after delete, under another
 * purpose, with true as the third argument, or for a name never written.
 */
package com.galletro.dustcompanion

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VaultTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val vault = Vault(context)
    private val secret = "{\"token\":\"plain-secret-token\"}"

    @Test
    fun storesEncryptedAndDeletes() {
        vault.write("login", "session", secret)
        assertEquals(secret, vault.read("login", "session"))
        // ISO-8859-1 maps every byte to one character, so any file content becomes a searchable
        // string.
        val stored = File(context.filesDir, "vault/login").readBytes().toString(Charsets.ISO_8859_1)
        assertFalse(stored.contains("plain-secret-token"))
        vault.delete("login")
        assertNull(vault.read("login", "session"))
    }

    @Test
    fun opensOnlyUnderItsOwnPurposeAndKey() {
        vault.write("login", "session", secret)
        assertNull(vault.read("login", "revocation"))
        assertNull(vault.read("login", "session", true))
        assertNull(vault.read("never-written", "session"))
    }
}
