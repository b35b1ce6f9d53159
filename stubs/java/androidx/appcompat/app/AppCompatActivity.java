// Stand-in for androidx.appcompat.app.AppCompatActivity (AppCompat is not used in this build):
// a plain Activity, as the app uses only the framework Activity's members.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
