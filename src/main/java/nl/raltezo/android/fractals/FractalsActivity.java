/*
 * Title-less start screen whose two buttons each launch EngineActivity, passing an "engine" extra
 * of "mandel" or "julia" to choose the fractal type.
 */
package nl.raltezo.android.fractals;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

public class FractalsActivity extends Activity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fractals);
		findViewById(R.id.fractal_mandelbrot).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent(FractalsActivity.this, EngineActivity.class);
				// EngineActivity reads this "engine" extra as the fractal type.
				intent.putExtra("engine", "mandel");
				startActivity(intent);
			}
		});
		findViewById(R.id.fractal_julia).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent(FractalsActivity.this, EngineActivity.class);
				intent.putExtra("engine", "julia");
				startActivity(intent);
			}
		});
	}
}
