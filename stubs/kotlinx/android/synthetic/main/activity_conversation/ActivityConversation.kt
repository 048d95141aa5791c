/*
 * Stand-in for the Kotlin Android Extensions compiler plugin (kotlin-android-extensions), which
 * exists only as a Gradle plugin and so cannot run in this Maven build. It generated, for
 * `import kotlinx.android.synthetic.main.activity_conversation.*`, one property per view id of
 * res/layout/activity_conversation.xml; here each is a plain read-only extension property on Activity doing
 * findViewById of the id of the same name, typed as the view in that layout. Only the names the
 * app's code uses are declared.
 */
package kotlinx.android.synthetic.main.activity_conversation

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.widget.EditText
import com.weltazo.plusside.R

val Activity.conversation_recyclerView: RecyclerView get() = findViewById<RecyclerView>(R.id.conversation_recyclerView)
val Activity.conversation_messageEditText: EditText get() = findViewById<EditText>(R.id.conversation_messageEditText)
