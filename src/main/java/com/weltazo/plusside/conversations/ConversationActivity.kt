/*
 * Shows a chat thread with one partner user, backed by a Realm query of that partner's messages
 * sorted by client receive time. An inner RealmRecyclerViewAdapter renders the messages and picks
 * one of four cell layouts by sender and by whether the message has text. doOnCreate works out who
 * the partner is, opens the Realm, wires up the list, registers a local broadcast receiver that
 * closes the screen when that partner is blocked, and zeroes the conversation's unread count.
 * onDestroy releases the adapter, the Realm and the receiver. Text, photo and location messages
 * are built from the current user's id and the partner id, then handed to MessageSender; photo and
 * location choices return through onActivityResult request codes.
 */
package com.weltazo.plusside.conversations

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.weltazo.plusside.R
import com.weltazo.plusside.activity.RestartableActivity
import com.weltazo.plusside.domain.PhotoLibraryEntry
import com.weltazo.plusside.domain.Profile
import com.weltazo.plusside.map.MapActivity
import com.weltazo.plusside.map.ShowLocationActivity
import com.weltazo.plusside.photos.PhotoLibraryActivity
import com.weltazo.plusside.photos.ShowPhotoActivity
import com.weltazo.plusside.profiles.BlockController
import com.weltazo.plusside.profiles.RoundedCornerTransform
import com.weltazo.plusside.realm.Conversation
import com.weltazo.plusside.realm.Message
import com.weltazo.plusside.rest.Authentication
import com.squareup.picasso.Picasso

import io.realm.Realm
import io.realm.RealmRecyclerViewAdapter
import io.realm.RealmResults
import io.realm.Sort

import kotlinx.android.synthetic.main.activity_conversation.*

class ConversationActivity : RestartableActivity() {

    // Read from the launching intent. When present it takes precedence over the three separate
    // partner extras, and it is also passed on to MessageSender.
    var profile: Profile? = null
    var partnerUserId: Long? = null
    var partnerDisplayName: String? = null
    var partnerThumbnailUrl: String? = null

    // View type codes returned by getItemViewType and switched on in onCreateViewHolder. "MY"
    // means the sender id equals Authentication.user's id.
    private val VIEW_TYPE_MY_TEXT_MESSAGE = 0
    private val VIEW_TYPE_HIS_TEXT_MESSAGE = 1
    private val VIEW_TYPE_MY_IMAGE_MESSAGE = 2
    private val VIEW_TYPE_HIS_IMAGE_MESSAGE = 3

    var adapter: ConversationAdapter? = null

    companion object {
        /**
         * Extra keys read in doOnCreate. A caller supplies either PROFILE_KEY or the three partner
         * keys.
         */
        val PROFILE_KEY = "com.phorest.profile"
        val PARTNER_DISPLAY_NAME_KEY = "com.phorest.partnerDisplayName"
        val PARTNER_THUMBNAIL_URL_KEY = "com.phorest.partnerThumbnailUrl"
        val PARTNER_USER_ID_KEY = "com.phorest.partnerUserId"
        /**
         * Request codes that let onActivityResult tell a picked photo from a picked map location.
         */
        val PHOTO_LIBRARY_ENTRY_REQUEST_CODE = 1
        val MAP_REQUEST_CODE = 2
    }

    // Opened in doOnCreate and closed in onDestroy. The adapter's live results and
    // markConversationRead both use it between those calls.
    var realm: Realm? = null
    var broadcastReceiver: BroadcastReceiver? = null

    override fun doOnCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_conversation)
        // The nullable cast means a missing extra gives null instead of throwing, which selects
        // the else branch.
        profile = intent.getSerializableExtra(PROFILE_KEY) as Profile?
        if (profile != null) {
            partnerUserId = profile?.userId
            partnerDisplayName = profile?.displayName
            partnerThumbnailUrl = profile?.thumbnailUrl
        }
        else {
            // A missing extra yields 0, so the query would then match messages whose partnerUserId
            // is 0.
            partnerUserId = intent.getLongExtra(PARTNER_USER_ID_KEY,0)
            partnerDisplayName = intent.getStringExtra(PARTNER_DISPLAY_NAME_KEY)
            partnerThumbnailUrl = intent.getStringExtra(PARTNER_THUMBNAIL_URL_KEY)
        }

        realm = Realm.getDefaultInstance()

        // The async query returns results that start out empty and fill in later. A null partner
        // id falls back to 0L here.
        val messages = realm!!.where(Message::class.java).equalTo("partnerUserId", partnerUserId?:0L).findAllSortedAsync("clientReceiveTime", Sort.ASCENDING)
        val adapter = ConversationAdapter(messages)
        this.adapter = adapter
        val mLayoutManager = LinearLayoutManager(this)
        // Stacking from the end keeps a short thread at the bottom of the screen, as in a chat.
        mLayoutManager.stackFromEnd = true
        conversation_recyclerView.layoutManager = mLayoutManager
        conversation_recyclerView.adapter = adapter
        // On every insertion the list jumps to the last row and the unread count is reset again,
        // so messages that arrive while this screen is open are not left counted as unread.
        adapter.registerAdapterDataObserver(object: RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                conversation_recyclerView.scrollToPosition(adapter.itemCount - 1)
                markConversationRead()
            }
        })

        broadcastReceiver = object: BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Only a broadcast whose blocked id equals this partner's id closes the screen;
                // broadcasts about other users are ignored.
                if (intent?.getLongExtra(BlockController.BLOCKED_USER_ID_KEY,0) == partnerUserId) {
                    finish()
                }
            }
        }
        // Listens only for the profile-blocked intent; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, IntentFilter(BlockController.PROFILE_BLOCKED_INTENT))

        markConversationRead()

    }

    override fun onDestroy() {
        super.onDestroy()
        // The adapter is detached before the Realm closes, so the list keeps no binding to results
        // from a closed Realm.
        conversation_recyclerView.adapter = null
        realm?.close()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver)
    }

    fun markConversationRead() {
        // The write runs as an async transaction on the Realm instance passed to execute. If no
        // Conversation row exists for the partner, findFirst gives null and nothing changes.
        realm!!.executeTransactionAsync(object: Realm.Transaction {
            override fun execute(realm: Realm?) {
                val conversation = realm!!.where(Conversation::class.java).equalTo("partnerUserId", partnerUserId).findFirst()
                conversation?.unreadMessageCount = 0
            }
        })


    }

    // The true argument makes the adapter follow changes to the live results, including the first
    // async load.
    inner class ConversationAdapter(messages: RealmResults<Message>) : RealmRecyclerViewAdapter<Message, ConversationAdapter.ViewHolder>(messages, true) {
        private val mInflater: LayoutInflater

    init {
        mInflater = LayoutInflater.from(this@ConversationActivity)
    }

        /**
         * Example: a message from the current user with empty text returns
         * VIEW_TYPE_MY_IMAGE_MESSAGE, and a partner message "hi" returns
         * VIEW_TYPE_HIS_TEXT_MESSAGE. Location messages have empty text, so they also get an image
         * type.
         */
        override fun getItemViewType(position: Int): Int {
            val message: Message? = getItem(position)
            val isMyMessage = message?.senderUserId == Authentication.user?.id
            val isTextMessage = (message?.text?.length?:0 > 0)
            if (isMyMessage) {
                if (isTextMessage) return VIEW_TYPE_MY_TEXT_MESSAGE
                else return VIEW_TYPE_MY_IMAGE_MESSAGE
            }
            else {
                if (isTextMessage) return VIEW_TYPE_HIS_TEXT_MESSAGE
                else return VIEW_TYPE_HIS_IMAGE_MESSAGE
            }
        }

        /**
         * Any view type other than the first three falls through to the partner image layout.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view: View
            if (viewType == VIEW_TYPE_MY_TEXT_MESSAGE) {
                view = mInflater.inflate(R.layout.conversation_mytext_cell, parent, false)
                return ViewHolder(view)
            }
            if (viewType == VIEW_TYPE_MY_IMAGE_MESSAGE) {
                view = mInflater.inflate(R.layout.conversation_myimage_cell, parent, false)
                return ViewHolder(view)
            }
            if (viewType == VIEW_TYPE_HIS_TEXT_MESSAGE) {
                view = mInflater.inflate(R.layout.conversation_histext_cell, parent, false)
                return ViewHolder(view)
            }
            else {
                view = mInflater.inflate(R.layout.conversation_hisimage_cell, parent, false)
                return ViewHolder(view)
            }
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val message: Message = getItem(position)!!
            val statusTextView = holder.statusTextView
            // Blocked messages render as an empty cell. The method returns before setStatus, so
            // the status text is cleared here rather than set.
            if (message.isBlock) {
                // A recycled cell shows nothing of the message it was bound to before.
                holder.messageTextView?.text = ""
                holder.thumbnailImageView?.setImageDrawable(null)
                statusTextView.text = ""
                return
            }

            setStatus(statusTextView, message)
            // When text is empty the message is media. A non-zero latitude means a location, shown
            // with the map drawable; otherwise a non-empty thumbnailUrl is loaded through Picasso.
            // A latitude of exactly 0.0 counts as no location.
            val isTextMessage = (message.text.length > 0)
            if (isTextMessage) {
                holder.messageTextView?.text = message.text
            }
            else {
                if (message.latitude != 0.0) {
                    holder.thumbnailImageView?.setImageDrawable( ContextCompat.getDrawable(this@ConversationActivity, R.drawable.map))
                } else if (message.thumbnailUrl.length > 0) {
                    Picasso.with(this@ConversationActivity).load(message.thumbnailUrl).transform(RoundedCornerTransform()).fit().centerCrop().into(holder.thumbnailImageView)
                }
            }
        }

        /**
         * Status precedence for own messages: unsent shows "sending...", then sent shows "sent
         * <time>", then delivered shows "delivered <time>", and anything else shows a red FAILED.
         * A message flagged both sent and delivered shows "sent", because isSent is checked first.
         * Partner messages show only the send time.
         */
        fun setStatus(statusTextView: TextView, message: Message) {
            var status: String
            val isMyMessage = (message.senderUserId == Authentication.user?.id)
            // The colour is reset on every bind because a red FAILED colour would otherwise
            // persist on a recycled view.
            statusTextView.setTextColor(ContextCompat.getColor(this@ConversationActivity, R.color.conversation_statusTextColor))
            if (isMyMessage) {
                if (message.isUnsent) {
                    statusTextView.text = "sending..."
                }
                else {
                    if (message.isSent) {
                        status = String.format("sent %s", android.text.format.DateFormat.getTimeFormat(this@ConversationActivity).format(message.clientSendTime))
                        statusTextView.text = status
                    }
                    else {
                        if (message.isDelivered) {
                            status = String.format("delivered %s", android.text.format.DateFormat.getTimeFormat(this@ConversationActivity).format(message.clientSendTime))
                            statusTextView.text = status
                        }
                        else {
                            statusTextView.text = "FAILED"
                            statusTextView.setTextColor(Color.RED)
                        }
                    }
                }
            }
            else {
                statusTextView.text = android.text.format.DateFormat.getTimeFormat(this@ConversationActivity).format(message.clientSendTime)
            }
        }

        inner class ViewHolder: RecyclerView.ViewHolder, View.OnClickListener {
            /**
             * These are nullable and soft-cast because each layout may lack one of these views.
             * The status view is hard-cast, so every layout must contain it or construction
             * throws.
             */
            var thumbnailImageView: ImageView? = null
            var messageTextView: TextView? = null
            var statusTextView: TextView

            constructor(itemView: View): super(itemView) {
                thumbnailImageView = itemView.findViewById<View>(R.id.conversation_thumbnailImageView) as? ImageView
                messageTextView = itemView.findViewById<View>(R.id.conversation_messageTextView) as? TextView
                statusTextView = itemView.findViewById<View>(R.id.conversation_statusTextView) as TextView
                itemView.setOnClickListener(this)
            }

            /**
             * Only media cells react to a click. A non-zero latitude opens ShowLocationActivity
             * with the coordinates; otherwise a non-empty full-size URL opens ShowPhotoActivity.
             * Text messages do nothing, which mirrors the branching in onBindViewHolder.
             */
            override fun onClick(view: View) {
                val position = adapterPosition
                val message = getItem(position)
                if (message?.text?.length == 0) {
                    if (message?.latitude != 0.0) {
                        val intent = Intent(this@ConversationActivity, ShowLocationActivity::class.java)
                        intent.putExtra(ShowLocationActivity.LAT_KEY, message?.latitude)
                        intent.putExtra(ShowLocationActivity.LONG_KEY, message?.longitude)
                        startActivity(intent)
                    }
                    else if (message?.fullSizeUrl?.length?:0 > 0) {
                        val intent = Intent(this@ConversationActivity, ShowPhotoActivity::class.java)
                        intent.putExtra(ShowPhotoActivity.URL_KEY, message?.fullSizeUrl)
                        startActivity(intent)
                    }
                }

            }

        }
    }

    // Empty input sends nothing. The !! operators throw if there is no logged-in user or no
    // partner id.
    fun sendClicked(view: View) {
        if (conversation_messageEditText.text.toString().length > 0) {

            val message = Message(Authentication.user?.id!!, partnerUserId!!, partnerUserId!!, conversation_messageEditText.text.toString())
            sendMessage(message)

        }
    }

    private fun sendMessage(message: Message) {
        // The completion clears the input field and starts BackgroundMessageSenderService.
        MessageSender.send(this, message, profile, completion = {
            conversation_messageEditText.setText(null)
            val intent = Intent(this, BackgroundMessageSenderService::class.java)
            startService(intent)
        })

    }

    fun photoLibraryClicked(view: View) {
        val intent = Intent(this, PhotoLibraryActivity::class.java)
        startActivityForResult(intent, PHOTO_LIBRARY_ENTRY_REQUEST_CODE)
    }

    // Cancelled results and unknown request codes are ignored.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == PHOTO_LIBRARY_ENTRY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // The hard cast throws if a RESULT_OK reply carries no data or no entry extra.
                val photoLibraryEntry: PhotoLibraryEntry = data?.getSerializableExtra(PhotoLibraryActivity.PHOTO_LIBRARY_ENTRY_KEY) as PhotoLibraryEntry
                sendPhotoMessage(photoLibraryEntry)
            }
        }
        else {
            if (requestCode == MAP_REQUEST_CODE) {
                if (resultCode == Activity.RESULT_OK) {
                    // A missing coordinate becomes 0.0. A latitude of 0.0 is then drawn and
                    // clicked as a non-location message.
                    val lat = data?.getDoubleExtra(MapActivity.LAT_KEY,0.0)?:0.0
                    val long = data?.getDoubleExtra(MapActivity.LONG_KEY,0.0)?:0.0
                    sendLocationMessage(lat, long)
                }
            }
        }
    }

    private fun sendLocationMessage(latitude: Double, longitude: Double) {
        val message = Message(Authentication.user?.id!!, partnerUserId!!, partnerUserId!!, latitude, longitude)
        sendMessage(message)
    }

    private fun sendPhotoMessage(photoLibraryEntry: PhotoLibraryEntry) {
        val message = Message(Authentication.user?.id!!, partnerUserId!!, partnerUserId!!, photoLibraryEntry)
        sendMessage(message)
    }

    // The chosen coordinates come back through onActivityResult under MAP_REQUEST_CODE.
    fun locationClicked(view: View) {
        val intent = Intent(this, MapActivity::class.java)
        startActivityForResult(intent, MAP_REQUEST_CODE)
    }

}
