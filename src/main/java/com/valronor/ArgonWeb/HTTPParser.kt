/*
 * Pulls values out of the request text built by ArgonUtils: a header by name, the path from the
 * request line, and everything after the first \n\r\n as the body.
 */
package com.valronor.ArgonWeb

class HTTPParser {
    companion object {
        fun ParseHeader(Header: String, HeaderKey: String): String {
            for (HeaderLine in Header.split("\n")) {
                val HeaderAndKey = HeaderLine.split(": ")
                if (HeaderAndKey[0].equals(HeaderKey, ignoreCase = true))
                    return HeaderAndKey[1]
            }
            return ""
        }

        fun ParseRequestDirectory(Header: String) : String {
            // Second space-separated token of the first line, e.g. "GET /a?b=1 HTTP/1.1" gives
            // "/a?b=1".
            return Header.split("\n")[0].split(" ")[1]
        }

        fun ParseBody(Header: String): String {

            var Result = ""

            if (Header.split("\n\r\n").size >= 2) {

                for (BodyIndex in 1..<Header.split("\n\r\n").size)
                {
                    // Parts after the first are rejoined with the separator, so a body containing
                    // \n\r\n comes back whole.
                    Result += (if (BodyIndex > 1) "\n\r\n" else "") + Header.split("\n\r\n")[BodyIndex]
                }

                return Result
            } else
            {
                return ""
            }
        }
    }
}
