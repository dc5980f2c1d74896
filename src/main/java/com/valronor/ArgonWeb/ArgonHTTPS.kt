/*
 * Runs a TLS listener: Init loads a JKS keystore, builds an SSL context from its key managers,
 * opens a server socket and starts an accept thread that spawns one thread per connection. Each
 * connection thread reads the request through ArgonUtils, extracts headers, path and a URL-decoded
 * body with HTTPParser, and passes them as an ArgonRequest, with an ArgonResponse on the socket's
 * output, to the callback, then closes the socket. ServerSwitch and Server are shared between the
 * caller and the accept thread; Close clears the switch, closes the socket so a blocked accept
 * throws, and waits for that thread.
 */
package com.valronor.ArgonWeb

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.ServerSocket
import java.net.URLDecoder
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class ArgonHTTPS {

    private var Server = ServerSocket() // 서버 소켓
    private var ServerSwitch = false
    private var AcceptThread = Thread {} // 연결을 받는 스레드

    fun Init(Port: Int = 443, KeyStoreFile: File, CertificatePW: String, RunAction: (ArgonRequest, ArgonResponse) -> Unit) {
        ServerSwitch = true
        // KeyStore 객체 생성
        if (Port in 1..65535) {
            val ServerKeyStore = KeyStore.getInstance("JKS")

            // 인증서 파일 로드
            FileInputStream(KeyStoreFile).use { ServerKeyStore.load(it, CertificatePW.toCharArray()) }

            // KeyManagerFactory를 사용하여 인증서 관리자 생성
            val ServerKeyManager = KeyManagerFactory.getInstance("SunX509")
            // The same password opens the keystore and unlocks its private key, so a key stored
            // under another password fails here.
            ServerKeyManager.init(ServerKeyStore, CertificatePW.toCharArray())

            // SSLContext 생성 및 초기화
            val SSLInfo = SSLContext.getInstance("TLS")
            SSLInfo.init(ServerKeyManager.keyManagers, null, null)

            // 서버 소켓 생성
            val sslServerSocketFactory = SSLInfo.serverSocketFactory
            // A backlog of 0 makes the socket use the implementation's default queue length.
            Server = sslServerSocketFactory.createServerSocket(Port, 0)
            AcceptThread = Thread {
                while (ServerSwitch) {
                    // When Close() closes Server, a blocked accept throws, and this break ends the
                    // loop even though the flag was already checked.
                    val clientSocket = try { Server.accept() } catch (e: Exception) { break }
                    val ClientThread = Thread {
                        try {
                            val Input = BufferedReader(InputStreamReader(clientSocket.inputStream))

                            val HttpRequest = ArgonUtils.CombineListString(Input)

                            val Out: OutputStream = clientSocket.outputStream
                            val ResponseClass = ArgonResponse(Out)

                            val Accept = HTTPParser.ParseHeader(HttpRequest, "Accept")
                            val UserAgent = HTTPParser.ParseHeader(HttpRequest, "User-Agent")

                            val RequestDirectory = HTTPParser.ParseRequestDirectory(HttpRequest)
                            // Form decoding turns + into a space and %XX escapes into UTF-8
                            // characters.
                            val Body = URLDecoder.decode(HTTPParser.ParseBody(HttpRequest), "UTF-8")

                            val RequestIP: String = clientSocket.inetAddress.hostAddress

                            // 요청부분
                            val RequestInfo = ArgonRequest(Accept, UserAgent, HttpRequest, RequestDirectory, Body, RequestIP)
                            RunAction(RequestInfo, ResponseClass)
                        } catch (e: Exception) { e.printStackTrace() } finally { clientSocket.close() }
                    }
                    ClientThread.start()
                }
                Server.close()
            }
            AcceptThread.start()

        } else
        {
            throw Exception("'Port $Port' Has exceeded the TCP port range.")
        }
    }
    fun Close() {
        ServerSwitch = false
        Server.close()
        AcceptThread.join() // accept 가 끝나야 포트가 실제로 닫힌다
    }
}
