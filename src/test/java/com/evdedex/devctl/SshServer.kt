package com.evdedex.devctl

import java.io.Closeable
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files

/** The workstation: Debian's OpenSSH server on 127.0.0.1 on a free port, with a fresh ed25519 host key. */
class SshServer : Closeable {
    private val dir: File = Files.createTempDirectory("sshd").toFile()
    val authorizedKeys = File(dir, "authorized_keys").apply { createNewFile() }
    val port = ServerSocket(0).use { it.localPort }
    val user: String = System.getProperty("user.name")
    val fingerprint: String
    private val process: Process

    init {
        run("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", "$dir/host")
        fingerprint = fingerprintOf(File("$dir/host.pub"))
        File("/run/sshd").mkdirs()
        process = ProcessBuilder(
            "/usr/sbin/sshd", "-D", "-e", "-f", "/dev/null", "-p", "$port", "-h", "$dir/host",
            "-o", "ListenAddress=127.0.0.1", "-o", "AuthorizedKeysFile=$authorizedKeys",
            "-o", "StrictModes=no", "-o", "PidFile=none",
        ).redirectErrorStream(true).redirectOutput(File(dir, "sshd.log")).start()
        val deadline = System.currentTimeMillis() + 10_000
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(process.isAlive && System.currentTimeMillis() < deadline) { File(dir, "sshd.log").readText() }
            Thread.sleep(50)
        }
    }

    fun authorize(openSshLine: String) = authorizedKeys.appendText(openSshLine + "\n")

    override fun close() {
        process.destroy()
        dir.deleteRecursively()
    }

    companion object {
        fun run(vararg command: String): String {
            val p = ProcessBuilder(*command).redirectErrorStream(true).start()
            val out = p.inputStream.bufferedReader().readText()
            check(p.waitFor() == 0) { "${command.joinToString(" ")}: $out" }
            return out
        }

        /** The `SHA256:` fingerprint that `ssh-keygen -l` prints for a public key file. */
        fun fingerprintOf(publicKey: File): String = run("ssh-keygen", "-lf", publicKey.path).split(" ")[1]
    }
}
