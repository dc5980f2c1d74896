/*
 * Tests the ArgonHTTPS server end to end over TLS. Each test starts its own server on a free port
 * with the test.jks keystore. Its handler stores the parsed ArgonRequest in Seen and replies 201
 * with a custom header and a "hello" body. Send plays the client with raw request text and returns
 * whatever the server wrote before closing. Every test closes the server in finally so the port is
 * released.
 */
package com.valronor.ArgonWeb

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.PrintStream
import java.net.ConnectException
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

class ArgonHTTPSTest {
    private val KeyStoreFile = File("test.jks")
    private val Password = "KEYSTORE_PASSWORD"
    /**
     * Binding port 0 lets the OS pick a free port; the socket is closed right away so the server
     * can bind the same number.
     */
    private val Port = ServerSocket(0).use { it.localPort }
    /**
     * The handler completes this future on the first request; tests wait on it for at most 5
     * seconds, so a handler that never runs fails with a timeout instead of hanging.
     */
    private val Seen = CompletableFuture<ArgonRequest>()

    // 요청을 기록하고 201 응답을 보내는 서버
    private fun StartServer(): ArgonHTTPS {
        val Server = ArgonHTTPS()
        Server.Init(Port, KeyStoreFile, Password) { Request, Response ->
            Seen.complete(Request)
            Response.AddHTTPFirstHeader("201 Created")
            Response.AddHeader("X-Test", "yes")
            Response.AddBody("hello".toByteArray())
            Response.ResponseToClient()
        }
        return Server
    }

    // test.jks 의 인증서만 신뢰하는 TLS 클라이언트로 보내고, 서버가 닫을 때까지 응답을 읽는다
    private fun Send(Request: String): String {
        val TrustStore = KeyStore.getInstance("JKS")
        FileInputStream(KeyStoreFile).use { TrustStore.load(it, Password.toCharArray()) }
        val Trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        Trust.init(TrustStore)
        val Context = SSLContext.getInstance("TLS")
        Context.init(null, Trust.trustManagers, null)
        // The client trusts only the certificate in test.jks, so the handshake succeeds only if
        // the server presents that certificate.
        Context.socketFactory.createSocket("localhost", Port).use { Client ->
            Client.soTimeout = 5000
            Client.outputStream.write(Request.toByteArray())
            // readBytes returns only at end of stream, so this depends on the server closing the
            // connection after its reply; soTimeout turns a stalled read into an exception after 5
            // seconds.
            return Client.inputStream.readBytes().toString(Charsets.UTF_8)
        }
    }

    @Test
    fun GetIsHandedToRunActionAndAnswered() {
        val Server = StartServer()
        try {
            val Answer = Send("GET /page?x=1 HTTP/1.1\r\nHost: localhost\r\nAccept: text/html\r\nUser-Agent: tester\r\n\r\n")
            val Request = Seen.get(5, TimeUnit.SECONDS)
            assertEquals("/page?x=1", Request.RequestDirectory)
            assertEquals("text/html", Request.Accept)
            assertEquals("tester", Request.UserAgent)
            assertEquals("127.0.0.1", Request.RequestIP)
            assertTrue(Answer.startsWith("HTTP/1.1 201 Created"), Answer)
            // The expected text fixes the order: the Server header, then the handler's header,
            // then the blank line and the body.
            assertTrue(Answer.contains("Server: Argon\r\nX-Test: yes\r\n\r\nhello"), Answer)
        } finally {
            Server.Close()
        }
    }

    @Test
    fun FormPostBodyIsDecoded() {
        val Server = StartServer()
        try {
            val Form = "name=%ED%95%9C+kim&age=3"
            // Form is all ASCII, so its 24 characters match the 24 bytes given as Content-Length.
            Send("POST / HTTP/1.1\r\nContent-Type: application/x-www-form-urlencoded\r\nContent-Length: ${Form.length}\r\n\r\n$Form")
            assertEquals("name=한 kim&age=3", Seen.get(5, TimeUnit.SECONDS).Body)
        } finally {
            Server.Close()
        }
    }

    @Test
    fun FailedRequestIsClosedAndLogged() {
        val Server = StartServer()
        val Err = System.err
        val Log = ByteArrayOutputStream()
        System.setErr(PrintStream(Log, true))
        try {
            // "%z" is not a valid percent escape, so decoding fails; the server is expected to
            // close without writing anything and to log the exception to stderr.
            assertEquals("", Send("POST / HTTP/1.1\r\nContent-Type: application/x-www-form-urlencoded\r\nContent-Length: 4\r\n\r\na=%z"))
            assertTrue(Log.toString().contains("IllegalArgumentException"), Log.toString())
        } finally {
            System.setErr(Err)
            Server.Close()
        }
    }

    @Test
    fun CloseStopsAccepting() {
        val Server = StartServer()
        try {
            assertTrue(Send("GET / HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 201"))
        } finally {
            Server.Close()
        }
        // After Close the port refuses plain connections.
        assertThrows<ConnectException> { Socket("localhost", Port).close() }
    }

    @Test
    fun PortOutsideRangeThrows() {
        // 0 and 65536 sit just outside 1..65535.
        for (BadPort in listOf(0, 65536)) {
            val Error = assertThrows<Exception> { ArgonHTTPS().Init(BadPort, KeyStoreFile, Password) { _, _ -> } }
            assertEquals("'Port $BadPort' Has exceeded the TCP port range.", Error.message)
        }
    }

    @Test
    fun ParserRules() {
        val Header = "POST /form HTTP/1.1\nHost: localhost\n"
        // A missing header yields an empty string, not null.
        assertEquals("", HTTPParser.ParseHeader(Header, "Accept"))
        assertEquals("/form", HTTPParser.ParseRequestDirectory(Header))
        assertEquals("", HTTPParser.ParseBody(Header))
        // The body is everything after the first CRLF, and later CRLFs stay in it; a request with
        // no CRLF at all has an empty body.
        assertEquals("a\n\r\nb", HTTPParser.ParseBody(Header + "\r\na\n\r\nb"))
    }
}
