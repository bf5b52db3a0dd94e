package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.brirenia.letshear.R

/*
 * Views of layout activity_main, as Kotlin Android Extensions would generate them: an <include>
 * is typed View, and each access looks the view up by id in the activity.
 */

val Activity.ic_bluetooth_normal: View
    get() = findViewById(R.id.ic_bluetooth_normal)

val Activity.ic_bluetooth_connecting: View
    get() = findViewById(R.id.ic_bluetooth_connecting)

val Activity.ic_bluetooth_failed: View
    get() = findViewById(R.id.ic_bluetooth_failed)

val Activity.tv_to_connect: TextView
    get() = findViewById(R.id.tv_to_connect)
