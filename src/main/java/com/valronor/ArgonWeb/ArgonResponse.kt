/*
 * Writes an HTTP response directly to the client stream in call order, so the status line, then
 * headers, then the body must be added in that sequence.
 */
package com.valronor.ArgonWeb

import java.io.DataOutputStream
import java.io.OutputStream

class ArgonResponse(Out: OutputStream) {
    private val DataStream = DataOutputStream(Out)

    fun AddHTTPFirstHeader(HTTPState: String)
    {
        DataStream.writeBytes("HTTP/1.1 $HTTPState \r\n")
        DataStream.writeBytes("Server: Argon\r\n")
    }

    fun AddHeader(Key: String, Value: String)
    {
        // writeBytes keeps only the low byte of each char, so keys and values must be ASCII.
        DataStream.writeBytes("$Key: $Value\r\n")
    }

    fun AddBody(Value: ByteArray)
    {
        DataStream.writeBytes("\r\n")
        DataStream.write(Value, 0, Value.size)
    }

    fun ResponseToClient()
    {
        DataStream.flush()
    }
}
