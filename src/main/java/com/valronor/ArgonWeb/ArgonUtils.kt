/*
 * Reads a request's header lines up to the blank line, joined with \n, and for URL-encoded form
 * posts with a Content-Length reads that many characters of body.
 */
package com.valronor.ArgonWeb

import java.io.BufferedReader

class ArgonUtils {
    companion object {
        fun CombineListString(Input: BufferedReader): String {
            var Result = ""
            var OneLine = Input.readLine()
            while (OneLine.isNotEmpty()) {
                Result += "$OneLine\n"
                OneLine = Input.readLine()
            }
            if (HTTPParser.ParseHeader(Result, "Content-Length") != "" && HTTPParser.ParseHeader(Result, "Content-Type").contains("application/x-www-form-urlencoded")) {
                var BodyDATA = ""
                for (i in 0..<HTTPParser.ParseHeader(Result, "Content-Length").toInt()) {
                    BodyDATA += Input.read().toChar()
                }
                // The leading \r\n after the header's trailing \n forms the \n\r\n marker that
                // HTTPParser.ParseBody splits on.
                Result += "\r\n" + BodyDATA
            }

            return Result
        }
    }
}
