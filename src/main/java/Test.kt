/*
 * Starts an HTTPS server on port 443 from a JKS keystore and answers every request by printing it,
 * then writing a 200 status, headers and a fixed HTML page.
 */
import com.valronor.ArgonWeb.ArgonHTTPS
import java.io.File

fun main() {
    // Start a server on port 443 using an external JKS certificate
    ArgonHTTPS().Init(443, File("test.jks"), "KEYSTORE_PASSWORD") { Request, Response ->

        println("요청된 패킷 : " + Request.RequestPacket)
        println("바디 : " + Request.Body + "\n========================")

        Response.AddHTTPFirstHeader(HTTPState = "200 OK")

        Response.AddHeader("Content-Type", "text/html;charset=utf-8")

        val Body = "<h1>Hello, Argon HTTPS!</h1>".toByteArray(Charsets.UTF_8)
        // Counts bytes of the UTF-8 array, which is what the client reads.
        Response.AddHeader("Content-Length", Body.size.toString())

        Response.AddBody(Body)

        Response.ResponseToClient()
    }
}
