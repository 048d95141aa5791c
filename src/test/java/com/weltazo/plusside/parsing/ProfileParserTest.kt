package com.weltazo.plusside.parsing

import com.weltazo.plusside.domain.*
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileParserTest {

    @Test
    fun doNotShowIsWrittenAsAbsentAndLookingForsAsNames() {
        val parser = ProfileParser()
        val profile = parser.parseResource(JSONObject("""{"id":7,"usrId":3,"ethnicity":"ASIAN","role":"TOP",
            "relationshipStatus":"DATING","lookingFors":["CHAT","DATES"],"thumbnailUrl":"http://x/t"}"""))
        assertEquals(listOf(LookingFor.CHAT, LookingFor.DATES), profile.lookingFor)
        profile.ethnicity = Ethnicity.DO_NOT_SHOW
        profile.role = Role.DO_NOT_SHOW
        profile.relationshipStatus = RelationshipStatus.DO_NOT_SHOW
        profile.lookingFor = arrayListOf(LookingFor.FRIENDS, LookingFor.CASUAL)
        val json = parser.marshalResource(profile)
        assertEquals(listOf(false, false, false), listOf("ethnicity", "role", "relationshipStatus").map { json.has(it) })
        assertEquals("""["FRIENDS","CASUAL"]""", json.getJSONArray("lookingFors").toString())
        assertEquals("http://x/t", json.getString("thumbnailUrl"))

        val back = parser.parseResource(JSONObject(json.toString()))
        assertEquals(listOf(null, null, null), listOf(back.ethnicity, back.role, back.relationshipStatus))
        assertEquals(listOf(LookingFor.FRIENDS, LookingFor.CASUAL), back.lookingFor)
        back.role = Role.BOTTOM
        back.lookingFor.clear()
        val again = parser.marshalResource(back)
        assertEquals("BOTTOM", again.getString("role"))
        assertEquals(0, again.getJSONArray("lookingFors").length())
    }
}
