/*
 * Shows the preferences from R.xml.prefs and disables "use_render_script" when the launching
 * Intent's "can_render_script" extra is false or absent. The Intent must carry some extras,
 * because getExtras is dereferenced directly.
 */
package nl.raltezo.android.fractals;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class PreferencesActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefs);
        final boolean canRenderScript = getIntent().getExtras().getBoolean("can_render_script", false);
        if (!canRenderScript) {
            Preference pref = getPreferenceManager().findPreference("use_render_script");
            pref.setEnabled(canRenderScript);
        }
    }
}
