package kotlinx.coroutines

/**
 * Node registered on a job; disposing it removes it from that job.
 */
abstract class u1<J : n1>(job: J) : w(), v0, i1 {
    @JvmField
    val h: J = job

    /**
     * Disposal casts h to v1, so the job must be one.
     */
    override fun dispose() {
        (h as v1).a(this)
    }

    override fun l(): Boolean = true

    override fun m(): z1? = null
}
