/*
 * Activity that runs only the base onCreate and sets no layout.
 */
package nl.raltezo.android.fractals;

import android.app.Activity;
import android.os.Bundle;

public class PropertiesActivity extends Activity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
}
