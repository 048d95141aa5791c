/*
 * Shows the user's conversations as a list with the most recent message first, and lets a tap open
 * either the conversation or the partner's profile. doOnCreate opens a Realm instance, runs an
 * async query sorted by lastMessageTime descending, and hands the live results to the inner
 * adapter. With auto-update on, the adapter rebinds rows as the data changes. onDestroy detaches
 * the adapter before closing that Realm. Each time the screen resumes, every stored
 * UnreadMessageNotification is deleted. The nested ViewHolder builds each row, and its click
 * handlers read the conversation at the clicked position and start the matching activity.
 */
package com.weltazo.plusside.conversations

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.weltazo.plusside.R
import com.weltazo.plusside.activity.RestartableActivity
import com.weltazo.plusside.profiles.ProfileActivity
import com.weltazo.plusside.profiles.RoundedCornerTransform
import com.weltazo.plusside.realm.Conversation
import com.weltazo.plusside.realm.UnreadMessageNotification
import com.weltazo.plusside.utils.DateUtils
import com.squareup.picasso.Picasso
import io.realm.Realm
import io.realm.RealmRecyclerViewAdapter
import io.realm.RealmResults
import io.realm.Sort

class ConversationsActivity : RestartableActivity() {
    /**
     * Kept open for the activity's lifetime so the live query results stay usable; it is closed in
     * onDestroy.
     */
    var realm : Realm? = null
    var adapter : ConversationsAdapter? = null

    override fun doOnCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_conversations)

        realm = Realm.getDefaultInstance()
        realm!!.let { realm ->
            val conversations = realm.where(Conversation::class.java)
                .findAllSortedAsync("lastMessageTime", Sort.DESCENDING)

            // The async query returns results that may still be empty while loading; because the
            // adapter auto-updates, it redraws once they arrive and whenever a Conversation
            // changes.
            adapter = ConversationsAdapter(conversations!!)

            val layoutManager = LinearLayoutManager(this)
            findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager
            // The divider follows the layout manager's orientation, which is vertical by default
            // for LinearLayoutManager.
            val itemDecoration = DividerItemDecoration(this, layoutManager.orientation)
            findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(itemDecoration)
            findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The adapter is detached first so it can drop its change listener on the results before
        // the Realm that owns them is closed.
        findViewById<RecyclerView>(R.id.recyclerView).setAdapter(null)
        realm?.close()
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, including the first, so notifications are cleared whenever
        // the list becomes visible.
        markAsRead()
    }

    fun markAsRead() {
        // A separate short-lived Realm is used here, and `use` closes it on exit, independent of
        // the activity's field.
        Realm.getDefaultInstance().use { realm ->
            val unreadMessageNotifications = realm.where(UnreadMessageNotification::class.java).findAll()

            for (n in unreadMessageNotifications) {
                // Each deletion runs in its own transaction, so three notifications mean three
                // transactions.
                realm.executeTransaction {
                    n.deleteFromRealm()
                }
            }
        }
    }

    inner class ConversationsAdapter(conversations: RealmResults<Conversation>) : RealmRecyclerViewAdapter<Conversation, ConversationsAdapter.ViewHolder>(conversations, true) {

        private val mInflater: LayoutInflater = LayoutInflater.from(this@ConversationsActivity)

        init {
            // Stable ids come from getItemId, which lets RecyclerView match rows to the same
            // partner across data changes.
            setHasStableIds(true)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = mInflater.inflate(R.layout.conversations_cell, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val conversation : Conversation? = getItem(position)

            // Clearing the image first keeps a recycled row from showing the previous
            // conversation's picture while Picasso loads the new one.
            holder.thumbnailImageView.setImageDrawable(null)
            val thumbnailUrl = conversation?.partnerProfile?.thumbnailUrl
            // A null or empty URL counts as length 0 and falls through to the placeholder branch.
            if ((thumbnailUrl?.length ?: 0) > 0) {
                Picasso.with(this@ConversationsActivity)
                    .load(thumbnailUrl)
                    .transform(RoundedCornerTransform())
                    .fit()
                    .centerCrop()
                    .into(holder.thumbnailImageView)
            } else {
                Picasso.with(this@ConversationsActivity)
                        .load(R.drawable.placeholder)
                        .transform(RoundedCornerTransform())
                        .fit()
                        .centerCrop()
                        .into(holder.thumbnailImageView)
            }
            holder.displayNameTextView.text = conversation?.partnerProfile?.displayName
            holder.messageTextView.text = conversation?.lastMessageText
            // A missing send time is formatted from the current time, as if the message had just
            // been sent.
            holder.timeAgoTextView.text = DateUtils.formatTimeAgo(conversation?.lastMessageTime?.time ?: System.currentTimeMillis())

            val unreadMessageCount = conversation?.unreadMessageCount ?: 0
            // Visibility is set in both branches so that a recycled row never keeps a stale badge;
            // a count of 0 hides it.
            if (unreadMessageCount > 0) {
                holder.unreadCountTextView.visibility = View.VISIBLE
                holder.unreadCountTextView.text = unreadMessageCount.toString()
            } else {
                holder.unreadCountTextView.visibility = View.GONE
            }
        }

        override fun getItemId(index:Int): Long {
            // The id is partnerUserId, so each row's identity is its partner; getItem must return
            // non-null here or the `!!` throws.
            val item = getItem(index)!!
            return item.partnerUserId
        }

        inner class ViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
            var thumbnailImageView : ImageView = itemView.findViewById(R.id.conversations_thumbnailImageView)
            var displayNameTextView : TextView = itemView.findViewById(R.id.conversations_displayNameTextView)
            var messageTextView : TextView = itemView.findViewById(R.id.conversations_messageTextView)
            var timeAgoTextView : TextView = itemView.findViewById(R.id.conversations_timeAgoTextView)
            var unreadCountTextView : TextView = itemView.findViewById(R.id.conversations_unreadCountTextView)

            init {
                itemView.setOnClickListener(this)
                // Tapping the thumbnail opens the partner's profile instead of the conversation
                thumbnailImageView.setOnClickListener {
                    // The position is read at click time rather than at bind time, so it reflects
                    // the row's current place after the data changes.
                    val position = adapterPosition
                    val conversation: Conversation? = getItem(position)

                    val intent = Intent(this@ConversationsActivity, ProfileActivity::class.java)
                    intent.putExtra(ProfileActivity.USER_ID_KEY, conversation?.partnerUserId)
                    this@ConversationsActivity.startActivity(intent)
                }
            }

            override fun onClick(view: View) {
                val position = adapterPosition
                val conversation: Conversation? = getItem(position)

                val intent = Intent(this@ConversationsActivity, ConversationActivity::class.java)
                intent.putExtra(ConversationActivity.PARTNER_USER_ID_KEY, conversation?.partnerUserId)
                intent.putExtra(ConversationActivity.PARTNER_DISPLAY_NAME_KEY, conversation?.partnerProfile?.displayName)
                intent.putExtra(ConversationActivity.PARTNER_THUMBNAIL_URL_KEY, conversation?.partnerProfile?.thumbnailUrl)
                this@ConversationsActivity.startActivity(intent)
            }
        }
    }
}
