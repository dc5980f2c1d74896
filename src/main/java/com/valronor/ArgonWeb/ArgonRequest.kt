/*
 * Holds one parsed request for the callback; absent headers arrive as empty strings.
 */
package com.valronor.ArgonWeb

class ArgonRequest(var Accept: String, var UserAgent: String, var RequestPacket: String, var RequestDirectory: String, var Body: String, var RequestIP: String) {}
