/*
 * Stand-ins for the two servers the app talks to, which can't be reached from here. Both run on
 * the JDK's built-in HTTP server, on loopback only:
 *  - the info server answers GET /api/hou/info with the JSON file given to it (stubs/info.json by
 *    default), read again on every request, so a person can edit it while it runs;
 *  - the licence server knows no codes: every call (/activate, /check, /devices, /device/remove)
 *    is refused with ok false, a reason and a message, in the shape LicenseApi parses.
 * The app is pointed at them with the system properties mirivo.info.url and mirivo.license.base.
 * Run standalone: see README.md.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

object StubServers {
    const val INFO_PATH = "/api/hou/info"
    const val LICENSE_PATH = "/api/license"

    /** Starts the info server on 127.0.0.1 (port 0 = any free port). */
    fun startInfo(file: File, port: Int = 0): HttpServer = serve(port) {
        createContext(INFO_PATH) { ex ->
            if (ex.requestMethod != "GET" || !file.isFile) reply(ex, 404, """{"msg":"not found"}""")
            else reply(ex, 200, file.readText())
        }
    }

    /** Starts the licence server on 127.0.0.1; it refuses every code. */
    fun startLicense(port: Int = 0): HttpServer = serve(port) {
        createContext(LICENSE_PATH) { ex ->
            ex.requestBody.use { it.readBytes() }
            val known = ex.requestURI.path.removePrefix(LICENSE_PATH) in
                setOf("/activate", "/check", "/devices", "/device/remove")
            if (ex.requestMethod != "POST" || !known) reply(ex, 404, """{"ok":false,"reason":"not_found","msg":"没有这个接口"}""")
            else reply(ex, 200, """{"ok":false,"reason":"invalid_code","msg":"这个激活码不存在。"}""")
        }
    }

    fun url(server: HttpServer, path: String) = "http://127.0.0.1:${server.address.port}$path"

    private fun serve(port: Int, setup: HttpServer.() -> Unit): HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply { setup(); start() }

    private fun reply(ex: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}

/** Standalone: `<info port> <licence port> [info json]`, defaults 8701 8702 stubs/info.json. */
fun main(args: Array<String>) {
    val info = StubServers.startInfo(File(args.getOrElse(2) { "stubs/info.json" }), args.getOrElse(0) { "8701" }.toInt())
    val license = StubServers.startLicense(args.getOrElse(1) { "8702" }.toInt())
    println("info server:    " + StubServers.url(info, StubServers.INFO_PATH))
    println("licence server: " + StubServers.url(license, StubServers.LICENSE_PATH))
}
