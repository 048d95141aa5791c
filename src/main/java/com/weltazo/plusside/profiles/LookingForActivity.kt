/*
 * Lets the user toggle which LookingFor options apply, starting from a set passed in through the
 * launching Intent and returning the edited set as the activity result when Back is pressed.
 * onCreate reads the set and shows a tick for each option already in it. Each click handler goes
 * through handleClick, which changes membership and the matching tick together. The set must
 * arrive in the Intent before any click or redraw, since later uses assert it is non-null.
 */
package com.weltazo.plusside.profiles

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import com.weltazo.plusside.R
import com.weltazo.plusside.domain.LookingFor
import kotlinx.android.synthetic.main.activity_looking_for.*
import java.io.Serializable

class LookingForActivity : AppCompatActivity() {

    companion object {
        /**
         * The same key is used for the incoming extra and the returned result.
         */
        val LOOKING_FOR_SET_KEY = "com.plusside.lookingFor"
    }

    /**
     * Stays null until onCreate assigns it.
     */
    var lookingForSet: MutableSet<LookingFor>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_looking_for)
        // A missing extra makes this cast throw, because the target type is non-null.
        lookingForSet = intent.getSerializableExtra(LookingForActivity.LOOKING_FOR_SET_KEY) as MutableSet<LookingFor>

        setVisibility(LookingFor.CHAT, lookingFor_chat_tickImageView)
        setVisibility(LookingFor.FRIENDS, lookingFor_friends_tickImageView)
        setVisibility(LookingFor.DATES, lookingFor_dates_tickImageView)
        setVisibility(LookingFor.RELATIONSHIP, lookingFor_relationship_tickImageView)
        setVisibility(LookingFor.CASUAL, lookingFor_casual_tickImageView)
    }

    override fun onBackPressed() {
        val result = Intent()
        // The result is set before super.onBackPressed finishes the activity, so the caller
        // receives it.
        result.putExtra(LOOKING_FOR_SET_KEY, lookingForSet as Serializable)
        setResult(Activity.RESULT_OK, result)
        super.onBackPressed()
    }

    /**
     * INVISIBLE rather than GONE keeps the tick's layout space reserved.
     */
    fun setVisibility(lookingFor: LookingFor, tickImageView: View) {
        if (lookingForSet!!.contains(lookingFor)) {
            tickImageView.visibility = View.VISIBLE
        } else {
            tickImageView.visibility = View.INVISIBLE
        }
    }

    /**
     * The View argument is unused; each handler only pairs one option with its tick view.
     */
    fun chatClicked(view: View) {
        handleClick(LookingFor.CHAT, lookingFor_chat_tickImageView)
    }

    /**
     * If DATES is in the set, a click removes it and hides the tick; a second click adds it back
     * and shows the tick.
     */
    fun handleClick(lookingFor: LookingFor, tickImageView: View) {
        if (lookingForSet!!.contains(lookingFor)) {
            lookingForSet!!.remove(lookingFor)
            tickImageView.visibility = View.INVISIBLE
        } else {
            lookingForSet!!.add(lookingFor)
            tickImageView.visibility = View.VISIBLE
        }
    }

    fun datesClicked(view: View) {
        handleClick(LookingFor.DATES, lookingFor_dates_tickImageView)
    }

    fun friendsClicked(view: View) {
        handleClick(LookingFor.FRIENDS, lookingFor_friends_tickImageView)
    }

    fun relationshipClicked(view: View) {
        handleClick(LookingFor.RELATIONSHIP, lookingFor_relationship_tickImageView)
    }

    fun casualClicked(view: View) {
        handleClick(LookingFor.CASUAL, lookingFor_casual_tickImageView)
    }
}
