/*
 * Replacement for the Zebra Link-OS SDK's connection types, which no registry here serves:
 * a connection that opens, writes bytes to the printer and closes, and its exception.
 */
package com.zebra.sdk.comm

interface Connection {
  @Throws(ConnectionException::class)
  fun open()

  @Throws(ConnectionException::class)
  fun write(data: ByteArray)

  @Throws(ConnectionException::class)
  fun close()
}

class ConnectionException(message: String) : Exception(message)
