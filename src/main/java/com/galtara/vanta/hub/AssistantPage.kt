/*
 * Builds a Compose settings form whose fields mirror eight "ai.*" configuration keys, holding them
 * as one map in state and writing each edit straight through to VantaConfig. Field edits, provider
 * switches and link imports all go through the local put, so the on-screen map and stored values
 * stay in step. On every recomposition the map is turned into a Byo.Config by configFor, both for
 * inline validation and for the test request, which runs a chat call off the main thread and shows
 * either the reply or the error text. parseAiUri turns a pasted link into key/value pairs that the
 * import button applies through that same put.
 */
package com.galtara.vanta.hub

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galtara.vanta.core.Byo
import com.galtara.vanta.core.VantaConfig
import com.galtara.vanta.core.VantaTokens
import com.galtara.vanta.core.vantaGlass
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// The bring-your-own AI settings page: an OpenAI-compatible or Zo
// provider picker, endpoint + key + model fields, STT/TTS sections for non-Zo,
// a personality system prompt, a "Test" action that pings the configured
// backend, and a paste-a-`vanta://ai` import. Settings persist through
// [VantaConfig] and the test call goes through [Byo.Client].

/**
 * Parses a pasted `vanta://ai?...` link. Accepted query params:
 * `provider` (`openai`/`zo`), `base` (URL), `key` (API key), `model`, `stt`,
 * `tts`, `voice`, `prompt`. Returns config-key→value pairs ready to write, or
 * null when the text isn't an AI link. A link with no endpoint/key is rejected
 * rather than silently half-applied.
 */
fun parseAiUri(text: String): Map<String, String>? {
  // Surrounding whitespace is trimmed first, and a parse failure gives null instead of throwing.
  val uri = runCatching { Uri.parse(text.trim()) }.getOrNull() ?: return null
  if (uri.scheme != "vanta" || uri.host != "ai") return null
  val out = LinkedHashMap<String, String>()
  // A parameter that is missing or blank leaves its key out of the map, so an import never
  // overwrites the current setting for that key.
  fun take(q: String, key: String, map: (String) -> String = { it }) {
    uri.getQueryParameter(q)?.takeIf { it.isNotBlank() }?.let { out[key] = map(it.trim()) }
  }
  // Any value other than "zo" in any letter case, such as "OpenAI" or "foo", is stored as
  // "openai".
  take("provider", "ai.provider") { v -> if (v.lowercase() == "zo") "zo" else "openai" }
  take("base", "ai.base_url") { it.trimEnd('/') }
  take("key", "ai.api_key")
  take("model", "ai.model")
  take("stt", "ai.stt_model")
  take("tts", "ai.tts_model")
  take("voice", "ai.tts_voice")
  take("prompt", "ai.system_prompt")
  return if (out.containsKey("ai.base_url") || out.containsKey("ai.api_key")) out else null
}

/** The AI (BYO) settings page: provider + endpoint + key + models + voice + prompt + test + import. */
@Composable
fun AssistantPage(cfg: VantaConfig) {
  val scope = rememberCoroutineScope()

  // Load the persisted values once, defaulting the provider to openai.
  val form = remember {
    // remember has no keys, so cfg is read only on the first composition, and later changes made
    // to cfg elsewhere are not picked up here.
    mutableStateOf(
      listOf(
        "ai.provider", "ai.base_url", "ai.api_key", "ai.model",
        "ai.stt_model", "ai.tts_model", "ai.tts_voice", "ai.system_prompt",
      ).associateWith { cfg.get(it) }.let { base ->
        if (base["ai.provider"].isNullOrEmpty()) base + ("ai.provider" to "openai") else base
      },
    )
  }
  // Replacing the whole map gives Compose a new value, which triggers recomposition. Every
  // keystroke is also persisted to cfg right away.
  fun put(key: String, value: String) { form.value = form.value + (key to value); cfg.put(key, value) }
  // zo is recomputed from state on each recomposition, so a provider switch immediately swaps the
  // placeholders and the Voice section.
  val zo = form.value["ai.provider"] == "zo"

  Caption("Provider")
  Segments(
    listOf("openai" to "OpenAI-compatible", "zo" to "Zo"),
    form.value["ai.provider"].orEmpty(),
  ) { value ->
    put("ai.provider", value)
    // STT/TTS don't apply to Zo — clear stale models so they aren't saved or shown.
    if (value == "zo") {
      // Because this goes through put, the empty values are also written to cfg. The voice setting
      // is left untouched.
      put("ai.stt_model", "")
      put("ai.tts_model", "")
    }
  }

  Caption("Connection")
  VField("Base URL", form.value["ai.base_url"].orEmpty(), { put("ai.base_url", it) },
    if (zo) "https://api.zo.computer" else "https://api.openai.com/v1", keyboard = KeyboardType.Uri)
  VField("API key", form.value["ai.api_key"].orEmpty(), { put("ai.api_key", it) },
    "Paste your key", secret = true)
  VField("Model", form.value["ai.model"].orEmpty(), { put("ai.model", it) },
    if (zo) "default" else "gpt-4o-mini")
  // Inline warnings against the live typed state.
  val warnings = Byo.validate(configFor(zo, form.value["ai.base_url"].orEmpty(), form.value["ai.api_key"].orEmpty(),
    form.value["ai.model"].orEmpty(), form.value["ai.stt_model"].orEmpty(),
    form.value["ai.tts_model"].orEmpty(), form.value["ai.tts_voice"].orEmpty()))
  // Warnings stay silent until the base URL or the key is filled.
  if (warnings.isNotEmpty() && !(form.value["ai.base_url"].orEmpty().isEmpty() &&
      form.value["ai.api_key"].orEmpty().isEmpty())) {
    // For example, while both the base URL and the key are empty, nothing shows. Once either field
    // has text, each message from Byo.validate appears in the warning colour.
    for (w in warnings) Hint(w, VantaTokens.warn)
  }

  Caption("Voice")
  if (zo) {
    Hint("Zo has no speech endpoints; Vanta Voice uses on-device speech with Zo.")
  } else {
    VField("Speech-to-text model", form.value["ai.stt_model"].orEmpty(),
      { put("ai.stt_model", it) }, "whisper-1")
    VField("Text-to-speech model", form.value["ai.tts_model"].orEmpty(),
      { put("ai.tts_model", it) }, "tts-1")
    VField("Voice", form.value["ai.tts_voice"].orEmpty(),
      { put("ai.tts_voice", it) }, "alloy")
  }

  Caption("Personality")
  VField("System prompt", form.value["ai.system_prompt"].orEmpty(),
    { put("ai.system_prompt", it) }, "You are Vanta, the assistant on this phone.", singleLine = false)

  Caption("Test")
  val testing = remember { mutableStateOf(false) }
  val result = remember { mutableStateOf<Pair<Boolean, String>?>(null) }
  // While a request is in flight the button is disabled, so tests cannot overlap.
  VButton(if (testing.value) "Asking…" else "Test", Modifier.fillMaxWidth(), enabled = !testing.value) {
    testing.value = true
    result.value = null
    // The config and prompt are captured before the launch, so edits made while waiting do not
    // change the request being sent.
    val c = configFor(zo, form.value["ai.base_url"].orEmpty(), form.value["ai.api_key"].orEmpty(),
      form.value["ai.model"].orEmpty(), form.value["ai.stt_model"].orEmpty(),
      form.value["ai.tts_model"].orEmpty(), form.value["ai.tts_voice"].orEmpty())
    val prompt = form.value["ai.system_prompt"].orEmpty()
    scope.launch {
      val outcome = try {
        val messages = buildList {
          if (prompt.isNotBlank()) add(Byo.Message("system", prompt))
          add(Byo.Message("user", "Say hello in five words."))
        }
        // Only the network call runs on the IO dispatcher. The result is assigned back in the
        // composition's scope.
        val reply = withContext(Dispatchers.IO) { Byo.Client(c).chat(messages) }
        true to reply
      } catch (e: Exception) { false to (e.message ?: e.javaClass.simpleName) }
      result.value = outcome
      testing.value = false
    }
  }
  // A success shows the reply in an ok-tinted panel, and a failure shows the error in danger
  // colours. The panel is cleared whenever a new test starts.
  result.value?.let { (ok, text) ->
    Box(
      Modifier
        .fillMaxWidth()
        .padding(top = 12.dp)
        .vantaGlass(VantaTokens.radiusChip, if (ok) VantaTokens.ok else VantaTokens.danger)
        .padding(16.dp),
      contentAlignment = Alignment.TopStart,
    ) { VText(text, 15.sp, if (ok) VantaTokens.text else VantaTokens.danger) }
  }

  Caption("Import")
  val importLink = remember { mutableStateOf("") }
  val importMsg = remember { mutableStateOf<Pair<Boolean, String>?>(null) }
  // Editing the link clears any earlier import message.
  VField("Pairing link", importLink.value, { importLink.value = it; importMsg.value = null },
    "vanta://ai?provider=…&base=…&key=…", keyboard = KeyboardType.Uri)
  Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
    VButton("Import", Modifier.weight(1f), enabled = importLink.value.isNotBlank()) {
      val parsed = parseAiUri(importLink.value)
      if (parsed == null) {
        importMsg.value = false to "Not a vanta://ai link."
      } else {
        // Keys that are absent from the link keep their current values.
        parsed.forEach { (k, v) -> put(k, v) }
        // Re-apply provider-gated clearing (STT/TTS don't exist on Zo).
        if (form.value["ai.provider"] == "zo") {
          put("ai.stt_model", ""); put("ai.tts_model", "")
        }
        // The count is taken before the clearing. For example, provider=zo, base, key and stt
        // gives "Imported 4 settings." even though stt is then emptied.
        importLink.value = ""; importMsg.value = true to "Imported ${parsed.size} settings."
      }
    }
  }
  importMsg.value?.let { (ok, t) -> Hint(t, if (ok) VantaTokens.ok else VantaTokens.danger) }
}

/** Form→config mapping; empty fields become null and Zo carries no STT/TTS models. */
private fun configFor(
  zo: Boolean, baseUrl: String, apiKey: String, model: String,
  stt: String, tts: String, voice: String,
): Byo.Config = Byo.Config(
  provider = if (zo) Byo.Provider.ZO else Byo.Provider.OPENAI,
  baseUrl = baseUrl,
  apiKey = apiKey,
  model = model.ifEmpty { null },
  sttModel = if (zo) null else stt.ifEmpty { null },
  ttsModel = if (zo) null else tts.ifEmpty { null },
  ttsVoice = voice.ifEmpty { null },
)
