/*
 * Defines the one POST contract used for both status reads and commands, and the Reply value that
 * carries success and failure alike.
 */
package com.galmetec.jarvis.wear.core

/**
 * 시계 ↔ GALMETEC 중계의 전송 계층. POST 한 번을 추상화해, 실제 네트워크([HttpRelayTransport])와
 * 테스트용 페이크를 같은 모양으로 다룬다. 읽기와 컨트롤이 **같은 전송**을 쓴다.
 * 구현은 예외를 던지지 말고 네트워크 실패를 code=0 등 failure [Reply]로 접는다.
 */
interface RelayTransport {
    /** [path]에 [body](JSON 문자열)를 POST. [clientKey]는 x-client-key 헤더, [timeoutMs]는 연결·읽기 타임아웃. */
    fun post(path: String, body: String, clientKey: String, timeoutMs: Int): Reply

    /**
     * 중계 호출 한 번의 결과 모양 — 네트워크 예외를 던지지 않고 접어, 컨트롤러가 성공·실패를 같은 case로 돌린다.
     * [ok]로 2xx 판정.
     */
    data class Reply(val code: Int, val body: String) {
        /**
         * Only 200 through 299 count, so 204 is ok while 0, 302 and 401 are not.
         */
        val ok: Boolean get() = code in 200..299
    }
}
