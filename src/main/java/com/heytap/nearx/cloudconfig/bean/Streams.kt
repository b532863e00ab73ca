/*
 * Small helpers over java.util.zip and Okio: whole-array gzip and gunzip in memory, and
 * conversions of files and streams into Okio sources, sinks, buffers and a gzip-decoding source.
 */
package com.heytap.nearx.cloudconfig.bean

import okio.BufferedSink
import okio.BufferedSource
import okio.GzipSource
import okio.Sink
import okio.Source
import okio.buffer
import okio.sink
import okio.source
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * use closes the GZIP stream before toByteArray runs, so the gzip trailer is already in the
 * output.
 */
fun ByteArray.gzip(): ByteArray =
    ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(this) } }.toByteArray()

fun ByteArray.unGzip(): ByteArray = GZIPInputStream(inputStream()).use { it.readBytes() }

fun File.toSink(): Sink = sink()

fun File.toSource(): Source = source()

fun InputStream.toSource(): Source = source()

fun Sink.toBuffer(): BufferedSink = buffer()

fun Source.toBuffer(): BufferedSource = buffer()

fun Source.toGzip(): Source = GzipSource(this)
