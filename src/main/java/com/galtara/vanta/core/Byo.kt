/*
 * The bring-your-own AI backend as the Assistant page sees it: the provider choice, the config the
 * form builds, the validation warnings shown under its fields, and a client that sends one chat
 * request in OpenAI-compatible chat-completions form. Both providers use the same request shape.
 * The client validates first, then posts with plain HttpURLConnection and org.json, and turns
 * failures into one-line messages the page can show as they are.
 */
package com.galtara.vanta.core

import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URL
import java.net.UnknownHostException

object Byo {
    enum class Provider { OPENAI, ZO }

    /** Empty optional fields are null; baseUrl and apiKey may be anything the user typed. */
    data class Config(
        val provider: Provider,
        val baseUrl: String,
        val apiKey: String,
        val model: String?,
        val sttModel: String?,
        val ttsModel: String?,
        val ttsVoice: String?,
    )

    data class Message(val role: String, val content: String)

    /**
     * One sentence per problem that would stop a request, in field order; empty when the config
     * can be sent. Surrounding whitespace is ignored.
     */
    fun validate(config: Config): List<String> = buildList {
        val base = config.baseUrl.trim()
        if (base.isEmpty()) {
            add("Add a base URL.")
        } else {
            val uri = runCatching { URI(base) }.getOrNull()
            val web = uri != null && (uri.scheme.equals("http", true) || uri.scheme.equals("https", true))
            if (!web || uri?.host.isNullOrEmpty()) {
                add("The base URL must be a full http:// or https:// address.")
            }
        }
        if (config.apiKey.isBlank()) add("Add an API key.")
    }

    class Client(private val config: Config) {
        /**
         * Posts [messages] to <base>/chat/completions and returns the first choice's text, trimmed.
         * Throws IllegalArgumentException for an invalid config, IOException for a network failure
         * or a non-2xx answer ("HTTP <code>: <server's message>"), and IllegalStateException for a
         * 2xx body that has no reply in it. Blocking: call it off the main thread.
         */
        fun chat(messages: List<Message>): String {
            validate(config).firstOrNull()?.let { throw IllegalArgumentException(it) }
            val body = JSONObject().apply {
                config.model?.takeIf { it.isNotBlank() }?.let { put("model", it.trim()) }
                put("messages", JSONArray().apply {
                    messages.forEach { put(JSONObject().put("role", it.role).put("content", it.content)) }
                })
            }
            val url = URL(config.baseUrl.trim().trimEnd('/') + "/chat/completions")
            val conn = url.openConnection() as HttpURLConnection
            val (code, text) = try {
                conn.requestMethod = "POST"
                conn.connectTimeout = 15_000
                conn.readTimeout = 60_000
                conn.doOutput = true
                conn.setRequestProperty("Authorization", "Bearer ${config.apiKey.trim()}")
                conn.setRequestProperty("Content-Type", "application/json")
                conn.setRequestProperty("Accept", "application/json")
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
                val status = conn.responseCode
                // A non-2xx body comes from errorStream, which is null when the server sent none.
                val stream = if (status in 200..299) conn.inputStream else conn.errorStream
                status to (stream?.bufferedReader()?.use { it.readText() } ?: conn.responseMessage.orEmpty())
            } catch (e: IOException) {
                val why = when (e) {
                    is UnknownHostException -> "unknown host"
                    is SocketTimeoutException -> "timed out"
                    else -> e.message ?: e.javaClass.simpleName
                }
                throw IOException("Couldn't reach ${url.host}: $why.", e)
            } finally {
                conn.disconnect()
            }
            if (code !in 200..299) throw IOException("HTTP $code: ${errorMessage(text)}")
            val content = runCatching {
                JSONObject(text).getJSONArray("choices").getJSONObject(0).getJSONObject("message").get("content")
            }.getOrNull()
            return (content as? String)?.trim()
                ?: throw IllegalStateException("Unexpected reply from the server: ${shorten(text)}")
        }

        // error.message from a JSON error body, else the raw body; never empty.
        private fun errorMessage(body: String): String {
            val msg = runCatching { JSONObject(body).optJSONObject("error")?.optString("message") }.getOrNull()
            return msg?.takeIf { it.isNotBlank() }?.trim() ?: shorten(body).ifEmpty { "no details" }
        }

        private fun shorten(s: String): String =
            s.trim().replace(Regex("\\s+"), " ").let { if (it.length > 200) it.take(200) + "…" else it }
    }
}
