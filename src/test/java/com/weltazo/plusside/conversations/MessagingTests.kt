/*
 * Plays two users on one JVM by keeping one Realm object store per user and swapping it in with
 * useDevice, which also signs that user in. Screen helpers build ConversationActivity for a
 * partner, press bar buttons, feed results back and read rows, moving the main looper's clock on
 * with settle. Background work happens only when a test calls Host.runStartedServices, either
 * directly or through comeBack, push or sendTexts. Realm reads see whichever store was swapped in
 * last, so the order of useDevice calls decides which device an assertion is about.
 */
package com.weltazo.plusside.conversations

import android.app.Activity
import android.app.AlarmManager
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.*
import com.google.common.collect.ImmutableMultimap
import com.weltazo.plusside.Host
import com.weltazo.plusside.PlusSideApplication
import com.weltazo.plusside.R
import com.weltazo.plusside.domain.PhotoLibraryEntry
import com.weltazo.plusside.domain.Profile
import com.weltazo.plusside.domain.User
import com.weltazo.plusside.firebase.NotificationMessagingService
import com.weltazo.plusside.intent.RetryableIntentService.Companion.FAILED_ATTEMPTS_KEY
import com.weltazo.plusside.map.*
import com.weltazo.plusside.parsing.*
import com.weltazo.plusside.photos.*
import com.weltazo.plusside.profiles.*
import com.weltazo.plusside.realm.*
import com.weltazo.plusside.rest.Authentication
import com.weltazo.plusside.rest.RestClient
import io.realm.Realm
import io.realm.RealmObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

// Messaging between two users who signed up, on one machine: the sending side and the conversation screen
// (ConversationActivityTest), the receiving side, the list and the grid's indicator (ConversationsActivityTest).

private const val NO_SUCH_USER = 987654321L
/**
 * Cast so that comeBack can set wasInBackground.
 */
private val app get() = RuntimeEnvironment.getApplication() as PlusSideApplication
/**
 * Saved stores by user id; each value is a copy of Realm's object map, taken when that user was
 * switched away from.
 */
private val stores = HashMap<Long, Map<Class<*>, List<Any>>>()

/** Plays the other user's device: sets this user's Realm store aside and brings back the other's (or a fresh one). */
private fun useDevice(user: User) {
    // The static OBJECTS map is reached by reflection with access forced, and it is changed in
    // place, so later Realm calls see the swapped-in data.
    @Suppress("UNCHECKED_CAST")
    val store = Realm::class.java.getDeclaredField("OBJECTS").apply { isAccessible = true }.get(null) as MutableMap<Class<*>, List<Any>>
    // Requires someone to be signed in. The copy is taken before Realm.init, so the outgoing
    // user's objects are kept apart from the live map.
    stores[Authentication.user!!.id] = HashMap(store)
    Realm.init(app)
    // A user with no saved store gets nothing put back and starts from what Realm.init leaves.
    stores[user.id]?.let { store.putAll(it) }
    Host.signIn(user)
}

/** The host's part: the user is back after over 2 s away, so the resumed screen starts the background services. */
private fun comeBack(screen: ActivityController<ConversationActivity>) {
    // Setting wasInBackground between pause and resume replaces a real wait of over two seconds.
    screen.pause()
    app.wasInBackground = true
    screen.resume()
    // Runs the services the resume started, and any they start in turn, so fetched messages and
    // reports are stored before rows are read.
    Host.runStartedServices()
}

/** The host delivers a push: a notification starts the message reader, data the delivery report reader. */
private fun push(notification: Boolean = true, data: Boolean = false): List<Class<*>> {
    // An explicit intent carrying Firebase's messaging action; the extras mimic a notification
    // body and a deliveryReport data type.
    val intent = Intent("com.google.firebase.MESSAGING_EVENT").setClass(app, NotificationMessagingService::class.java)
    if (notification) intent.putExtra("gcm.notification.body", "New message")
    if (data) intent.putExtra("type", "deliveryReport")
    app.startService(intent)
    // The services run before settle, so the screen reflects what they stored.
    return Host.runStartedServices().also { settle() }
}

/** A photo library entry made through the server as the app's upload makes it. */
private fun libraryEntry(): PhotoLibraryEntry {
    val jpeg = Host.jpeg(8, 8, Color.RED)
    Host.addLibraryPhoto(jpeg, jpeg)
    // Takes the library's first entry, which is the new photo only if the user had no entries
    // before.
    return RestClient.getResourceSync(Authentication.user!!.links["photoLibrary"]!!, null, ResourceListParser(PhotoLibraryEntryParser())).resources[0]
}

/** Signs a user up and names their profile through the server, as profile editing does. */
private fun signUpNamed(name: String): User {
    val user = Host.signUp()
    // The first profile at the user's profiles link is the one that gets renamed and put back.
    val own = RestClient.getResourceSync(user.links["profiles"]!!, null, ResourceListParser(ProfileParser())).resources[0]
    own.displayName = name
    RestClient.putResourceSync<Profile>(own.links["self"]!!, null, own, ProfileParser())
    return user
}

/**
 * Returns the controller after setup, so callers can either take the activity or keep the
 * controller to pause and resume it.
 */
private fun start(partnerId: Long) = Robolectric.buildActivity(ConversationActivity::class.java,
        Intent(app, ConversationActivity::class.java).putExtra(ConversationActivity.PARTNER_USER_ID_KEY, partnerId)).setup()

/**
 * Advances the main looper's clock by 1.1 s and runs whatever comes due, rather than only idling
 * at the current time.
 */
private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))

private fun click(activity: Activity, label: Int) {
    // The buttons sit beside the message field, so they are found among its parent's children by
    // label; first throws if no button carries that text.
    val bar = activity.findViewById<View>(R.id.conversation_messageEditText).parent as ViewGroup
    (0 until bar.childCount).map { bar.getChildAt(it) }.first { it is Button && it.text == activity.getString(label) }.performClick()
    settle()
}

private fun send(activity: Activity, text: String) {
    activity.findViewById<EditText>(R.id.conversation_messageEditText).setText(text)
    click(activity, R.string.conversation_send)
}

/** Sends texts through the conversation screen and runs the services it starts. */
private fun sendTexts(partnerId: Long, vararg texts: String) {
    val activity = start(partnerId).get()
    texts.forEach { send(activity, it) }
    Host.runStartedServices()
}

/** Answers the activity the screen started for a result. */
private fun answer(activity: Activity, expected: Class<*>, data: Intent) {
    // receiveResult delivers RESULT_OK with the data, as if the requested activity had returned
    // it.
    val request = shadowOf(activity).nextStartedActivity
    assertEquals(expected.name, request.component!!.className)
    shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data)
    settle()
}

private fun row(activity: Activity, position: Int): View {
    // Settles first so the list has laid out; the double-bang fails when no holder is bound at
    // that position.
    settle()
    return activity.findViewById<RecyclerView>(R.id.conversation_recyclerView).findViewHolderForAdapterPosition(position)!!.itemView
}

/**
 * Defaults to the status line, which reads sending..., sent, delivered or FAILED in these tests.
 */
private fun text(activity: Activity, position: Int, id: Int = R.id.conversation_statusTextView) =
        row(activity, position).findViewById<TextView>(id).text.toString()

private fun <T> read(block: (Realm) -> T): T = Realm.getDefaultInstance().use(block)

private fun count(type: Class<out RealmObject>) = read { it.where(type).count() }

private fun state() = read { it.where(ReceivedMessageState::class.java).findFirst()!! }

@RunWith(RobolectricTestRunner::class)
class ConversationActivityTest {

    /**
     * An empty send must store nothing and start no service. A real send is then followed stage by
     * stage: first an UnsentMessage showing sending..., then, once the services run, a server id,
     * a sent status and a Conversation holding the partner's profile.
     */
    @Test
    fun sendTextShowsSendingThenSentAndSavesPartnerProfile() {
        val partner = Host.signUp()
        Host.signUp()
        val activity = start(partner.id).get()
        send(activity, "")
        assertEquals(0L, count(Message::class.java))
        assertTrue(Host.runStartedServices().isEmpty())

        send(activity, "hello")
        assertEquals("hello", text(activity, 0, R.id.conversation_messageTextView))
        assertEquals("sending...", text(activity, 0))
        assertEquals("", activity.findViewById<EditText>(R.id.conversation_messageEditText).text.toString())
        assertEquals(1L, count(UnsentMessage::class.java))

        // containsAll ignores order and any other services that ran.
        val ran = Host.runStartedServices()
        assertTrue(ran.containsAll(listOf(ConversationProfileSaverService::class.java, BackgroundMessageSenderService::class.java)))
        assertTrue(text(activity, 0).startsWith("sent "))
        assertEquals(0L, count(UnsentMessage::class.java))
        read { realm ->
            assertTrue(realm.where(Message::class.java).findFirst()!!.id > 0)
            val conversation = realm.where(Conversation::class.java).findFirst()!!
            assertEquals(partner.id, conversation.partnerProfile!!.userId)
            assertEquals("hello", conversation.lastMessageText)
        }
    }

    /**
     * NO_SUCH_USER makes every send fail. Attempts 1 and 2 each leave a retry alarm carrying the
     * attempt count, due 4–5 s ahead, which the loop fires. Attempt 3 leaves no alarm, so there
     * are three tries in all before the row turns red and the unsent copy is gone.
     */
    @Test
    fun failedSendRetriesTwiceThenShowsFailedInRed() {
        Host.signUp()
        val activity = start(NO_SUCH_USER).get()
        send(activity, "anyone there?")
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        for (attempt in 1..3) {
            assertTrue(Host.runStartedServices().contains(BackgroundMessageSenderService::class.java))
            val retry = alarms.scheduledAlarms.firstOrNull { shadowOf(it.operation).savedIntent.component!!.className == BackgroundMessageSenderService::class.java.name }
            if (attempt == 3) {
                assertNull(retry)
                break
            }
            assertEquals("sending...", text(activity, 0))
            assertEquals(attempt, shadowOf(retry!!.operation).savedIntent.getIntExtra(FAILED_ATTEMPTS_KEY, 0))
            // The window allows for the time that has passed since the alarm was set.
            assertTrue(retry.triggerAtTime - System.currentTimeMillis() in 4000..5000)
            alarms.fireAlarm(retry)
        }
        assertEquals("FAILED", text(activity, 0))
        assertEquals(Color.RED, row(activity, 0).findViewById<TextView>(R.id.conversation_statusTextView).currentTextColor)
        assertEquals(0L, count(UnsentMessage::class.java))
    }

    /**
     * A photo picked from the library reaches the partner as a row that opens the full-size URL,
     * with the thumbnail URL stored. After the partner has fetched it, the sender's next fetch
     * shows the message as delivered.
     */
    @Test
    fun photoReachesPartnerOpensFullSizeAndIsDelivered() {
        val partner = Host.signUp()
        val me = Host.signUp()
        val entry = libraryEntry()
        val mine = start(partner.id).get()
        // The photo button asks for a library entry; answer plays PhotoLibraryActivity returning
        // it.
        click(mine, R.string.conversation_photo)
        answer(mine, PhotoLibraryActivity::class.java, Intent().putExtra(PhotoLibraryActivity.PHOTO_LIBRARY_ENTRY_KEY, entry))
        Host.runStartedServices()
        assertTrue(text(mine, 0).startsWith("sent "))

        useDevice(partner)
        val theirs = start(me.id)
        comeBack(theirs)
        row(theirs.get(), 0).performClick()
        val photo = shadowOf(theirs.get()).nextStartedActivity
        assertEquals(ShowPhotoActivity::class.java.name, photo.component!!.className)
        assertEquals(entry.fullSizeUrl, photo.getStringExtra(ShowPhotoActivity.URL_KEY))
        read { assertEquals(entry.thumbnailUrl, it.where(Message::class.java).findFirst()!!.thumbnailUrl) }

        useDevice(me)
        val again = start(partner.id)
        comeBack(again)
        assertTrue(text(again.get(), 0).startsWith("delivered "))
    }

    /**
     * Binds a location message, then rebinds the same holder to a block message; neither the
     * thumbnail nor the status may carry over.
     */
    @Test
    fun cellReboundToABlockMessageKeepsNothingOfTheLastOne() {
        val partner = Host.signUp()
        val me = Host.signUp()
        read { realm -> realm.executeTransaction {
            realm.copyToRealm(Message(partner.id, me.id, partner.id, 53.0, -6.0))
            // The later receive time puts the block message at position 1, behind the location
            // message at position 0.
            realm.copyToRealm(Message(partner.id, me.id, partner.id, true).apply { clientReceiveTime = java.util.Date(clientReceiveTime.time + 1000) })
        } }
        val activity = start(partner.id).get()
        val holder = activity.findViewById<RecyclerView>(R.id.conversation_recyclerView).getChildViewHolder(row(activity, 0)) as ConversationActivity.ConversationAdapter.ViewHolder
        assertNotNull(holder.thumbnailImageView!!.drawable)
        activity.adapter!!.onBindViewHolder(holder, 1)
        assertEquals(null to "", holder.thumbnailImageView!!.drawable to holder.statusTextView.text.toString())
    }

    /**
     * The partner's open screen shows incoming messages with a clock-time status and leaves no
     * unread count. When the other side blocks, the next fetch closes that screen and empties the
     * partner's conversations and messages.
     */
    @Test
    fun openScreenKeepsUpMarksReadAndClosesWhenPartnerBlocks() {
        val partner = Host.signUp()
        val me = Host.signUp()
        val mine = start(partner.id).get()
        send(mine, "first")
        send(mine, "second")
        Host.runStartedServices()

        useDevice(partner)
        val screen = start(me.id)
        comeBack(screen)
        assertEquals("second", text(screen.get(), 1, R.id.conversation_messageTextView))
        // Received rows show a time such as 9:05 rather than sent or delivered.
        assertTrue(text(screen.get(), 1).matches(Regex("\\d{1,2}:\\d{2}.*")))
        read { assertEquals(0, it.where(Conversation::class.java).findFirst()!!.unreadMessageCount) }

        useDevice(me)
        // otherUserId narrows my profiles listing to the partner's profile, which is the one
        // BlockController is given.
        val query = ImmutableMultimap.of("otherUserId", partner.id.toString())
        val profile = RestClient.getResourceSync(me.links["profiles"]!!, query, ResourceListParser(ProfileParser())).resources[0]
        BlockController.block(app, profile) {}
        // Waiting here lets the block finish on my side before my store is set aside.
        Host.idleUntil { count(Conversation::class.java) == 0L }

        // The BLOCK message is read inside the reader's transaction, which starts BlockController's async one.
        useDevice(partner)
        // The screen is still open before the fetch, so it is the reader that closes it.
        assertFalse(screen.get().isFinishing)
        comeBack(screen)
        settle()
        assertTrue(screen.get().isFinishing)
        assertEquals(0L, count(Conversation::class.java))
        assertEquals(0L, count(Message::class.java))
    }
}

@RunWith(RobolectricTestRunner::class)
class ConversationsActivityTest {

    /**
     * Two texts are stored once, even when the same batch is fetched again. The cursor moves to
     * the last id and an acknowledgement names that id, but a fetch with nothing new posts none.
     * On the sender's side, a data push brings the delivery report that marks both messages
     * delivered.
     */
    @Test
    fun readersStoreMessagesOnceAndReportDelivery() {
        val receiver = Host.signUp()
        val sender = Host.signUp()
        sendTexts(receiver.id, "one", "two")

        useDevice(receiver)
        assertTrue(push().containsAll(listOf(BackgroundMessageReaderService::class.java, ConversationProfileSaverService::class.java)))
        val lastId = read { realm ->
            val messages = realm.where(Message::class.java).findAllSorted("id")
            assertEquals(listOf("one", "two"), messages.map { it.text })
            assertTrue(messages.all { it.isDelivered && it.partnerUserId == sender.id })
            val conversation = realm.where(Conversation::class.java).findFirst()!!
            assertEquals(sender.id, conversation.partnerProfile!!.userId)
            assertEquals("two", conversation.lastMessageText)
            // Both messages count as unread, yet only one UnreadMessageNotification record is
            // kept.
            assertEquals(2, conversation.unreadMessageCount)
            assertEquals(1L, realm.where(UnreadMessageNotification::class.java).count())
            messages.last().id
        }
        assertEquals(lastId, state().lastReceivedMessageId)
        // The last form the stub server received for acknowledgements must carry the last message
        // id and the receiver's username.
        assertEquals(mapOf("to_message_id" to "$lastId", "username" to receiver.username), Host.server.formsPosted("messageAcknowledgement").last())

        // The same batch fetched again (cursor set back) adds no copies and no unread counts.
        read { realm -> realm.executeTransaction { state().lastReceivedMessageId = 0 } }
        push()
        assertEquals(lastId, state().lastReceivedMessageId)
        read { realm ->
            assertEquals(2L, realm.where(Message::class.java).count())
            assertEquals(2, realm.where(Conversation::class.java).findFirst()!!.unreadMessageCount)
        }
        // Nothing new: no acknowledgement.
        val acks = Host.server.formsPosted("messageAcknowledgement").size
        push()
        assertEquals(acks, Host.server.formsPosted("messageAcknowledgement").size)

        useDevice(sender)
        assertTrue(push(notification = false, data = true).contains(BackgroundDeliveryReportReaderService::class.java))
        read { realm -> assertTrue(realm.where(Message::class.java).findAll().all { it.isDelivered }) }
        assertTrue(state().lastReceivedDeliveryReportId > 0)
        assertEquals(mapOf("to_report_id" to "${state().lastReceivedDeliveryReportId}", "username" to sender.username),
                Host.server.formsPosted("deliveryReportAcknowledgement").last())
    }

    /**
     * With a wrong password, both readers fail. Each schedules one retry 29–30 s ahead with an
     * attempt count of 1. Firing that alarm runs only its own service, which fails again and
     * reschedules with a count of 2.
     */
    @Test
    fun failedFetchesRetryInThirtySecondsCountingAttempts() {
        Host.signUp()
        Authentication.password = "wrongpassword"
        push(notification = true, data = true)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // single fails on zero or several matching alarms, so a reschedule must not leave the
        // fired alarm beside a new one.
        fun retryOf(service: Class<*>) = alarms.scheduledAlarms.single { shadowOf(it.operation).savedIntent.component!!.className == service.name }
        for (service in listOf(BackgroundMessageReaderService::class.java, BackgroundDeliveryReportReaderService::class.java)) {
            val retry = retryOf(service)
            assertTrue(retry.triggerAtTime - System.currentTimeMillis() in 29000..30000)
            assertEquals(1, shadowOf(retry.operation).savedIntent.getIntExtra(FAILED_ATTEMPTS_KEY, 0))
            alarms.fireAlarm(retry)
            assertEquals(listOf(service), Host.runStartedServices())
            assertEquals(2, shadowOf(retryOf(service).operation).savedIntent.getIntExtra(FAILED_ATTEMPTS_KEY, 0))
        }
        // Two partners' profile fetches fail: each keeps its own retry.
        val saver = ConversationProfileSaverService::class.java
        // The saver is started for two partner ids while the password is still wrong; the sorted
        // extras show one pending alarm per partner.
        for (partner in listOf(1L, 2L)) app.startService(Intent(app, saver).putExtra(ConversationProfileSaverService.PARTNER_USER_ID_KEY, partner))
        Host.runStartedServices()
        assertEquals(listOf(1L, 2L), alarms.scheduledAlarms.map { shadowOf(it.operation).savedIntent }
                .filter { it.component!!.className == saver.name }.map { it.getLongExtra(ConversationProfileSaverService.PARTNER_USER_ID_KEY, 0) }.sorted())
    }

    @Test
    fun listShowsConversationsNewestFirstAndOpensThem() {
        val me = Host.signUp()
        val ann = signUpNamed("Ann")
        sendTexts(me.id, "from Ann")
        val bea = signUpNamed("Bea")
        // Bea is signed in at this point, so her store is set aside before mine is restored.
        useDevice(me)
        push()
        sendTexts(bea.id, "to Bea")

        val activity = Robolectric.buildActivity(ConversationsActivity::class.java).setup().get()
        settle()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        fun cell(position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView
        fun text(position: Int, id: Int) = cell(position).findViewById<TextView>(id)
        assertEquals(2, list.adapter!!.itemCount)
        assertEquals(listOf("Bea", "to Bea", "Ann", "from Ann", "1"), listOf(0, 1).flatMap { position ->
            listOf(R.id.conversations_displayNameTextView, R.id.conversations_messageTextView, R.id.conversations_unreadCountTextView)
                    .map { text(position, it) }.filter { it.visibility == View.VISIBLE }.map { it.text.toString() }
        })
        assertTrue(text(1, R.id.conversations_timeAgoTextView).text.endsWith("ago"))

        cell(0).performClick()
        val conversation = shadowOf(activity).nextStartedActivity
        assertEquals(ConversationActivity::class.java.name, conversation.component!!.className)
        assertEquals(bea.id, conversation.getLongExtra(ConversationActivity.PARTNER_USER_ID_KEY, 0))
        assertEquals("Bea", conversation.getStringExtra(ConversationActivity.PARTNER_DISPLAY_NAME_KEY))
        cell(1).findViewById<View>(R.id.conversations_thumbnailImageView).performClick()
        val profile = shadowOf(activity).nextStartedActivity
        assertEquals(ProfileActivity::class.java.name, profile.component!!.className)
        assertEquals(ann.id, profile.getLongExtra(ProfileActivity.USER_ID_KEY, 0))
    }

    /**
     * The grid's message button turns the waiting colour when a push brings an unread message. It
     * returns to the primary colour, with the notification records deleted, only once the
     * conversation list is built from the intent the button started.
     */
    @Test
    fun unreadIndicatorWaitsUntilTheListIsOpened() {
        val me = Host.signUp()
        Host.signUp()
        sendTexts(me.id, "hi")
        useDevice(me)
        val grid = Robolectric.buildActivity(ProfilesActivity::class.java).setup().get()
        val button = grid.findViewById<View>(R.id.profiles_messageButton)
        val primary = ContextCompat.getColor(grid, R.color.colorPrimary)
        assertEquals(primary, button.backgroundTintList!!.defaultColor)

        push()
        assertEquals(ContextCompat.getColor(grid, R.color.profiles_messageWaiting), button.backgroundTintList!!.defaultColor)

        button.performClick()
        val list = shadowOf(grid).nextStartedActivity
        assertEquals(ConversationsActivity::class.java.name, list.component!!.className)
        // The list is built from the started intent, as the system would launch it, while the grid
        // stays alive to show the colour change.
        Robolectric.buildActivity(ConversationsActivity::class.java, list).setup()
        settle()
        assertEquals(primary, button.backgroundTintList!!.defaultColor)
        read { assertEquals(0L, it.where(UnreadMessageNotification::class.java).count()) }
    }
}
