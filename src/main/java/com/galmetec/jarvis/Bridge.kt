/*
 * A bridge object that a WebView page calls to copy its stored key, settings and server status
 * into native preferences, to drive the BLE smart key and to run voice assistant actions. Web
 * calls arrive on a WebView background thread, so each method checks its input right away, posts
 * any side effects (widget refresh, Watch push, BLE or voice host calls, toasts) to the
 * main-thread handler, and returns a boolean or a JSON string at once. The BLE and voice methods
 * work only when the context given to the constructor also implements BleHost or VoiceHost. The
 * companion's install injects a script that polls localStorage and wraps fetch so that saveState
 * keeps receiving settings and status payloads.
 */
package com.galmetec.jarvis

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast

import com.galmetec.jarvis.ble.BleConfig
import com.galmetec.jarvis.ble.BleHost
import com.galmetec.jarvis.ble.BlePermissions
import com.galmetec.jarvis.ble.BleSmartKeyService
import com.galmetec.jarvis.ble.BleSnapshot
import com.galmetec.jarvis.ble.BleStatusText
import com.galmetec.jarvis.ble.BleStore
import com.galmetec.jarvis.core.BridgePayload
import com.galmetec.jarvis.sync.WearRequestService
import com.galmetec.jarvis.sync.WearSync
import com.galmetec.jarvis.voice.VoiceHost
import com.galmetec.jarvis.widget.JarvisWidgetProvider
import com.galmetec.shared.VoiceShortcuts

/**
 * 셀라이언6 웹 UI 가 호출하는 네이티브 메서드(window.Sealion6Native.xxx).
 *
 * - saveState: localStorage 에 보관한 키·설정(+ /api/status)을 네이티브 Prefs 로 동기화
 *   → 위젯·Watch 가 같은 키/설정으로 동작.
 * - BLE 스마트키 / 음성 보조 / 단축어 조회 보조 메서드.
 * - version → 디버깅·상태 확인용.
 */
class Bridge(context: Context) {

    // Application Context 만 보관한다(메모리 누수 방지).
    private val appContext = context.applicationContext
    /**
     * Main-looper handler; the JavascriptInterface methods are not on the UI thread, so host
     * calls, widget work and toasts are posted here.
     */
    private val main = Handler(Looper.getMainLooper())
    // context 가 BleHost 를 구현하지 않으면 BLE 메서드는 전부 false 로 무해하게 실패한다.
    private val host = context as? BleHost
    // 마지막 BLE 링크 보정 시각 — LINK_FIX_MIN_MS 안에는 서비스 재로드를 반복하지 않는다.
    private var lastLinkFixAt = 0L
    // 음성 보조 host. 위와 동일 패턴 — 구현하지 않으면 전부 false 로 무해하게 실패.
    private val voiceHost = context as? VoiceHost

    /**
     * 웹이 호출: 동기화 페이로드(JSON) 수신.
     * { "key": ..., "cfg": { ...설정... }, "status"?: { ...서버 상태... } }
     * 변경이 있으면 위젯 갱신 + Watch 푸시.
     * @return 페이로드를 해석했으면 true
     */
    @Suppress("unused")
    @JavascriptInterface
    fun saveState(payload: String?): Boolean {
        // A null or unreadable payload returns false and touches no preferences; the injected
        // script sends two shapes, key plus cfg, or status alone.
        val parsed = BridgePayload.parse(payload) ?: return false
        val prefs = Prefs(appContext)
        // applyBridge reports whether stored values actually changed, so the repeated 3-second
        // polls that carry the same data trigger no widget redraw and no Watch push.
        val changed = prefs.applyBridge(parsed)
        if (changed) {
            // 변경분만 위젯 갱신 — 매 폴링마다 위젯을 다시 그리지 않는다.
            main.post { JarvisWidgetProvider.refreshAll(appContext) }
            // 상태가 바뀌었으면 Watch 도 따라가게 푸시.
            main.post { WearRequestService.pushQuietly(appContext) }
        }
        // BLE 링크 재로드가 필요해 보이면 최소 간격을 두고 서비스를 재로드한다.
        val store = BleStore(appContext)
        // This check runs on every call, even when nothing changed; the status argument is null
        // when the saved BLE state JSON does not parse.
        val wantsFix = BleStatusText.needsReload(
            prefs.hasLink,
            store.enabled,
            BleSnapshot.parse(store.stateJson)?.status
        )
        if (wantsFix) {
            val now = System.currentTimeMillis()
            // Throttle example: after a reload at 100000 ms, a call at 105000 ms gives 5000 < 8000
            // and is skipped, while one at 108000 ms passes; on the first call lastLinkFixAt is 0
            // and the check passes.
            if (now - lastLinkFixAt >= LINK_FIX_MIN_MS) {
                lastLinkFixAt = now
                main.post { BleSmartKeyService.reload(appContext) }
            }
        }
        // True means only that the payload parsed, not that anything changed or was reloaded.
        return true
    }

    /** 웹이 호출: Bluetooth 스캔 시작. BleHost 에 스캔을 요청한다. */
    @Suppress("unused")
    @JavascriptInterface
    fun startBleScan(): Boolean {
        // True means the scan request was queued on the main thread, not that scanning has
        // started.
        val h = host ?: return false
        main.post { h.bleScan() }
        return true
    }

    /** 웹이 호출: 스마트키 설정 저장(JSON: BleConfig 스냅샷). 저장 후 활성 중이면 서비스 재기동. */
    @Suppress("unused")
    @JavascriptInterface
    fun saveBleConfig(jsonStr: String?): Boolean {
        val cfg = BleConfig.parse(jsonStr) ?: return false
        val store = BleStore(appContext)
        store.cfg = cfg
        // Reading store.cfg back after writing it makes the snapshot reflect what the store
        // actually holds.
        val saved = store.cfg
        // While BLE is disabled the config is only stored; the service is reloaded only when it is
        // enabled.
        if (store.enabled) BleSmartKeyService.reload(appContext)
        // 최신 BLE 상태를 다시 그려 웹 카드가 즉시 따라오게 한다.
        val st = BleSnapshot.parse(store.stateJson)?.copy(
            deviceName = saved.deviceName,
            deviceMac = saved.deviceMac,
            cfg = saved
        ) ?: BleSnapshot.idle(saved, store.permission)
        // When the saved state does not parse, an idle snapshot built from the saved config and
        // the stored permission is used instead; the JSON is persisted before it is pushed, so a
        // later getBleState sees the same data.
        val out = st.toJson()
        store.saveState(out)
        // Without a BleHost the state is still saved and the call still returns true.
        host?.let { h -> main.post { h.pushBleState(out) } }
        return true
    }

    /** 웹이 호출: Bluetooth 켬/끔. BleHost 에 토글을 요청한다. */
    @Suppress("unused")
    @JavascriptInterface
    fun setBleEnabled(enabled: Boolean): Boolean {
        val h = host ?: return false
        main.post { h.bleToggle(enabled) }
        return true
    }

    /** 웹이 호출: 현재 스마트키 상태 JSON 을 읽어간다(상태 패널 초기 복원용). */
    @Suppress("unused")
    @JavascriptInterface
    fun getBleState(): String {
        val store = BleStore(appContext)
        // Falls back to an idle snapshot built from the stored config and the live permission when
        // no readable state is saved.
        val snap = BleSnapshot.parse(store.stateJson) ?: BleSnapshot.idle(store.cfg, currentPermission())
        // 권한 상태는 항상 실시간으로 덮어쓴다(설정에서 회수돼도 즉시 반영).
        val live = snap.copy(
            enabled = store.enabled,
            permission = currentPermission(),
            deviceName = store.cfg.deviceName,
            deviceMac = store.cfg.deviceMac,
            cfg = store.cfg
        )
        // The merged snapshot is only returned, never written back to the store.
        return live.toJson()
    }

    /**
     * 웹이 호출: “Watch 동기화” 버튼. WearSync 로 워치에 연결 정보를 푸시하고 결과를 토스트로 알린다.
     * 실패(예외 포함) 시 false.
     * @return 푸시 성공이면 true
     */
    @Suppress("unused")
    @JavascriptInterface
    fun syncWatch(): Boolean {
        // pushNow runs on the calling bridge thread; any exception becomes false, and only the
        // toast is posted to the main thread.
        val ok = runCatching { WearSync.pushNow(appContext) }.getOrDefault(false)
        main.post {
            Toast.makeText(
                appContext,
                if (ok) "워치로 연결 정보를 보냈습니다" else "워치 연결을 확인해 주세요",
                Toast.LENGTH_SHORT
            ).show()
        }
        return ok
    }

    /** 웹이 호출: 네이티브 음성 인식 시작. */
    @Suppress("unused")
    @JavascriptInterface
    fun startVoice(): Boolean {
        // Returns false without a VoiceHost; true only means the start request was queued.
        val h = voiceHost ?: return false
        main.post { h.voiceStart() }
        return true
    }

    /** 웹이 호출: 음성 캡처 중단. */
    @Suppress("unused")
    @JavascriptInterface
    fun stopVoice(): Boolean {
        val h = voiceHost ?: return false
        main.post { h.voiceStop() }
        return true
    }

    /**
     * 웹이 호출: 음성 응답 텍스트를 VoiceHost 의 TTS 로 넘긴다.
     * @return host 가 있고 텍스트가 비어 있지 않으면 true
     */
    @Suppress("unused")
    @JavascriptInterface
    fun speak(text: String?): Boolean {
        val h = voiceHost ?: return false
        // Null and whitespace-only text both become empty and return false without posting; the
        // host receives the trimmed text.
        val t = text?.trim().orEmpty()
        if (t.isEmpty()) return false
        main.post { h.voiceSpeak(t) }
        return true
    }

    /**
     * 웹이 호출: 음성 명령 텍스트를 VoiceHost 에서 실행한다.
     * @return host 가 있고 텍스트가 비어 있지 않으면 true
     */
    @Suppress("unused")
    @JavascriptInterface
    fun runVoiceCommand(text: String?): Boolean {
        val h = voiceHost ?: return false
        val t = text?.trim().orEmpty()
        if (t.isEmpty()) return false
        main.post { h.voiceRun(t) }
        return true
    }

    /**
     * 웹이 호출: 단축어 1건을 id 로 테스트 실행한다.
     * @return host 가 있고 id 가 비어 있지 않으면 true
     */
    @Suppress("unused")
    @JavascriptInterface
    fun testShortcut(id: String?): Boolean {
        val h = voiceHost ?: return false
        // Same guard as speak: a null or blank id returns false, and the trimmed id is handed to
        // voiceTest.
        val i = id?.trim().orEmpty()
        if (i.isEmpty()) return false
        main.post { h.voiceTest(i) }
        return true
    }

    /** 웹이 호출: 루틴 화면 열기를 VoiceHost 에 요청한다. */
    @Suppress("unused")
    @JavascriptInterface
    fun openBixbyRoutines(): Boolean {
        // Returns false without a VoiceHost; the outcome of opening the screen is not reported
        // back.
        val h = voiceHost ?: return false
        main.post { h.openRoutines() }
        return true
    }

    /**
     * 웹이 호출: 음성 보조 설정·최근 활동 조회.
     * {"tts":bool,"wake":bool,"waitMs":n,"available":bool,"recent":[..],"appLabel":".."}
     */
    @Suppress("unused")
    @JavascriptInterface
    fun getVoiceState(): String {
        val prefs = Prefs(appContext)
        // A malformed or null stored list turns into an empty array, so "recent" is always present
        // as an array.
        val recent = runCatching { org.json.JSONArray(prefs.voiceRecent) }
            .getOrElse { org.json.JSONArray() }
        return org.json.JSONObject()
            .put("tts", prefs.voiceTts)
            .put("wake", prefs.voiceWake)
            .put("waitMs", prefs.voiceWaitMs)
            .put("available", voiceHost?.voiceAvailable() ?: false)
            .put("recent", recent)
            // 앱 패키지 라벨(실패 시 빈 문자열).
            .put("appLabel", appLabel())
            .toString()
    }

    /**
     * Any failure while reading the label yields an empty string rather than an exception across
     * the bridge.
     */
    private fun appLabel(): String = try {
        appContext.packageManager.getApplicationLabel(appContext.applicationInfo).toString()
    } catch (_: Throwable) { "" }

    /**
     * 웹이 호출: 음성 보조 환경설정 저장. 부분 갱신 — 넘어온 키만 반영.
     * JSON: {"tts":bool} / {"wake":bool} / {"waitMs":n}
     */
    @Suppress("unused")
    @JavascriptInterface
    fun setVoicePrefs(json: String?): Boolean {
        // A null argument becomes an empty string, which fails to parse, so the call returns
        // false; non-object JSON fails the same way.
        val o = runCatching { org.json.JSONObject(json.orEmpty()) }.getOrNull() ?: return false
        val prefs = Prefs(appContext)
        // has() leaves absent keys untouched, and using the current value as the opt fallback
        // keeps the setting when the sent value cannot be read as a boolean.
        if (o.has("tts")) prefs.voiceTts = o.optBoolean("tts", prefs.voiceTts)
        if (o.has("wake")) prefs.voiceWake = o.optBoolean("wake", prefs.voiceWake)
        // Same rule for waitMs: a value that cannot be read as a number keeps the current wait
        // time.
        if (o.has("waitMs")) prefs.voiceWaitMs = o.optInt("waitMs", prefs.voiceWaitMs)
        // Returns true even when none of the three keys was present.
        return true
    }

    /**
     * 웹이 호출: 단축어 카탈로그(shared/VoiceShortcuts)를 JSON 배열로 읽어간다.
     * 스키마: [{id,title,utterance,command,deepLink,note},…]
     */
    @Suppress("unused")
    @JavascriptInterface
    fun getShortcuts(): String {
        val arr = org.json.JSONArray()
        // Entries keep the order of VoiceShortcuts.LIST; if a field is null, org.json's put
        // removes that key, so it is missing from that entry.
        for (s in VoiceShortcuts.LIST) arr.put(
            org.json.JSONObject()
                .put("id", s.id)
                .put("title", s.title)
                .put("utterance", s.utterance)
                .put("command", s.command)
                .put("deepLink", s.deepLink)
                .put("note", s.note)
        )
        return arr.toString()
    }

    // BLE 권한 상태(런타임) — BlePermissions 에서 판정한다.
    private fun currentPermission(): String = BlePermissions.state(appContext)

    /** 구현된 브리지 버전(웹에서 디버깅용으로 조회 가능). */
    @Suppress("unused")
    @JavascriptInterface
    fun version(): String = "6"

    /**
     * TAG and the reload interval are shared by all Bridge instances; lastLinkFixAt itself belongs
     * to each instance.
     */
    companion object {
        private const val TAG = "Bridge"
        // BLE 서비스 재로드 최소 간격.
        private const val LINK_FIX_MIN_MS = 8_000L

        /**
         * 페이지에 상태 동기화 스크립트를 주입한다.
         * - 폴링 주기로 localStorage 키/설정을 보고
         * - /api/status 응답을 fetch 패치로 가로채 보고
         */
        fun install(webView: WebView) {
            try {
                // The script clears its signature on every injection so the current localStorage
                // is sent again, skips unchanged polls by comparing key plus "|" plus raw
                // settings, wraps fetch only once per page, sends a clone of each successful
                // /api/status response as a status-only payload, and starts its 3-second interval
                // and its visibility and pagehide listeners only once.
                webView.evaluateJavascript(SYNC_JS, null)
            } catch (t: Throwable) {
                // Injection failures are only logged; the page keeps working without the sync
                // hooks.
                Log.w(TAG, "sync 스크립트 주입 실패", t)
            }
        }

        // localStorage / fetch 를 네이티브 Bridge(window.Sealion6Native)로 흘려보내는 스크립트.
        val SYNC_JS = """(function () {
  window.__s6sig = null; // 주입(install)할 때마다 현재 localStorage 를 다시 확인·전달한다(v1.6)
  if (!window.Sealion6Native) return;
  function pushCfg() {
    try {
      var key = localStorage.getItem('s6.clientKey') || '';
      var raw = localStorage.getItem('s6.liveCfg') || '{}';
      var cfg = {};
      try { cfg = JSON.parse(raw); } catch (e) { cfg = {}; }
      var sig = key + '|' + raw;
      if (window.__s6sig === sig) return;
      window.__s6sig = sig;
      window.Sealion6Native.saveState(JSON.stringify({ key: key, cfg: cfg, at: Date.now() }));
    } catch (e) {}
  }
  function hookFetch() {
    if (window.__s6fetch) return;
    window.__s6fetch = true;
    var original = window.fetch;
    if (!original) return;
    window.fetch = function (input, init) {
      var url = '';
      try {
        url = typeof input === 'string' ? input : (input && input.url) || '';
      } catch (e) { url = ''; }
      return original.apply(this, arguments).then(function (res) {
        try {
          if (url.indexOf('/api/status') >= 0 && res && res.ok) {
            var copy = res.clone();
            copy.json().then(function (data) {
              try {
                window.Sealion6Native.saveState(JSON.stringify({ status: data, at: Date.now() }));
              } catch (e) {}
            }).catch(function () {});
          }
        } catch (e) {}
        return res;
      });
    };
  }
  function boot() {
    hookFetch();
    pushCfg();
    if (window.__s6timer) return;
    window.__s6timer = setInterval(pushCfg, 3000);
    document.addEventListener('visibilitychange', pushCfg);
    window.addEventListener('pagehide', pushCfg);
  }
  boot();
})();"""
    }
}
