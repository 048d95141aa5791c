/*
 * Stand-in for the Kotlin Android Extensions compiler plugin (kotlin-android-extensions), which
 * exists only as a Gradle plugin and so cannot run in this Maven build. It generated, for
 * `import kotlinx.android.synthetic.main.activity_profile.*`, one property per view id of
 * res/layout/activity_profile.xml; here each is a plain read-only extension property on Activity doing
 * findViewById of the id of the same name, typed as the view in that layout. Only the names the
 * app's code uses are declared.
 */
package kotlinx.android.synthetic.main.activity_profile

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.weltazo.plusside.R

val Activity.profile_scrollView: ScrollView get() = findViewById<ScrollView>(R.id.profile_scrollView)
val Activity.visibleLayout: LinearLayout get() = findViewById<LinearLayout>(R.id.visibleLayout)
val Activity.profileImageView: ImageView get() = findViewById<ImageView>(R.id.profileImageView)
val Activity.profile_favouriteButton: ImageButton get() = findViewById<ImageButton>(R.id.profile_favouriteButton)
val Activity.profile_messageButton: Button get() = findViewById<Button>(R.id.profile_messageButton)
val Activity.displayNameTextView: TextView get() = findViewById<TextView>(R.id.displayNameTextView)
val Activity.ageTextView: TextView get() = findViewById<TextView>(R.id.ageTextView)
val Activity.distanceTextView: TextView get() = findViewById<TextView>(R.id.distanceTextView)
val Activity.profile_editProfileLayout: LinearLayout get() = findViewById<LinearLayout>(R.id.profile_editProfileLayout)
val Activity.statsTextView: TextView get() = findViewById<TextView>(R.id.statsTextView)
val Activity.lookingForTextView: TextView get() = findViewById<TextView>(R.id.lookingForTextView)
val Activity.descriptionTextView: TextView get() = findViewById<TextView>(R.id.descriptionTextView)
val Activity.spacerView: View get() = findViewById<View>(R.id.spacerView)
