/*
 * An abstract Application base that stores itself in a static field when the app starts, then
 * offers static helpers that read that field. The helpers cover dialogs, trimming text, sharing
 * text and images through chooser intents, opening the Play Store, geocoding and last-known
 * location, Firebase short links for invites and profiles, image upload to Firebase Storage,
 * Remote Config and preferences. onCreate must run before any helper that uses the application
 * field. Results from async work reach the caller through the Callback interface. Callers receive
 * null when a step fails.
 */
package org.obmeto.buddyutils;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.obmeto.buddyutils.models.Image;

/**
 * Abstract, so a concrete subclass must be the class the platform creates for the app. Its
 * inherited onCreate is what fills the application field.
 */
public abstract class BaseApplication extends Application {

  public static final String ACTION_RATE = "actionRate";
  public static final String ACTION_THEME = "actionTheme";
  public static final String ACTION_FEEDBACK = "actionFeedback";
  public static final String ACTION_BUY = "actionBuy";
  public static final String ACTION_EARN = "actionEarn";
  public static final String ACTION_SHARE = "actionShare";
  public static final String LOG_TAG = "myapplication";
  public static final String APP_NOTIFICATION = "app_notification";
  public static final String LIKE = "Like";
  public static final String REPORT = "Report";
  public static final String CLICK_ACTION = "clickAction";
  public static final String LOG_FIREBASE_LISTENER = "firebaseListener";
  public static final String INTENT_KEY = "intentkey";
  public static final String THEME = "theme";
  /**
   * One day is 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an int before it is widened to
   * long.
   */
  public static final long MSEC_DAY = 1000 * 60 * 60 * 24;
  /**
   * One year is 365.25 days: 86,400,000 * 365 + 21,600,000 = 31,557,600,000 ms. This is computed
   * in long because MSEC_DAY is already long.
   */
  public static final long MSEC_YEAR = MSEC_DAY * 365 + (MSEC_DAY / 4);
  /**
   * A fixed 30-day month, 2,592,000,000 ms, which would overflow an int.
   */
  public static final long MSEC_MONTH = MSEC_DAY * 30;
  public static final String PROFILE = "profile";
  public static final String INVITEDBY = "invitedby";
  public static final int GOOGLE_SIGN_IN = 101;
  public static final String USER = "User";
  /**
   * Every date format is fixed to Locale.US, so month names and AM/PM markers come out in English
   * whatever the device locale is.
   */
  public static final SimpleDateFormat GOOGLE_BIRTHDATE_FORMAT =
      new SimpleDateFormat("yyyy-MM-dd", Locale.US);
  public static final SimpleDateFormat FULL_DATE_FORMAT = new SimpleDateFormat("d MMMM yyyy", Locale.US);
  public static final SimpleDateFormat SHORT_DATE_FORMAT = new SimpleDateFormat("d/MM/yy", Locale.US);
  public static final SimpleDateFormat TIME_FORMAT= new SimpleDateFormat("h:mm a", Locale.US);
  public static final SimpleDateFormat DATE_FORMAT= new SimpleDateFormat("d MMM yyyy", Locale.US);
  /**
   * Prints at most two fraction digits and drops trailing zeros, so 3.10 becomes "3.1" and 2.0
   * becomes "2".
   */
  public static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0.##");
  public static final String FCMTOKEN = "fcmToken";
  public static final String GEOFIRE = "Geofire";
  public static final String RATING = "rating";
  public static final String PROFILE_IMAGES = "ProfileImages";
  public static final String REFERRAL = "Referral";
  /**
   * Size of the target passed to Glide in uploadFirebaseImage, which bounds the uploaded bitmap's
   * edges.
   */
  private static final int MAX_IMAGE_EDGE = 1000;
  /**
   * Set in onCreate. Every static helper below that touches context, resources or services
   * dereferences it.
   */
  public static Application application;

  /**
   * Builds a dialog whose body is a layout resource, with a value of 0 meaning no body view. The
   * title view is inflated without a parent, and its text is set only in onShow, once the dialog's
   * views exist.
   */
  public static AlertDialog getAlertDialog(Activity context, String title, int viewId,
                                           String cancelButton, DialogInterface.OnClickListener cancelClicked,
                                           String okButton, DialogInterface.OnClickListener okClicked,
                                           DialogInterface.OnShowListener onShowListener) {

    AlertDialog.Builder builder = new AlertDialog.Builder(context)
        .setCustomTitle(
            context.getLayoutInflater().inflate(R.layout.layout_custom_title, null))
        .setCancelable(true);
    // A viewId of 0 is the sentinel for no custom body.
    if (viewId != 0) {
      builder.setView(viewId);
    }
    // A null cancelButton leaves the dialog with no negative button. Cancelling is still possible
    // because the dialog is cancelable.
    if (cancelButton != null) {
      builder.setNegativeButton(cancelButton, cancelClicked);
    }
    builder.setPositiveButton(okButton, okClicked);
    AlertDialog alertDialog = builder.create();
    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, okButton, okClicked);
    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialogInterface) {
        TextView titleView = alertDialog.findViewById(R.id.dialog_title);
        if (titleView != null) {
          titleView.setText(title);
        }
        // Reads colorOnSurface from the activity's theme, following references, so the negative
        // button matches the theme. typedValue.data holds the resolved color.
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.colorOnSurface, typedValue, true);
        int color = typedValue.data;
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(color);
        // This method installs its own OnShowListener, so a caller cannot set one separately
        // without losing the styling. The caller's listener is chained here, after the title and
        // button color are applied.
        if (onShowListener != null) {
          onShowListener.onShow(alertDialog);
        }
      }
    });
    return alertDialog;
  }

  /**
   * Variant that shows a single-choice list instead of a custom view. It takes no extra
   * OnShowListener. Passing -1 preselects no item, and the null item listener means a tap only
   * checks an item; the choice has to be read from the dialog's list view in the button handlers.
   */
  public static AlertDialog getAlertDialog(Activity context, String title, String[] choices,
                                           String cancelButton, DialogInterface.OnClickListener cancelClicked,
                                           String okButton, DialogInterface.OnClickListener okClicked) {

    AlertDialog.Builder builder = new AlertDialog.Builder(context)
        .setCustomTitle(
            context.getLayoutInflater().inflate(R.layout.layout_custom_title, null))
        .setCancelable(true);
    if (choices != null) {
      builder.setSingleChoiceItems(choices, -1, null);
    }
    if (cancelButton != null) {
      builder.setNegativeButton(cancelButton, cancelClicked);
    }
    builder.setPositiveButton(okButton, okClicked);
    AlertDialog alertDialog = builder.create();
    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, okButton, okClicked);
    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialogInterface) {
        TextView titleView = alertDialog.findViewById(R.id.dialog_title);
        if (titleView != null) {
          titleView.setText(title);
        }
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.colorOnSurface, typedValue, true);
        int color = typedValue.data;
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(color);
      }
    });
    return alertDialog;
  }

  /**
   * Linear scan that returns the key of the first entry whose value equals the given one, in the
   * map's iteration order. Objects.equals lets a null value match a null entry. A null result
   * means no match, a null map, or a matching key that is itself null.
   */
  public static <T, E> T getKeyByValue(Map<T, E> map, E value) {
    if (map == null) {
      return null;
    }
    for (Map.Entry<T, E> entry : map.entrySet()) {
      if (Objects.equals(value, entry.getValue())) {
        return entry.getKey();
      }
    }
    return null;
  }

  /**
   * Swaps keys and values into a new HashMap. When values repeat, the entry seen last in iteration
   * order wins, so {a=1, b=1} turns into a single entry for 1. A null map gives an empty map, not
   * null.
   */
  public static <K, V> Map<V, K> invertMap(final Map<K, V> map) {
    Map<V, K> retValue = new HashMap<>();
    if (map == null) {
      return retValue;
    }
    for (Map.Entry<K, V> pair : map.entrySet()) {
      retValue.put(pair.getValue(), pair.getKey());
    }
    return retValue;
  }

  /**
   * Both calendars use the default time zone. The age is the difference in years, minus one if
   * this year's birthday has not come yet. Born in June of year Y and checked in March of year
   * Y+30, it gives 30 - 1 = 29.
   */
  public static String getAge(long timeInMillis) {
    Calendar dob = Calendar.getInstance();
    Calendar today = Calendar.getInstance();
    dob.setTimeInMillis(timeInMillis);
    int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);
    // Counts a birthday as not yet reached when today's month and day come before it.
    if (today.get(Calendar.MONTH) < dob.get(Calendar.MONTH) || (today.get(Calendar.MONTH) == dob.get(Calendar.MONTH)
        && today.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH))) {
      age--;
    }
    return Integer.toString(age);
  }

  /**
   * The three overloads chain EditText to Editable to String. A null at any level yields "", so
   * callers can test length() without null checks.
   */
  public static String cleanString(String string) {
    if (string == null) {
      return "";
    }
    return string.trim();
  }

  public static String cleanString(Editable text) {
    if (text == null) {
      return "";
    }
    return cleanString(text.toString());
  }

  public static String cleanString(EditText editText) {
    if (editText == null) {
      return "";
    }
    return cleanString(editText.getText());
  }


  /**
   * A value of 0 renders grayscale and 1 keeps the original colors. The filter replaces any color
   * filter already on the view.
   */
  public static void setImageSaturation(float value, ImageView imageView) {
    ColorMatrix matrix = new ColorMatrix();
    matrix.setSaturation(value);
    imageView.setColorFilter(new ColorMatrixColorFilter(matrix));
  }

  public static String getTrace() {
    // Index 0 of the trace is this method itself and index 1 is its caller, so the result names
    // the code that called getTrace. For example it returns "MainActivity: onCreate() [42] - ",
    // with the package stripped from the class name.
    final StackTraceElement[] ste = new Throwable().getStackTrace();
    String methodName = ste[1].getMethodName();
    String className = ste[1].getClassName();
    int lineNumber = ste[1].getLineNumber();
    className = className.substring(className.lastIndexOf('.') + 1);
    return className + ": " + methodName + "() [" + lineNumber + "] - ";
  }

  /**
   * Posts to the main looper so this can be called from any thread. The toast appears after the
   * current main-thread work finishes.
   */
  public static void showToast(final String msg) {
    Handler handler = new Handler(application.getMainLooper());
    handler.post(new Runnable() {
      public void run() {
        Toast.makeText(application, msg, Toast.LENGTH_SHORT).show();
      }
    });
  }

  /**
   * A null string is answered at once on the calling thread. Otherwise the string is decoded on an
   * AsyncTask worker, and the callback runs on the main thread in onPostExecute. BitmapFactory
   * returns null when the bytes are not an image.
   */
  public static void stringToBitmap(String base64Image, Callback<Bitmap> callback) {
    if (base64Image == null) {
      callback.result(null);
      return;
    }
    new GetImageTask(callback).execute(base64Image);
  }

  /**
   * Only a BitmapDrawable can be shared, with no message attached. Any other drawable, or none,
   * does nothing.
   */
  public static void shareImage(ImageView imageView) {
    if (imageView.getDrawable() instanceof BitmapDrawable) {
      Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
      shareImage(imageView.getContext(), bitmap, null);
    }
  }

  /**
   * A blank URL is ignored. Glide loads through the application context, so the load is not tied
   * to the caller's lifecycle. The ready bitmap is handed straight to the Bitmap overload, which
   * is why onLoadCleared has nothing to release.
   */
  public static void shareImage(final Context context, String imageUrl, final String message) {
    if (cleanString(imageUrl).length() <= 0) {
      return;
    }
    Glide.with(application.getApplicationContext()).asBitmap().load(imageUrl).centerInside().into(new CustomTarget<Bitmap>() {
      @Override
      public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
        shareImage(context, resource, message);
      }

      @Override
      public void onLoadCleared(@Nullable Drawable placeholder) {
      }
    });
  }

  /**
   * Writes the bitmap as a full-quality JPEG to images/image.jpg in the cache directory, replacing
   * the previous share each time. It then sends a FileProvider URI with read permission granted to
   * the receiving app.
   */
  public static void shareImage(Context context, Bitmap bitmap, String message) {
    try {
      File file = new File(application.getCacheDir(), "images");
      // mkdirs returns false when the folder already exists, so false is normal here and is only
      // logged.
      boolean success = file.mkdirs();
      FileOutputStream outputStream =
          new FileOutputStream(file + "/image.jpg");
      bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
      outputStream.close();
      Log.v(BaseApplication.LOG_TAG, "Path created: " + success);
    } catch (IOException e) {
      e.printStackTrace();
      // If writing fails, nothing is shared.
      return;
    }

    // The file is rebuilt here because the one above is scoped to the try block. Only a file
    // written just now is shared.
    File imagesFolder = new File(application.getCacheDir(), "images");
    File newFile = new File(imagesFolder, "image.jpg");
    // The authority must match a FileProvider declared for this package with a path covering the
    // cache images folder; otherwise getUriForFile throws.
    Uri contentUri = FileProvider.getUriForFile(application, application.getPackageName() + ".fileprovider", newFile);
    if (contentUri != null) {
      Intent sharingIntent = new Intent();
      sharingIntent.setAction(Intent.ACTION_SEND);
      sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      sharingIntent.setDataAndType(contentUri, application.getContentResolver().getType(contentUri));
      sharingIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
      sharingIntent.putExtra(Intent.EXTRA_TEXT, cleanString(message));
      // No FLAG_ACTIVITY_NEW_TASK is added, so context has to be an Activity.
      context.startActivity(Intent.createChooser(sharingIntent,
          application.getString(R.string.buddyutils_share)));
    }
  }

  /**
   * A blank or null message is ignored. The chooser is started from the application context, which
   * requires FLAG_ACTIVITY_NEW_TASK.
   */
  public static void shareText(String message) {
    if (cleanString(message).length() <= 0) {
      return;
    }
    Intent sharingIntent = new Intent();
    sharingIntent.setAction(Intent.ACTION_SEND);
    sharingIntent.setType("text/plain");
    sharingIntent.putExtra(Intent.EXTRA_TEXT, cleanString(message));
    sharingIntent = Intent.createChooser(sharingIntent,
        application.getString(R.string.buddyutils_share));
    sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    application.startActivity(sharingIntent);
  }

  public static void openPlayStoreRating() {
    // Tries the market: scheme first, which a store app handles.
    Uri uri = Uri.parse("market://details?id=" + application.getPackageName());
    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
        | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
    intent.addFlags(flags);
    try {
      application.startActivity(intent);
    } catch (ActivityNotFoundException e) {
      intent = new Intent(Intent.ACTION_VIEW,
          Uri.parse("http://play.google.com/store/apps/details?id=" + application.getPackageName()));
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      application.startActivity(intent);
    }
    // The toast is shown whichever path opened the store.
    BaseApplication.showToast(application.getString(R.string.buddyutils_rateus));
  }

  /**
   * Geocoder.getFromLocation is synchronous, so this blocks the calling thread. It takes the first
   * result and returns the first non-null field in this order: address line, sub-locality,
   * locality, premises, country. A null location, an empty result list or any geocoder error is
   * caught and yields null.
   */
  public static String getAddress(Location location) {
    String addressToReturn = null;
    try {
      Geocoder geocoder = new Geocoder(application.getApplicationContext());
      List<Address> addresses =
          geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
      Address thisAddress = addresses.get(0);
      if (thisAddress.getAddressLine(0) != null) {
        addressToReturn = thisAddress.getAddressLine(0);
      } else if (thisAddress.getSubLocality() != null) {
        addressToReturn = thisAddress.getSubLocality();
      } else if (thisAddress.getLocality() != null) {
        addressToReturn = thisAddress.getLocality();
      } else if (thisAddress.getPremises() != null) {
        addressToReturn = thisAddress.getPremises();
      } else if (thisAddress.getCountryName() != null) {
        addressToReturn = thisAddress.getCountryName();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return addressToReturn;
  }

  /**
   * Looks at every provider the manager reports, whether enabled or not, and keeps the fix with
   * the smallest accuracy radius. Its time is recorded for the age check. If neither location
   * permission is granted, every provider is skipped and the result is null.
   */
  public static Location getLastKnownLocation(float desiredAccuracy, long maxAgeInMillis) {

    LocationManager locationManager =
        (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
    if (locationManager == null) {
      return null;
    }
    List<String> providers = locationManager.getAllProviders();
    Location bestLocation = null;
    long bestTime = Long.MIN_VALUE;
    float bestAccuracy = Float.MAX_VALUE;
    for (String provider : providers) {
      if (ContextCompat.checkSelfPermission(application, Manifest.permission.ACCESS_FINE_LOCATION) !=
          PackageManager.PERMISSION_GRANTED &&
          ContextCompat.checkSelfPermission(application, Manifest.permission.ACCESS_COARSE_LOCATION) !=
              PackageManager.PERMISSION_GRANTED) {
        continue;
      }
      Location lastKnown = locationManager.getLastKnownLocation(provider);
      if (lastKnown == null) {
        continue;
      }
      float accuracy = lastKnown.getAccuracy();
      long time = lastKnown.getTime();
      if (accuracy < bestAccuracy) {
        bestLocation = lastKnown;
        bestAccuracy = accuracy;
        bestTime = time;
      }
    }
    // When both limits are given, reject a fix that is too inaccurate or too old
    if (desiredAccuracy > 0 && maxAgeInMillis > 0) {
      // The accuracy check has to come first. With no fix, bestAccuracy is still Float.MAX_VALUE
      // and returns null here, before the age subtraction runs on a bestTime of Long.MIN_VALUE.
      // For example, a desiredAccuracy of 50 with a best fix of 80 also returns null.
      if (bestAccuracy > desiredAccuracy) {
        return null;
      }
      if ((System.currentTimeMillis() - bestTime) > maxAgeInMillis) {
        return null;
      }
    }
    return bestLocation;
  }

  /**
   * precision is a multiplier, not a count of digits. 100 keeps two decimals, so 12.3456 and
   * 77.5912 give "12.35:77.59".
   */
  public static String getRoundedLocation(Location location, double precision) {
    return roundToFraction(location.getLatitude(), precision)
        + ":"
        + roundToFraction(location.getLongitude(), precision);
  }

  /**
   * Scales the value, rounds it to a long, then scales it back: 12.3456 * 100 = 1234.56, which
   * rounds to 1235 and gives 12.35. A factor of 0 gives 0 / 0.0, which is NaN.
   */
  public static double roundToFraction(double value, double factor) {
    return Math.round(value * factor) / factor;
  }

  public static void setDistance(Location myLocation, Location location, TextView distance) {
    if (myLocation != null && location != null && FirebaseAuth.getInstance().getUid() != null) {
      // distanceTo returns meters. The cast truncates, so 1999 m shows as "1 Km".
      distance.setText((int) (myLocation.distanceTo(location) / 1000) + " Km");
      distance.setVisibility(View.VISIBLE);
    } else {
      // The label is hidden when either location is missing or no Firebase user is signed in.
      distance.setVisibility(View.GONE);
    }
  }

  /**
   * ACTION_SENDTO with a mailto URI limits the chooser to email apps. A signed-in user's uid is
   * added to the subject. FLAG_ACTIVITY_NEW_TASK is needed because it starts from the application
   * context.
   */
  public static void sendFeedback() {
    Intent intent =
        new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@mail.example", null));
    if (FirebaseAuth.getInstance().getCurrentUser() == null) {
      intent.putExtra(Intent.EXTRA_SUBJECT,
          "Feedback on " + application.getString(R.string.app_name));
    } else {
      intent.putExtra(Intent.EXTRA_SUBJECT,
          "Feedback on " + application.getString(R.string.app_name) +
              " from: " + cleanString(FirebaseAuth.getInstance().getUid()));
    }
    intent.putExtra(Intent.EXTRA_TEXT,
        "I want to give feedback \nAbout: " + application.getString(R.string.app_name) + " Android App" +
            "\nFeedback: ");
    intent = Intent.createChooser(intent,
        application.getString(R.string.buddyutils_menu_feedback));
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    application.startActivity(intent);
  }

  /**
   * Shares the short invite link when one is made. Otherwise, including when the user is signed
   * out, it shares the plain store URL.
   */
  public static void shareApp() {
    getAppShareLink(new Callback<String>() {
      @Override
      public void result(String shareLink) {
        if (shareLink != null) {
          shareText(application.getString(R.string.buddyutils_invite_message) + " " + shareLink);
        } else {
          shareText(application.getString(R.string.buddyutils_invite_message) + " https://play.google.com/store/apps/details?id=" + application.getPackageName());
        }
      }
    });
  }

  /**
   * With no signed-in user, the callback gets null at once. Otherwise the link carries the user's
   * uid in the invitedby parameter. The callback runs later, when Firebase completes the short
   * link, and receives null on failure or an empty result.
   */
  public static void getAppShareLink(Callback<String> shareLinkCreated) {
    String uid = FirebaseAuth.getInstance().getUid();
    if (uid == null) {
      shareLinkCreated.result(null);
      return;
    }
    FirebaseDynamicLinks.getInstance().createDynamicLink()
        .setLink(Uri.parse("https://play.google.com/store/apps/details?id=" +
            application.getPackageName() + "&" + INVITEDBY + "=" + uid))
        .setDomainUriPrefix("https://" + application.getString(R.string.DYNAMIC_LINK))
        .setAndroidParameters(
            new DynamicLink.AndroidParameters.Builder()
                .build())
        .setSocialMetaTagParameters(
            new DynamicLink.SocialMetaTagParameters.Builder()
                .setTitle(application.getString(R.string.app_name))
                .setDescription(application.getString(R.string.buddyutils_invite_message))
                .setImageUrl(Uri.parse(
                    "https://cdn.example/images/" + application.getString(R.string.app_name).toLowerCase() + ".png"))
                .build())
        .buildShortDynamicLink(ShortDynamicLink.Suffix.SHORT)
        .addOnCompleteListener(new OnCompleteListener<ShortDynamicLink>() {
          @Override
          public void onComplete(@NonNull Task<ShortDynamicLink> task) {
            if (task.isSuccessful() && task.getResult() != null &&
                task.getResult().getShortLink() != null) {
              Uri shortLink = task.getResult().getShortLink();
              shareLinkCreated.result(shortLink.toString());
            } else {
              shareLinkCreated.result(null);
            }
          }
        });
  }

  /**
   * Any null link shows the sign-in toast, whether the cause was being signed out or a failure to
   * create the link.
   */
  public static void shareProfile(String userId, String userName, String photoUrl) {
    getProfileShareLink(userId, userName, photoUrl, new Callback<String>() {
      @Override
      public void result(String shareLink) {
        if (shareLink != null) {
          shareText("Checkout " + userName + "'s profile on " +
              application.getString(R.string.app_name) + " " + shareLink);
        } else {
          BaseApplication.showToast(
              application.getString(R.string.buddyutils_signin_to_continue));
        }
      }
    });
  }

  /**
   * The link carries two ids: the current user as invitedby and the shared user as profile. The
   * description parameter receives the user name passed by shareProfile.
   */
  private static void getProfileShareLink(String userId, String
      description, String photoUrl, Callback<String> shareLinkCreated) {
    String uid = FirebaseAuth.getInstance().getUid();
    if (uid == null) {
      shareLinkCreated.result(null);
      return;
    }
    // A photo URL of five characters or fewer after trimming, such as "" or "null", is replaced by
    // the app's default image.
    if (cleanString(photoUrl).length() <= 5) {
      photoUrl =
          "https://cdn.example/images/" + application.getString(R.string.app_name).toLowerCase() + ".png";
    }
    FirebaseDynamicLinks.getInstance().createDynamicLink()
        .setLink(Uri.parse("https://play.google.com/store/apps/details?id=" +
            application.getPackageName() + "&" + INVITEDBY + "=" + uid + "&" + PROFILE + "=" + userId))
        .setDomainUriPrefix("https://" + application.getString(R.string.DYNAMIC_LINK))
        .setAndroidParameters(
            new DynamicLink.AndroidParameters.Builder().setMinimumVersion(-2)
                .build())
        .setSocialMetaTagParameters(
            new DynamicLink.SocialMetaTagParameters.Builder()
                .setTitle(application.getString(R.string.app_name))
                .setDescription(cleanString(description))
                .setImageUrl(Uri.parse(photoUrl))
                .build())
        .buildShortDynamicLink()
        .addOnCompleteListener(new OnCompleteListener<ShortDynamicLink>() {
          @Override
          public void onComplete(@NonNull Task<ShortDynamicLink> task) {
            if (task.isSuccessful() && task.getResult() != null &&
                task.getResult().getShortLink() != null) {
              Uri shortLink = task.getResult().getShortLink();
              shareLinkCreated.result(shortLink.toString());
            } else {
              shareLinkCreated.result(null);
            }
          }
        });
  }

  /**
   * Glide scales the image down with centerInside to fit the MAX_IMAGE_EDGE target. The Image is
   * built with height first, then width. Upload runs in two steps: putBytes, then getDownloadUrl.
   * The callback gets the Image with its URL set, or null if either step fails.
   */
  public static void uploadFirebaseImage(String url, final StorageReference imageRef,
                                         final Callback<Image> uploadedCallback) {
    Glide.with(application.getApplicationContext()).asBitmap().load(url).centerInside()
        .into(new CustomTarget<Bitmap>(MAX_IMAGE_EDGE, MAX_IMAGE_EDGE) {
          @Override
          public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
            Image image = new Image(resource.getHeight(), resource.getWidth());
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Quality 70 trades detail for a smaller upload, unlike the quality-100 file written
            // for sharing.
            resource.compress(Bitmap.CompressFormat.JPEG, 70, baos);
            byte[] data = baos.toByteArray();
            StorageMetadata metadata =
                new StorageMetadata.Builder().setContentType("image/jpeg").build();
            imageRef.putBytes(data, metadata).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
              @Override
              public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                imageRef.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                  @Override
                  public void onSuccess(Uri uri) {
                    image.setUrl(uri.toString());
                    uploadedCallback.result(image);
                  }
                }).addOnFailureListener(new OnFailureListener() {
                  @Override
                  public void onFailure(@NonNull Exception e) {
                    uploadedCallback.result(null);
                    e.printStackTrace();
                  }
                });
              }
            }).addOnFailureListener(new OnFailureListener() {
              @Override
              public void onFailure(@NonNull Exception e) {
                uploadedCallback.result(null);
                e.printStackTrace();
              }
            });
          }

          @Override
          public void onLoadCleared(@Nullable Drawable placeholder) {
          }
        });
  }

  /**
   * Remote Config returns 0 for a key it does not know. This method treats 0 as absent, so a value
   * of 0 set remotely also falls back to defaultValue.
   */
  public static long getRemoteLong(String key, long defaultValue) {
    long value = FirebaseRemoteConfig.getInstance().getLong(key);
    if (value != 0L) {
      return value;
    } else {
      return defaultValue;
    }
  }

  /**
   * The preferences file is named after the package and is private to the app.
   */
  public static SharedPreferences getPreferences() {
    return application.getSharedPreferences(application.getPackageName(), MODE_PRIVATE);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Assigned first so that static helpers, including getPreferences below, can be used during
    // the rest of onCreate.
    application = this;
    // Notification channels exist only on API 26 and later. The channel id is APP_NOTIFICATION, so
    // notifications must post with that id to use this sound and vibration.
    if (Build.VERSION.SDK_INT >= 26) {
      NotificationManager notificationManager =
          (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
      NotificationChannel appNotificationChannel =
          new NotificationChannel(APP_NOTIFICATION, application.getString(R.string.app_name),
              NotificationManager.IMPORTANCE_HIGH);
      appNotificationChannel.setDescription("Notifications for application");
      appNotificationChannel.enableLights(true);
      appNotificationChannel.setLightColor(ContextCompat.getColor(application, R.color.colorPrimary));
      appNotificationChannel.enableVibration(true);
      appNotificationChannel.setSound(Uri.parse("android.resource://"
          + application.getPackageName() + "/" + R.raw.buddyutils_notification), new AudioAttributes.Builder()
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
          .setUsage(AudioAttributes.USAGE_NOTIFICATION)
          .build());
      // Starts with no delay, vibrates for 500 ms, then pauses for 100 ms.
      appNotificationChannel.setVibrationPattern(new long[]{0, 500, 100});
      if (notificationManager != null) {
        notificationManager.createNotificationChannel(appNotificationChannel);
      }
    }
    // Restores the theme stored under THEME, following the system setting until one is saved.
    AppCompatDelegate.setDefaultNightMode(getPreferences().getInt(THEME, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM));
    // Fetches are throttled to once per hour. fetchAndActivate is asynchronous, so getRemoteLong
    // can still return defaults early in the session.
    FirebaseRemoteConfig.getInstance().setConfigSettingsAsync(new FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(TimeUnit.HOURS.toSeconds(1)).build());
    FirebaseRemoteConfig.getInstance().fetchAndActivate();
  }


  /**
   * Reversed bounds are swapped first. fitInRange(10, 0, 12.5) becomes the range 0..10 and returns
   * 10, while a value inside the range comes back unchanged.
   */
  public static double fitInRange(long min, long max, double value) {
    if (min > max) {
      long temp = min;
      min = max;
      max = temp;
    }
    if (value > max) {
      return max;
    }
    if (value < min) {
      return min;
    }
    return value;
  }

  /**
   * Single-method result interface used for every async helper here. In these uses, null signals
   * failure or a missing input.
   */
  public interface Callback<T> {

    void result(T t);
  }

  /**
   * Decodes a Base64 image string off the main thread. Only the first parameter is read.
   */
  private static class GetImageTask extends AsyncTask<String, Void, Bitmap> {

    final Callback<Bitmap> callback;

    GetImageTask(Callback<Bitmap> imageCallback) {
      this.callback = imageCallback;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
      // DEFAULT flags accept standard Base64, with or without line breaks.
      byte[] b = Base64.decode(params[0], Base64.DEFAULT);
      return BitmapFactory.decodeByteArray(b, 0, b.length);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
      super.onPostExecute(bitmap);
      // Runs on the main thread, so the callback can update views directly.
      callback.result(bitmap);
    }
  }
}
