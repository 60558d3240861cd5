package com.ralrazo.aiwriter.data.network

import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer
import okio.GzipSink
import okio.buffer

/**
 * OkHttp interceptor that gzip-compresses request bodies larger than [THRESHOLD_BYTES].
 *
 * Bodies of unknown length or up to 1 KB (inclusive) are sent uncompressed.
 * If compression fails, the original request is sent instead.
 */
class GzipRequestInterceptor : Interceptor {

    companion object {
        /**
         * Bodies of exactly 1024 bytes stay uncompressed, and 1025 bytes or more are gzipped.
         */
        private const val THRESHOLD_BYTES = 1024L
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val body = original.body ?: return chain.proceed(original)
        val length = body.contentLength()

        // Skip compression for unknown-length or small bodies
        if (length == -1L || length in 0..THRESHOLD_BYTES) return chain.proceed(original)

        val request = try {
            // Read the raw bytes
            val rawBuffer = Buffer()
            body.writeTo(rawBuffer)
            val rawBytes = rawBuffer.readByteArray()

            // GzipSink wraps the destination buffer; use closes and flushes it
            val compressedBuffer = Buffer().also { dest ->
                GzipSink(dest).buffer().use { it.write(rawBytes) }
            }

            // Read only after use has closed the sink, so the gzip trailer is included.
            val compressedBytes = compressedBuffer.readByteArray()
            // The new body has a known length, so the sent size is the compressed size.
            val compressedBody = compressedBytes.toRequestBody(body.contentType())

            val compressedRequest = original.newBuilder()
                .header("Content-Encoding", "gzip")
                .method(original.method, compressedBody)
                .build()

            compressedRequest
        } catch (e: Exception) {
            // Compression failed, so the original is sent uncompressed.
            original
        }
        return chain.proceed(request)
    }
}
