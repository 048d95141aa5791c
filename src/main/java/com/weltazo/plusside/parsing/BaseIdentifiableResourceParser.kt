/*
 * Adds id and creation time to the common properties for resources that extend
 * BaseIdentifiableResource; parseResource runs this step before resource-specific extraction.
 */
package com.weltazo.plusside.parsing

import com.google.common.base.Strings
import com.weltazo.plusside.domain.BaseIdentifiableResource
import org.threeten.bp.OffsetDateTime
import org.json.JSONObject

abstract class BaseIdentifiableResourceParser<R : BaseIdentifiableResource> : BaseResourceParser<R>() {

    override fun extractCommonProperties(resource: R, json: JSONObject) {

        super.extractCommonProperties(resource, json)
        // optLong gives 0 when "id" is missing.
        resource.id = json.optLong("id")

        resource.created = stringToDateTime(json.optString("created"))

    }

    /**
     * Null or empty text gives null; any other text that is not ISO offset date-time makes parse
     * throw.
     */
    protected fun stringToDateTime(dateStr: String?): OffsetDateTime? {
        return if (Strings.isNullOrEmpty(dateStr)) null else OffsetDateTime.parse(dateStr)
    }
}
