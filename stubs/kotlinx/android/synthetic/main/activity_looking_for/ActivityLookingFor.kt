/*
 * Stand-in for the Kotlin Android Extensions compiler plugin (kotlin-android-extensions), which
 * exists only as a Gradle plugin and so cannot run in this Maven build. It generated, for
 * `import kotlinx.android.synthetic.main.activity_looking_for.*`, one property per view id of
 * res/layout/activity_looking_for.xml; here each is a plain read-only extension property on Activity doing
 * findViewById of the id of the same name, typed as the view in that layout. Only the names the
 * app's code uses are declared.
 */
package kotlinx.android.synthetic.main.activity_looking_for

import android.app.Activity
import android.widget.ImageView
import com.weltazo.plusside.R

val Activity.lookingFor_chat_tickImageView: ImageView get() = findViewById<ImageView>(R.id.lookingFor_chat_tickImageView)
val Activity.lookingFor_dates_tickImageView: ImageView get() = findViewById<ImageView>(R.id.lookingFor_dates_tickImageView)
val Activity.lookingFor_friends_tickImageView: ImageView get() = findViewById<ImageView>(R.id.lookingFor_friends_tickImageView)
val Activity.lookingFor_relationship_tickImageView: ImageView get() = findViewById<ImageView>(R.id.lookingFor_relationship_tickImageView)
val Activity.lookingFor_casual_tickImageView: ImageView get() = findViewById<ImageView>(R.id.lookingFor_casual_tickImageView)
