/*
 * Screen that shows the fractal and turns each menu action into a call on the shared engine and
 * the FractalView. The engine always comes from the application object, and onCreate and
 * onActivityResult select it by a type name. A position change is made by calling view.gotoPos. A
 * linear history list with a cursor backs the back and forward items. addHistory is public and
 * truncates any forward entries before appending, and every cursor move calls
 * invalidateOptionsMenu so that onPrepareOptionsMenu can re-enable the buttons. The pallet and the
 * image file format are stored in the default shared preferences.
 */
package nl.raltezo.android.fractals;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.ShareActionProvider;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import nl.raltezo.android.fractals.engine.Engine;
import nl.raltezo.android.fractals.engine.EngineListener;
import nl.raltezo.android.fractals.engine.Pallet;
import nl.raltezo.android.fractals.engine.Position;
import nl.raltezo.android.fractals.providers.BookmarksProvider;
import nl.raltezo.android.fractals.providers.ImageProvider;
import nl.raltezo.android.fractals.util.Progress;
import nl.raltezo.android.fractals.view.PalletView;

public class EngineActivity extends Activity
{
  private static final String TAG = EngineActivity.class.getName();

  /**
   * Stays null until onCreateOptionsMenu runs, which is why updateShareIntent checks it before
   * use.
   */
  private ShareActionProvider shareActionProvider = null;
  private FractalView view = null;
  /**
   * Turned on only from the full_screen menu item, and turned off by that item or by a tap on the
   * fractal view.
   */
  private boolean fullscreen = false;
  /**
   * Together with historyPos: -1 means the list is empty, and otherwise historyPos indexes the
   * entry on screen, so the rule -1 <= historyPos < history.size() holds.
   */
  private final List<Position> history = new ArrayList<>();
  private int historyPos = -1;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
    setContentView(R.layout.main);

    final ProgressBar progress = findViewById(R.id.progressBar1);
    view = findViewById(R.id.fractalView1);

    // The engine type comes from the "engine" string extra of the launching intent.
    Engine engine = getEngine(this.getIntent().getExtras().getString("engine"));

    // set user preference pallet
    String userPallet = PreferenceManager.getDefaultSharedPreferences(this).getString("pallet", "Sea");
    // Matches by pallet name with the default "Sea". If no name matches, the engine keeps whatever
    // pallet it already had.
    for (Pallet pallet : Pallet.getPallets()) {
      if (userPallet.equals(pallet.getName())) {
        engine.setPallet(pallet);
      }
    }

    view.init(progress);
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // A tap only leaves full screen. The assignment inside the call clears the field and also
        // passes false.
        if (fullscreen) {
          setFullscreen(fullscreen = false);
        }
      }
    });

    ActionBar actionBar = getActionBar();
    if (actionBar != null) {
      // ARGB value: alpha 0x7f is about half opacity over black, so with the overlay feature the
      // fractal stays visible behind the bar.
      actionBar.setBackgroundDrawable(new ColorDrawable(0x7f000000));
    }
    ((FractalsApp) getApplication()).setFractalView(view);

  }

  public void addHistory(Position pos)
  {
    // The loop starts i at historyPos and pre-increments, so it removes size-1-historyPos trailing
    // entries. With 5 entries and historyPos 2 it removes 2, leaving 3. historyPos then becomes 3
    // and the new position is appended as the 4th entry.
    if (historyPos < history.size()-1) {
      int sz = history.size();
      for (int i = historyPos; ++i<sz; ) {
        history.remove(history.size() - 1);
      }
    }
    historyPos++;
    history.add(pos);
    // Causes onPrepareOptionsMenu to run again, so the back and forward items reflect the new
    // cursor.
    invalidateOptionsMenu();
  }

  @Override public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.fractal, menu);
    // The provider is kept so that updateShareIntent can swap in a fresh intent later.
    shareActionProvider = (ShareActionProvider)menu.findItem(R.id.share).getActionProvider();
    shareActionProvider.setShareIntent(createShareIntent());
    return super.onCreateOptionsMenu(menu);
  }

  public void updateShareIntent ()
  {
    if (shareActionProvider != null) {
      shareActionProvider.setShareIntent(createShareIntent());
    }
  }

  private Intent createShareIntent()
  {
    // The stream URI points into ImageProvider under a new timestamped name, and the MIME type
    // follows the preferred format, so "JPEG" gives "image/jpeg".
    Intent intent = new Intent(Intent.ACTION_SEND);
    String fileFormat = PreferenceManager.getDefaultSharedPreferences(this).getString("image_file_format", "JPEG");
    Uri uri = Uri.parse(ImageProvider.constructUri("/"+getFileName(fileFormat)));
    intent.putExtra(Intent.EXTRA_STREAM, uri);
    intent.putExtra(Intent.EXTRA_SUBJECT, "Fractal image");
    intent.setType("image/" + fileFormat.toLowerCase());
    return intent;
  }

  @Override public boolean onPrepareOptionsMenu(Menu menu)
  {
    super.onPrepareOptionsMenu(menu);
    menu.findItem(R.id.full_screen).setChecked(fullscreen);
    // Back needs an earlier entry. Forward is enabled only while the cursor is not on the last
    // entry.
    menu.findItem(R.id.back).setEnabled(historyPos > 0);
    menu.findItem(R.id.forward).setEnabled(historyPos < history.size()-1);
    return true;
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);

    // Request code 1 is the bookmarks screen started from the menu. Its result carries the engine
    // type, x, y, radius and the engine parameters.
    if (requestCode == 1) {
      if (resultCode == RESULT_OK) {
        Engine engine = getEngine(data.getExtras().getString("type"));

        // new BigDecimal(double) keeps the exact binary value of the double, so the coordinate may
        // get many more digits than were stored.
        BigDecimal x = new BigDecimal(data.getExtras().getDouble("x"));
        BigDecimal y = new BigDecimal(data.getExtras().getDouble("y"));
        double radius = data.getExtras().getDouble("radius");
        engine.setParameters(data.getExtras());
        view.gotoPos(x, y, radius, true, false);
      }
    }

  }

  @Override public boolean onOptionsItemSelected(MenuItem item)
  {
    switch(item.getItemId())
    {
      case R.id.about:
        about();
        return true;
      case R.id.reset:
      // The action bar home button does the same as reset: the engine is reset and the view goes
      // to the engine's own x, y and radius.
      case android.R.id.home:
        getEngine().reset();
        view.gotoPos(getEngine().getX(), getEngine().getY(), getEngine().getRadius(), true, true);
        return true;
      case R.id.back:
        back();
        return true;
      case R.id.forward:
        forward();
        return true;
      case R.id.props:
        properties();
        return true;
      case R.id.bookmark:
        bookmark();
        return true;
      case R.id.bookmarks:
        Intent bookmarkIntent = new Intent(this, BookmarksActivity.class);
        startActivityForResult(bookmarkIntent, 1);
        return true;
      case R.id.preferences:
        Intent preferencesIntent = new Intent(this, PreferencesActivity.class);
        // Tells the preferences screen whether the RenderScript option applies to this engine.
        preferencesIntent.putExtra("can_render_script", getEngine().hasRenderScript());
        // Request code 0 has no branch in onActivityResult, so nothing is read back from this
        // screen.
        startActivityForResult(preferencesIntent, 0);
        return true;
      case R.id.color:
        final Pallet[] pallets = Pallet.getPallets();

        TypedValue tv = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.textColorHighlight, tv, true);
        // This holds the resource id of the resolved attribute, which is passed as-is to each
        // PalletView.
        final int highlightColor = tv.resourceId;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.dlg_title_color));
        builder.setAdapter(
          new ArrayAdapter<Pallet>(this, -1, pallets){
            @Override public View getView(int position, View convertView, ViewGroup parent)
            {
              // Recycled rows keep the highlight set when they were inflated, and only the pallet
              // and the checked state are refreshed.
              if (convertView == null) {
                Context context = parent.getContext();
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.color_item, null, false);
                ((PalletView)convertView).setHighlightColor(highlightColor);
              }
              Pallet pallet = getItem(position);
              PalletView palletView = (PalletView)convertView;
              palletView.setPallet(pallet);
              // Compares by reference, so only the engine's current Pallet instance shows as
              // checked.
              palletView.setChecked(pallet == getEngine().getPallet());
              return convertView;
            }
          },
          new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which)
            {
              // Picking the pallet already in use only closes the dialog. Otherwise the choice is
              // stored under "pallet", the key onCreate reads, and the view redraws at the same
              // position.
              if (pallets[which] != getEngine().getPallet()) {
                getEngine().setPallet(pallets[which]);
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(EngineActivity.this).edit();
                editor.putString("pallet", pallets[which].getName());
                editor.apply();
                view.gotoPos(getEngine().getX(), getEngine().getY(), getEngine().getRadius(), false, true);
              }
              dialog.dismiss();
            }
          });
        AlertDialog alert = builder.create();
        alert.getListView().setDividerHeight(5);
        alert.show();

        return true;
      case R.id.full_screen:
        fullscreen = !fullscreen;
        setFullscreen(fullscreen);
        return true;
      case R.id.save:
        if (view.getBitmap() != null) {
          if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Request code 12 is answered in onRequestPermissionsResult, which then calls save.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 12);
          } else {
            save();
          }
        }
        return true;
      case R.id.share:
        startActivity(Intent.createChooser(createShareIntent(), getResources().getString(R.string.dlg_share_image)));
        return true;
      case R.id.wallpaper:
        if (view.getBitmap() != null) {
          AlertDialog.Builder build = new AlertDialog.Builder(this);
          // Asks for confirmation first, and only the positive button starts a render at the
          // wallpaper manager's desired size.
          build.setMessage(getResources().getString(R.string.msg_confirm_wallpaper)).setCancelable(false).setPositiveButton(Resources.getSystem().getString(android.R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id)
            {
              final WallpaperManager manager = WallpaperManager.getInstance(EngineActivity.this);
              final ProgressDialog progressDlg = new ProgressDialog(EngineActivity.this);
              progressDlg.setMessage(getResources().getString(R.string.dlg_creating_wallpaper));
              progressDlg.setCancelable(true);
              progressDlg.setIndeterminate(true);
              progressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
              progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
              {
                @Override public void onCancel(DialogInterface dialog)
                {
                  // Cancelling the progress dialog cancels the engine's running calculation.
                  getEngine().cancel();
                }
              });
              progressDlg.show();

              // Receives the finished wallpaper-sized render. Failing to set it is logged and
              // shown in a toast, after the dialog has closed.
              EngineListener listener = new EngineListener() {
                @Override public void result(Bitmap bmp, long elapsed)
                {
                  try {
                    // The dialog closes before setBitmap, so it is gone in both the success and
                    // the failure paths.
                    progressDlg.dismiss();
                    manager.setBitmap(bmp);
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_wallpaper), Toast.LENGTH_SHORT).show();
                  }
                  catch (IOException e) {
                    Log.e(TAG, "Could not set wallpaper", e);
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_wallpaper), Toast.LENGTH_SHORT).show();
                  }
                }

                @Override
                public Progress getProgress()
                {
                  // A new adapter is returned on each call. It forwards the maximum and the
                  // progress count to the dialog and ignores the bitmap.
                  return new Progress()
                  {
                    @Override public synchronized void setMax(int max)
                    {
                      progressDlg.setMax(max);
                    }

                    @Override public synchronized void setProgress(int progress, Bitmap bmp)
                    {
                      progressDlg.setProgress(progress);
                    }
                  };

                }
              };

              // RenderScript is used unless the user has turned off "use_render_script".
              boolean useRenderscript = PreferenceManager.getDefaultSharedPreferences(EngineActivity.this).getBoolean("use_render_script", true);
              getEngine().calc(listener, manager.getDesiredMinimumWidth(), manager.getDesiredMinimumHeight(), useRenderscript, false);

              Log.d(TAG, "wallpaper width:" + manager.getDesiredMinimumWidth() + ", height:" + manager.getDesiredMinimumHeight());
            }
          }).setNegativeButton(Resources.getSystem().getString(android.R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id)
            {
              dialog.cancel();
            }
          });

          AlertDialog wallpaperAlert = build.create();
          wallpaperAlert.show();
        }
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Writes the view's current bitmap to a Fractals folder under the public pictures directory. The
   * toast shows the short label, for example "Pictures/Fractals".
   */
  private void save()
  {
    File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES); // public pictures directory
    File dir = new File(path, "Fractals"); // add fractals path
    dir.mkdirs();
    String label = path.getName() + "/Fractals"; // construct label

    String fileFormat = PreferenceManager.getDefaultSharedPreferences(EngineActivity.this).getString("image_file_format", "JPEG");
    // A new timestamped name is used, so this file name is separate from the one in the share
    // intent.
    File file = new File(dir, getFileName(fileFormat));

    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(file);
      Bitmap.CompressFormat format = toCompressFormat(fileFormat);
      // The quality is 90; the format comes from the same preference the share intent uses.
      view.getBitmap().compress(format, 90, fos);
      Toast.makeText(EngineActivity.this, String.format(getResources().getString(R.string.msg_scr_saved), label), Toast.LENGTH_SHORT).show();
    }
    catch (IOException e) {
      Log.w("ExternalStorage", "Error writing to " + file, e);
      Toast.makeText(EngineActivity.this, getResources().getString(R.string.error_save), Toast.LENGTH_SHORT).show();
    }
    finally {
      // The stream is closed in finally so that it is released even when the compress step or the
      // toast throws, and a failure to close is ignored.
      if (fos != null) {
        try {
          fos.close();
        }
        catch (IOException e) {
          /* ignore */
        }
      }
    }
  }

  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    switch (requestCode){
      // Code 12 is the only request code this activity uses, and it comes from the save menu item.
      case 12:
        save();
        break;
    }
  }

  private Bitmap.CompressFormat toCompressFormat(String fileFormat)
  {
    // Any value other than "WEBP" or "PNG", including an unexpected preference string, falls back
    // to JPEG.
    Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
    if ("WEBP".equals(fileFormat)) {
      format = Bitmap.CompressFormat.WEBP;
    }
    else if ("PNG".equals(fileFormat)) {
      format = Bitmap.CompressFormat.PNG;
    }
    return format;
  }

  private void setFullscreen(boolean fullscreen)
  {
    if (fullscreen) {
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
      getActionBar().hide();
      Toast.makeText(this, getResources().getString(R.string.msg_full_screen), Toast.LENGTH_SHORT).show();
    }
    else {
      // With FLAG_FULLSCREEN as the mask and 0 as the value, setFlags clears just that bit.
      getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
      getActionBar().show();
    }
  }

  @Override public void onConfigurationChanged(Configuration newConfig)
  {
    Log.d(TAG, "ConfigurationChanged " + this);
    super.onConfigurationChanged(newConfig);
  }

  @Override protected void onPause()
  {
    getEngine().clear();
    super.onPause();
  }

  private void back()
  {
    // Moves the cursor one entry back and redraws that stored position. The list itself is not
    // changed here.
    if (historyPos>0){
      Position p = history.get(--historyPos);
      view.gotoPos(p.getX(), p.getY(), p.getRadius(), false, true);
      invalidateOptionsMenu();
    }
  }

  /**
   * Stores the current view as one bookmark row plus one row for each extra engine parameter, in a
   * single content provider batch.
   */
  private void bookmark()
  {
    Bitmap bitmap = view.getBitmap();
    if (bitmap != null) {

      ArrayList<ContentProviderOperation> ops = new ArrayList<>();

      ContentValues values = new ContentValues();
      values.put("y", getEngine().getY().doubleValue());
      values.put("x", getEngine().getX().doubleValue());
      values.put("radius", getEngine().getRadius());
      // An iteration count of 0 is stored for automatic mode, the same convention
      // setMaxIterations(0) uses in the properties dialog.
      if (getEngine().isAutoMaxIterations()) {
        values.put("iter", 0);
      } else {
        values.put("iter", getEngine().getMaxIterations());
      }
      values.put("type", getEngine().getType());
      values.put("color", getEngine().getPallet().getName());

      int height = bitmap.getHeight();
      int width = bitmap.getWidth();
      // The thumbnail is a centred square cut from the shorter side and scaled to 150 pixels. For
      // a 1080x1920 bitmap, size is 1080 and scale is about 0.139. The crop starts at (0, 420),
      // giving a 150x150 image.
      int size = width > height ? height : width;
      int maxWidth = 150;
      float scale = (float) maxWidth / size;
      Matrix matrix = new Matrix();
      matrix.postScale(scale, scale);
      Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, (width - size) / 2, (height - size) / 2, size, size, matrix, false);
      Log.d(TAG, "thumb size="+resizedBitmap.getWidth());

      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      // The thumbnail is stored as JPEG bytes at quality 100 in the "thumb" column.
      resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
      byte[] byteArray = stream.toByteArray();
      values.put("thumb", byteArray);

      ops.add(ContentProviderOperation.newInsert(BookmarksProvider.Bookmark.CONTENT_URI).withValues(values).build());

      Bundle parameters = getEngine().getAdditionalParameters();
      if (parameters != null) {
        // name/value pairs
        for (String key : parameters.keySet()) {
          ContentValues paramValues = new ContentValues();
          paramValues.put("name", key);
          paramValues.put("real_value", parameters.getDouble(key));

          // The "0" path segment is only a placeholder. withValueBackReference fills bookmarks_id
          // with the id returned by operation 0, which is the bookmark insert added just above.
          Uri parameterURI = BookmarksProvider.Bookmark.CONTENT_URI.buildUpon().appendPath("0").appendPath("parameters").build();
          ops.add(ContentProviderOperation.newInsert(parameterURI)
            .withValueBackReference("bookmarks_id", 0)
            .withValues(paramValues)
            .build());
        }
      }

      try {
        // Any exception from the batch is logged and reported with a toast, and the history and
        // view are left untouched.
        getContentResolver().applyBatch("nl.raltezo.fractals.Bookmarks", ops);
        Toast.makeText(this, getResources().getString(R.string.msg_bookmark), Toast.LENGTH_SHORT).show();
      }
      catch (Exception e) {
        Log.e(TAG, "Unable to bookmark", e);
        Toast.makeText(this, getResources().getString(R.string.error_bookmark), Toast.LENGTH_SHORT).show();
      }
    }
  }

  private void forward()
  {
    // The mirror of back: it steps forward only while an entry exists after the cursor.
    if (historyPos <history.size()-1){
      Position p = history.get(++historyPos);
      view.gotoPos(p.getX(), p.getY(), p.getRadius(), false, true);
      invalidateOptionsMenu();
    }
  }

  private void about()
  {
    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    View view = inflater.inflate(R.layout.about, null);
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setView(view);
    builder.create().show();
  }

  /**
   * dialog displaying and editing the x,y,radius of the current image
   */
  protected void properties()
  {
    LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    ScrollView scrollView = (ScrollView) inflater.inflate(R.layout.locator, null);
    LinearLayout layout = scrollView.findViewById(R.id.props_layout);

    // English symbols fix '.' as the decimal separator whatever the device locale is. With
    // setParseBigDecimal, parse returns BigDecimal, which the positive button's casts rely on.
    final DecimalFormat df = new DecimalFormat("#####.#############################", new DecimalFormatSymbols(Locale.ENGLISH));
    df.setParseBigDecimal(true);

    final EditText xCoord = layout.findViewById(R.id.x_coord);
    xCoord.setText(df.format(getEngine().getX()));

    final EditText yCoord = layout.findViewById(R.id.y_coord);
    yCoord.setText(df.format(getEngine().getY()));

    final EditText radius = layout.findViewById(R.id.radius);
    radius.setText(df.format(getEngine().getRadius()));

    int maxIter = getEngine().getMaxIterations();
    final EditText textIter = layout.findViewById(R.id.max_iter);
    textIter.setText(String.valueOf(maxIter));

    final CheckBox automatic = layout.findViewById(R.id.automatic_iterations);
    // Only the manual case is changed here. In automatic mode the checkbox and field keep the
    // states the locator layout gives them.
    if  ( ! getEngine().isAutoMaxIterations()) {
      textIter.setEnabled(true);
      automatic.setChecked(false);
    }

    final Bundle additionalParams = getEngine().getAdditionalParameters();
    final Map<String, EditText> mapping = new HashMap<>();
    if (additionalParams != null && ! additionalParams.isEmpty()){

      ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      int index = 0;
      // Each extra parameter gets a label and a signed decimal field, tagged with its key and
      // given ids 1, 2 and so on. mapping keeps key-to-field pairs so that the positive button can
      // read the values back.
      for (String key : additionalParams.keySet()) {
        TextView label = (TextView) inflater.inflate(R.layout.prop_label, null);
        label.setText(key);
        layout.addView(label);
        EditText edit = new EditText(getApplicationContext());
        edit.setTag(key);
        edit.setId(++index);
        mapping.put(key,edit);
        edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        edit.setText(df.format(additionalParams.getDouble(key)));
        layout.addView(edit, params);
      }
    }

    automatic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checking automatic disables the manual count field, and unchecking it enables the field
        // again.
        textIter.setEnabled(!isChecked);
      }
    });

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setView(scrollView);
    builder.setTitle(R.string.name_properties);

    builder.setPositiveButton(Resources.getSystem().getString(android.R.string.yes), new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int id)
      {
        // For every field, a blank or unparsable entry keeps the engine's current value, and only
        // a real difference sets recalc.
        BigDecimal x = getEngine().getX();
        boolean recalc = false;
        if (xCoord.getText() != null && xCoord.getText().length() > 0) {
          try {
            x = (BigDecimal) df.parse(xCoord.getText().toString());
            // BigDecimal equality includes scale, so entering 0.50 where the engine holds 0.5
            // counts as a change and redraws.
            recalc = !Objects.equals(x, getEngine().getX());
          } catch (ParseException ex) {
            Log.d("parse", "Unable to parse X ", ex);
          }
        }
        BigDecimal y = getEngine().getY();
        if (yCoord.getText() != null && yCoord.getText().length() > 0) {
          try {
            y = (BigDecimal) df.parse(yCoord.getText().toString());
            recalc = recalc || !Objects.equals(y, getEngine().getY());
          } catch (ParseException ex) {
            Log.d("parse", "Unable to parse Y ", ex);
          }
        }
        double rad = getEngine().getRadius();
        if (radius.getText() != null && radius.getText().length() > 0) {
          try {
            // Double.parseDouble ignores locale, so the radius always takes '.' as its separator.
            rad = Double.parseDouble(radius.getText().toString());
          } catch (NumberFormatException ex) {
            Log.d(TAG, "Not a number", ex);
          }
        }
        recalc = recalc || rad != getEngine().getRadius();

        int maxIter = getEngine().getMaxIterations();

        if (textIter.getText() != null && textIter.getText().length() > 0) {
          try {
            maxIter = Integer.parseInt(textIter.getText().toString());
          } catch (NumberFormatException ex) {
            Log.d(TAG, "Not an integer", ex);
          }
        }
        recalc = recalc || maxIter != getEngine().getMaxIterations() || automatic.isChecked() != getEngine().isAutoMaxIterations();
        // Switching between automatic and manual iterations also redraws.
        if (automatic.isChecked() )  {
          getEngine().setMaxIterations(0); // zero is auto max iterations
        } else {
          getEngine().setMaxIterations(maxIter);
        }

        if ( additionalParams != null && ! additionalParams.isEmpty()){
          for (Map.Entry<String, EditText> entry : mapping.entrySet()) {
            // The old value is unboxed from the bundle. A parameter is written back and marks a
            // redraw only when the parsed value differs from it.
            double val = (Double) additionalParams.get(entry.getKey());
            if (entry.getValue().getText() != null && entry.getValue().length() > 0) {
              try {
                val = Double.parseDouble(entry.getValue().getText().toString());
              } catch (NumberFormatException ex) {
                Log.d(TAG, "Not a number", ex);
              }
            }
            if (val != (Double) additionalParams.get(entry.getKey())){
              additionalParams.putDouble(entry.getKey(), val);
              recalc = true;
            }
          }
          // The bundle is handed back to the engine even when no value changed.
          getEngine().setParameters(additionalParams);
        }

        // No redraw happens unless a coordinate, radius, iteration count or mode, or parameter
        // actually changed.
        if (recalc){
          view.gotoPos(x, y, rad, true, true);
        }

        dialog.dismiss();
      }
    });

    // Cancel just closes the dialog, and no engine setting has been touched at that point.
    builder.setNegativeButton(Resources.getSystem().getString(android.R.string.no), (dialog, id) -> {
      dialog.dismiss();
    });
    builder.create().show();
  }

  private String getFileName(String fileFormat)
  {
    // The name is the engine type followed by a yyyyMMdd_HHmmss timestamp and the lower-cased
    // format, so a PNG name ends in ".png". Two calls within the same second give the same name.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
    return getEngine().getType() + sdf.format(new Date()) + "." + fileFormat.toLowerCase();
  }

  public Engine getEngine()
  {
    // Passes a null type to the application's lookup.
    return getEngine(null);
  }

  public Engine getEngine(String type)
  {
    FractalsApp app = (FractalsApp) getApplication();
    // Engines are held by the application object, so onCreate, onActivityResult and the menu
    // handlers all go through this call.
    return app.getEngine(type);
  }

}
