/*
 * Drives ProfilesActivity and the screens it leads to against the server behind Host: the location
 * the grid posts and the order it shows, the fallback when location permission is refused, the
 * favourites filter, viewing a profile from the grid and from a conversation, favouriting, and
 * blocking. The grid helper signs a user in with a GPS fix and waits for the grid, and open taps a
 * cell and builds the ProfileActivity it started. shown reads the grid's private profiles list by
 * reflection, so waits poll that list rather than views. Realm holds the local conversations and
 * messages the tests seed and count.
 */
package com.weltazo.plusside.profiles

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.support.v4.content.ContextCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.*
import android.widget.*
import com.weltazo.plusside.*
import com.weltazo.plusside.conversations.*
import com.weltazo.plusside.domain.*
import com.weltazo.plusside.parsing.*
import com.weltazo.plusside.realm.*
import com.weltazo.plusside.rest.RestClient
import io.realm.Realm
import io.realm.RealmObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The jobs that start at the profile grid: the grid, the favourites filter, and through ProfileActivity viewing, favouriting and blocking a profile. */
@RunWith(RobolectricTestRunner::class)
class ProfilesActivityTest {

    /** Signs the user in, gives the device a GPS fix and opens the grid until it has loaded. */
    private fun grid(user: User, lat: Double, lon: Double): ProfilesActivity {
        Host.signIn(user)
        val app = RuntimeEnvironment.getApplication()
        // Fine location is granted up front; the test without permission instead denies the
        // request the grid makes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lon; time = System.currentTimeMillis() }
        // The fix is set as the last known GPS location, the one
        // FusedLocationProviderClient.requestLocationUpdates hands to its callback before any
        // update.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        return Robolectric.buildActivity(ProfilesActivity::class.java).setup().get().also { g -> Host.idleUntil { shown(g).isNotEmpty() } }
    }

    /**
     * Reads the private profiles field; while it is still null, before the first load, an empty
     * list is given so waits can keep polling.
     */
    @Suppress("UNCHECKED_CAST")
    private fun shown(grid: ProfilesActivity) =
            ProfilesActivity::class.java.getDeclaredField("profiles").apply { isAccessible = true }.get(grid) as List<Profile>? ?: emptyList()

    private fun recycler(activity: ProfilesActivity) = activity.findViewById<RecyclerView>(R.id.recyclerView)

    private fun profileOf(grid: ProfilesActivity, user: User) = shown(grid).first { it.userId == user.id }

    /** Taps the grid cell of the user and opens the screen it starts. */
    private fun open(grid: ProfilesActivity, user: User): ProfileActivity {
        val recycler = recycler(grid)
        val position = shown(grid).indexOf(profileOf(grid, user))
        // A position off screen has no bound view holder, so the grid scrolls to it and waits for
        // one before clicking.
        recycler.scrollToPosition(position)
        Host.idleUntil { recycler.findViewHolderForAdapterPosition(position) != null }
        recycler.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        // peekNextStartedActivity leaves the intent queued, so it is read without being consumed;
        // the new screen gets it as its launch intent.
        return Robolectric.buildActivity(ProfileActivity::class.java, shadowOf(grid).peekNextStartedActivity()).setup().get()
    }

    /** Taps "Report / Block", then the item with the title in the popup window it shows. */
    private fun pickMenuItem(activity: ProfileActivity, title: Int) {
        val found = ArrayList<View>()
        activity.window.decorView.findViewsWithText(found, activity.getString(R.string.profile_reportBlock), View.FIND_VIEWS_WITH_TEXT)
        found[0].performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The popup lives in its own window, outside the activity's view tree, so the roots come
        // from the private mViews list of WindowManagerGlobal; the last root is taken as the
        // newest window, the popup.
        val global = Class.forName("android.view.WindowManagerGlobal")
        val roots = global.getDeclaredField("mViews").apply { isAccessible = true }.get(global.getMethod("getInstance").invoke(null)) as List<*>
        fun listIn(view: View): ListView? = view as? ListView ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { listIn(g.getChildAt(it)) } }
        val list = listIn(roots.last() as View)!!
        // The row is matched by menu item title, and first throws if no item has that title.
        val index = (0 until list.adapter.count).first { (list.adapter.getItem(it) as MenuItem).title == activity.getString(title) }
        list.performItemClick(list.getChildAt(index), index, list.adapter.getItemId(index))
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun shows(activity: Activity, vararg ids: Int) = ids.map { activity.findViewById<View>(it).visibility == View.VISIBLE }
    private fun count(c: Class<out RealmObject>, field: String, value: Long) = Realm.getDefaultInstance().use { it.where(c).equalTo(field, value).count() }

    @Test
    fun gridPostsLocationAndShowsOwnProfileThenNearest() {
        // Each of far and near opens a grid at its own fix so the server has their locations: at
        // latitude -41 a degree of longitude is about 84 km, so near is about 0.84 km from me and
        // far about 4.2 km.
        val far = Host.signUp(male = false, prefersMale = false)
        grid(far, -41.0, 174.05)
        val near = Host.signUp(male = false, prefersMale = false)
        grid(near, -41.0, 174.01)
        val me = Host.signUp(male = false, prefersMale = false)
        // A conversation with near is stored before the grid opens; the wait further down expects
        // its partnerProfile to be filled in.
        Realm.getDefaultInstance().use { r -> r.executeTransaction { r.copyToRealm(Conversation().apply { partnerUserId = near.id }) } }
        val activity = grid(me, -41.0, 174.0)

        // The last locationUpdate form posted for me carries the fix as text, -41.0 and 174.0.
        val posted = Host.server.formsPosted("locationUpdate").last { it["username"] == me.username }
        assertEquals("-41.0" to "174.0", posted["latitude"] to posted["longitude"])
        // Own profile first, then near at about 0.84 km before far at about 4.2 km.
        assertEquals(listOf(me.id, near.id, far.id), shown(activity).take(3).map { it.userId })
        assertEquals(3, (recycler(activity).layoutManager as GridLayoutManager).spanCount)
        Host.idleUntil { recycler(activity).findViewHolderForAdapterPosition(1) != null }
        val cog = { i: Int -> recycler(activity).findViewHolderForAdapterPosition(i)!!.itemView.findViewById<View>(R.id.profiles_cogImageView).visibility }
        // The cog shows only in the first cell, the user's own; the next cell keeps its space with
        // INVISIBLE.
        assertEquals(View.VISIBLE to View.INVISIBLE, cog(0) to cog(1))

        Host.idleUntil { Realm.getDefaultInstance().use { it.where(Conversation::class.java).findFirst()!!.partnerProfile?.userId == near.id } }
        // Once a started service is queued, Host.runStartedServices runs them, and the three
        // background message services must be among them.
        Host.idleUntil { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null }
        assertTrue(Host.runStartedServices().containsAll(listOf(BackgroundMessageReaderService::class.java,
                BackgroundDeliveryReportReaderService::class.java, BackgroundMessageSenderService::class.java)))
    }

    @Test
    fun withoutPermissionToastShowsAndFallbackLoadsGrid() {
        val me = Host.signUp()
        val activity = Robolectric.buildActivity(ProfilesActivity::class.java).setup().get()
        // The grid asks for location permission on setup; answering with a denial must toast the
        // permission-required text.
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(activity.getString(R.string.map_locationPermissionRequired), ShadowToast.getTextOfLatestToast())
        // Without a fix the grid still loads, given a longer wait, with the user's own profile
        // first and no location posted.
        Host.idleUntil(9000) { shown(activity).isNotEmpty() }
        assertEquals(me.id, shown(activity)[0].userId)
        assertTrue(Host.server.formsPosted("locationUpdate").none { it["username"] == me.username })
    }

    @Test
    fun favouritesFilterShowsOnlyFavouritesAndBack() {
        val other = Host.signUp(male = false, prefersMale = true)
        val favourite = Host.signUp(male = false, prefersMale = true)
        val me = Host.signUp(male = true, prefersMale = false)
        val activity = grid(me, -33.0, 151.0)
        val all = shown(activity).map { it.userId }
        assertTrue(all.containsAll(listOf(me.id, other.id, favourite.id)))
        var added = false
        // The favourite is added directly through FavouriteController, and the test waits for the
        // callback that sets added.
        FavouriteController.addFavourite(shown(activity).first { it.userId == favourite.id }, {}, { added = true })
        Host.idleUntil { added }

        val button = activity.findViewById<ImageButton>(R.id.profiles_favouritesButton)
        val icon = { it: Boolean -> ContextCompat.getDrawable(activity, if (it) R.drawable.favourite_selected else R.drawable.favourite_deselected)!!.constantState }
        // The icon changes at once at the click; the list is only waited for afterwards, down to
        // the one favourite, marked favourite.
        button.performClick()
        assertEquals(icon(true), button.drawable.constantState)
        Host.idleUntil { shown(activity).size == 1 }
        assertEquals(favourite.id, shown(activity)[0].userId)
        assertTrue(shown(activity)[0].favourite)

        button.performClick()
        assertEquals(icon(false), button.drawable.constantState)
        Host.idleUntil { shown(activity).size > 1 }
        assertEquals(all, shown(activity).map { it.userId })
    }

    @Test
    fun viewProfileFromGridOwnAndByUserId() {
        val other = Host.signUp(male = false, prefersMale = false)
        // The first resource under other's profiles link is their own profile; it is edited and
        // put back through the self link.
        val own = RestClient.getResourceSync(other.links["profiles"]!!, null, ResourceListParser(ProfileParser())).resources[0]
        own.apply { displayName = "Alex"; age = 30; heightCm = 180; weightKg = 75; role = Role.TOP; relationshipStatus = RelationshipStatus.SINGLE }
        own.lookingFor.addAll(listOf(LookingFor.CHAT, LookingFor.DATES))
        RestClient.putResourceSync(own.links["self"]!!, null, own, ProfileParser())
        // other posts a fix 0.0225 degrees of latitude south of me; at about 111.2 km a degree
        // that is 2.50 km, shown as 2.5 km.
        RestClient.postFormParamsSync(other.links["locationUpdate"]!!, null, linkedMapOf("latitude" to "-20.0225", "longitude" to "130.0"))
        val me = Host.signUp(male = false, prefersMale = false)
        val grid = grid(me, -20.0, 130.0)

        val profile = open(grid, other)
        // Stats list role, height in cm, weight and relationship status; looking-for joins with
        // comma and space.
        assertEquals(listOf("Alex", "30", "2.5 km", "Top, 180cm, 75kg, Single", "Chat, Dates"), listOf(R.id.displayNameTextView,
                R.id.ageTextView, R.id.distanceTextView, R.id.statsTextView, R.id.lookingForTextView).map { text(profile, it) })
        // Another user's profile hides the edit controls, shows the message button and is not a
        // favourite; one's own profile is the reverse for the two views.
        assertEquals(listOf(false, true, false), shows(profile, R.id.profile_editProfileLayout, R.id.profile_messageButton) + profile.isFavourite)
        assertEquals(listOf(true, false), shows(open(grid, me), R.id.profile_editProfileLayout, R.id.profile_messageButton))

        Realm.getDefaultInstance().use { r -> r.executeTransaction { r.copyToRealm(Conversation().apply { partnerUserId = other.id }) } }
        val conversations = Robolectric.buildActivity(ConversationsActivity::class.java).setup().get()
        val list = conversations.findViewById<RecyclerView>(R.id.recyclerView)
        Host.idleUntil { list.findViewHolderForAdapterPosition(0) != null }
        // The conversation's thumbnail opens ProfileActivity from the started intent; that screen
        // loads the profile itself, so the test waits for the name to arrive.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.conversations_thumbnailImageView).performClick()
        val byId = Robolectric.buildActivity(ProfileActivity::class.java, shadowOf(conversations).nextStartedActivity).setup().get()
        Host.idleUntil { text(byId, R.id.displayNameTextView) == "Alex" }
        assertEquals("Top, 180cm, 75kg, Single", text(byId, R.id.statsTextView))
    }

    @Test
    fun favouriteFollowsServerAndGridRefreshesOnReturn() {
        val other = Host.signUp()
        val me = Host.signUp()
        val grid = grid(me, 10.0, 10.0)
        val profile = open(grid, other)
        val button = profile.findViewById<ImageButton>(R.id.profile_favouriteButton)
        val icon = { selected: Boolean -> ContextCompat.getDrawable(profile, if (selected) R.drawable.favourite_selected else R.drawable.favourite_deselected)!!.constantState }

        // Favourite, then back at once; the grid gets the profile screen's result as if returned
        // to, which starts its reload.
        button.performClick()
        profile.onBackPressed()
        shadowOf(grid).receiveResult(shadowOf(grid).nextStartedActivity, shadowOf(profile).resultCode, shadowOf(profile).resultIntent)
        // the grid's reload queues behind the favourite request, so its answer has been handled too
        Host.idleUntil { profileOf(grid, other).favourite }
        // The form carries the profile id, not the user id.
        assertEquals(profileOf(grid, other).id.toString(), Host.server.formsPosted("addFavouriteRequest").last()["profile_id"])
        assertEquals(true to icon(true), profile.isFavourite to button.drawable.constantState)

        button.performClick()
        // The second click unfavourites; icon and flag are checked only after the delete request
        // reaches the server.
        Host.idleUntil { Host.server.formsPosted("deleteFavouriteRequest").any { it["username"] == me.username } }
        assertEquals(false to icon(false), profile.isFavourite to button.drawable.constantState)
    }

    @Test
    fun blockRemovesConversationClosesScreensAndHidesBothWays() {
        val other = Host.signUp()
        val me = Host.signUp()
        val grid = grid(me, 20.0, 20.0)
        // Seeds a conversation, a message and an unsent message with other, so the block can be
        // seen to delete all three.
        Realm.getDefaultInstance().use { r ->
            r.executeTransaction {
                r.copyToRealm(Conversation().apply { partnerUserId = other.id })
                r.copyToRealm(UnsentMessage(r.copyToRealm(Message().apply { partnerUserId = other.id; receiverUserId = other.id; senderUserId = me.id })))
            }
        }
        val conversation = Robolectric.buildActivity(ConversationActivity::class.java,
                Intent().putExtra(ConversationActivity.PARTNER_USER_ID_KEY, other.id)).setup().get()
        val profile = open(grid, other)
        val blockedProfileId = profileOf(grid, other).id.toString()

        // Blocking closes both the profile and the open conversation screen, posts the profile id,
        // and removes all three Realm rows.
        pickMenuItem(profile, R.string.profile_block)
        Host.idleUntil { profile.isFinishing }
        assertTrue(conversation.isFinishing)
        assertEquals(blockedProfileId, Host.server.formsPosted("blockRequest").last()["profile_id"])
        assertEquals(listOf(0L, 0L, 0L), listOf(count(Conversation::class.java, "partnerUserId", other.id),
                count(Message::class.java, "partnerUserId", other.id), count(UnsentMessage::class.java, "receiverUserId", other.id)))
        Host.idleUntil { shown(grid).none { it.userId == other.id } }

        Realm.init(RuntimeEnvironment.getApplication())
        Host.signIn(other)
        // Signed in as other, the only incoming message is a BLOCK from me, and other's own grid
        // leaves me out.
        val received = RestClient.getResourceSync(other.links["incomingMessages"]!!, null, ResourceListParser(MessageParser())).resources
        assertEquals(listOf("BLOCK" to me.id), received.map { it.messageType to it.senderUserId })
        assertTrue(shown(grid(other, 20.0, 20.0)).none { it.userId == me.id })
    }
}
