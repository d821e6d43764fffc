package yo.lib.mp.model.server

import rs.core.RsError

/**
 * Picks the domain for the next request: null (use the root) until the current domain fails twice in
 * a row, then the next mirror of Domain.mirrorDomains; back to the root on success.
 */
class DomainChecker {
    private var index = -1
    private var failures = 0

    fun getWorkingDomain(): String? = Domain.mirrorDomains.getOrNull(index)

    fun onRequestResult(success: Boolean, error: RsError?) {
        if (success) {
            index = -1
            failures = 0
            return
        }
        // One failure is tolerated. The second in a row moves on and restarts the count.
        if (++failures < 2) return
        failures = 0
        val mirrors = Domain.mirrorDomains
        // After the last mirror it wraps back to the root. With two mirrors: root, then 0, then 1,
        // then root. An empty list always gives the root.
        index = if (mirrors.isEmpty()) -1 else (index + 1).let { if (it >= mirrors.size) -1 else it }
    }
}
