package com.weltazo.plusside.domain

import org.threeten.bp.OffsetDateTime

/**
 * A BaseResource with the server's id (0 when absent) and creation time.
 */
open class BaseIdentifiableResource : BaseResource() {
    var id: Long = 0L
    var created: OffsetDateTime? = null
}
