// Stand-in for SQLCipher's logger (net.zetetic:sqlcipher-android), whose Java side needs an
// Android-only native library. It keeps the target that the stores set; nothing logs through it.
package net.zetetic.database

interface LogTarget

class NoopTarget : LogTarget

object Logger {
    @Volatile
    var target: LogTarget = NoopTarget()
        private set

    @JvmStatic
    fun setTarget(target: LogTarget) {
        this.target = target
    }
}
