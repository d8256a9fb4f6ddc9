/*
 * The Assistant page against the stand-in chat server on loopback: warnings, Test, Import and the
 * Zo switch through the page; parseAiUri's rules; Byo's validation and chat error paths.
 */
package com.galtara.vanta.hub

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.galtara.vanta.core.Byo
import com.galtara.vanta.core.VantaConfig
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AssistantTest {
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val hub = HubLauncher()
    private val cfg = VantaConfig(ApplicationProvider.getApplicationContext())
    private val server: HttpServer = ChatStub.start(0, "good-key")
    private val base = "http://127.0.0.1:${server.address.port}/v1"

    @After fun stop() = server.stop(0)

    private fun field(hint: String) = rule.onNode(hasSetTextAction() and hasText(hint)).performScrollTo()
    private fun button(text: String) = rule.onNode(hasText(text) and hasClickAction())
    private fun shows(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun testAndImportThroughThePage() {
        hub.launch()
        rule.onNodeWithText("Assistant").performClick()
        field("https://api.openai.com/v1").performTextReplacement(base)
        rule.onNodeWithText("Add an API key.").assertExists()
        field("Paste your key").performTextReplacement("good-key")
        field("gpt-4o-mini").performTextReplacement("tiny")
        rule.onNodeWithText("Add an API key.").assertDoesNotExist()
        assertEquals("tiny", cfg.get("ai.model"))
        rule.onNode(hasClickAction() and hasText("Assistant") and hasText("tiny")).assertExists()
        button("Test").performScrollTo().performClick()
        shows("[tiny] You said: Say hello in five words.")

        rule.onAllNodes(hasSetTextAction())[1].performTextReplacement("bad-key")
        button("Test").performScrollTo().performClick()
        shows("HTTP 401: Invalid API key.")

        field("vanta://ai?provider=…&base=…&key=…").performTextReplacement("https://example.com")
        button("Import").performScrollTo().performClick()
        rule.onNodeWithText("Not a vanta://ai link.").assertExists()
        field("https://example.com").performTextReplacement("vanta://ai?provider=zo&key=z-key&stt=whisper-1")
        button("Import").performClick()
        rule.onNodeWithText("Imported 3 settings.").assertExists()
        assertEquals("zo", cfg.get("ai.provider"))
        assertEquals("z-key", cfg.get("ai.api_key"))
        assertEquals("", cfg.get("ai.stt_model"))
        rule.onNodeWithText("Zo has no speech endpoints; Vanta Voice uses on-device speech with Zo.").assertExists()
    }

    @Test
    fun zoClearsTheSpeechModels() {
        cfg.put("ai.stt_model", "whisper-1"); cfg.put("ai.tts_model", "tts-1"); cfg.put("ai.tts_voice", "alloy")
        hub.launch()
        rule.onNodeWithText("Assistant").performClick()
        rule.onNodeWithText("Zo").performClick()
        assertEquals("", cfg.get("ai.stt_model"))
        assertEquals("", cfg.get("ai.tts_model"))
        assertEquals("alloy", cfg.get("ai.tts_voice"))
    }

    @Test
    fun parseAiUriRules() {
        assertNull(parseAiUri("vanta://look?key=k"))
        assertNull(parseAiUri("vanta://ai?model=m"))
        assertEquals(
            mapOf("ai.provider" to "openai", "ai.base_url" to "https://h/v1", "ai.api_key" to "k"),
            parseAiUri("  vanta://ai?provider=OpenAI&base=https://h/v1/&key=k&model=%20  "),
        )
    }

    private fun config(baseUrl: String, key: String) =
        Byo.Config(Byo.Provider.OPENAI, baseUrl, key, null, null, null, null)

    @Test
    fun validateAndChatErrors() {
        assertEquals(listOf("Add a base URL.", "Add an API key."), Byo.validate(config("", " ")))
        assertEquals(1, Byo.validate(config("ftp://h", "k")).size)
        assertEquals(emptyList<String>(), Byo.validate(config(base, "k")))
        assertThrows(IllegalArgumentException::class.java) { Byo.Client(config("", "k")).chat(emptyList()) }
        val refused = assertThrows(IOException::class.java) {
            Byo.Client(config(base, "wrong")).chat(listOf(Byo.Message("user", "hi")))
        }
        assertEquals("HTTP 401: Invalid API key.", refused.message)
        server.stop(0)
        assertThrows(IOException::class.java) { Byo.Client(config(base, "good-key")).chat(listOf(Byo.Message("user", "hi"))) }
    }
}
