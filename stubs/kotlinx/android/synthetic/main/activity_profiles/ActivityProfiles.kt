/*
 * Stand-in for the Kotlin Android Extensions compiler plugin (kotlin-android-extensions), which
 * exists only as a Gradle plugin and so cannot run in this Maven build. It generated, for
 * `import kotlinx.android.synthetic.main.activity_profiles.*`, one property per view id of
 * res/layout/activity_profiles.xml; here each is a plain read-only extension property on Activity doing
 * findViewById of the id of the same name, typed as the view in that layout. Only the names the
 * app's code uses are declared.
 */
package kotlinx.android.synthetic.main.activity_profiles

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import com.weltazo.plusside.R

val Activity.recyclerView: RecyclerView get() = findViewById<RecyclerView>(R.id.recyclerView)
val Activity.profiles_favouritesButton: ImageButton get() = findViewById<ImageButton>(R.id.profiles_favouritesButton)
val Activity.profiles_messageButton: Button get() = findViewById<Button>(R.id.profiles_messageButton)
val Activity.profiles_progressBar: ProgressBar get() = findViewById<ProgressBar>(R.id.profiles_progressBar)
