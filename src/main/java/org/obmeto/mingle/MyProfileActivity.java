package org.obmeto.mingle;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.firebase.geofire.GeoFire;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;

import java.text.ParseException;
import java.util.Date;

import org.obmeto.buddyutils.models.Image;
import org.obmeto.buddyutils.views.PersonAppbarView;
import org.obmeto.mingle.models.User;

/**
 * Edits the signed-in person's own profile: photos, details, what they look for and where they
 * are. Saving also puts them in the nearby index of their gender.
 */
public class MyProfileActivity extends AppCompatActivity {

    private static final int PICK_IMAGE = 1;

    private String myUserId;
    private User user;
    private PersonAppbarView personAppbar;
    private EditText name;
    private EditText birthDate;
    private EditText description;
    private EditText distance;
    private EditText minAge;
    private EditText maxAge;
    private RadioGroup gender;
    private RadioGroup lookingFor;
    private TextView location;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile);
        setSupportActionBar(findViewById(R.id.person_toolbar));

        myUserId = FirebaseAuth.getInstance().getUid();
        if (myUserId == null) {
            finish();
            return;
        }
        personAppbar = findViewById(R.id.person_appbar);
        name = findViewById(R.id.edit_name);
        birthDate = findViewById(R.id.edit_birth_date);
        description = findViewById(R.id.edit_description);
        distance = findViewById(R.id.edit_distance);
        minAge = findViewById(R.id.edit_min_age);
        maxAge = findViewById(R.id.edit_max_age);
        gender = findViewById(R.id.gender);
        lookingFor = findViewById(R.id.looking_for);
        location = findViewById(R.id.text_location);

        findViewById(R.id.add_photo).setOnClickListener(v ->
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE));
        findViewById(R.id.remove_photo).setOnClickListener(v -> removePhoto());
        findViewById(R.id.save).setOnClickListener(v -> save());

        myRecord().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                user = dataSnapshot.getValue(User.class);
                if (user == null) {
                    user = new User(FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
                }
                fill();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                databaseError.toException().printStackTrace();
            }
        });
    }

    private DatabaseReference myRecord() {
        return FirebaseDatabase.getInstance().getReference(MyApplication.USER).child(myUserId);
    }

    private static GeoFire geoFire(boolean men) {
        return new GeoFire(FirebaseDatabase.getInstance().getReference(MyApplication.GEOFIRE + (men ? "Male" : "Female")));
    }

    private void fill() {
        personAppbar.setStringData(user.getName(), user.fetchSortedPhotos());
        name.setText(user.getName());
        if (user.hasDOB()) {
            birthDate.setText(MyApplication.GOOGLE_BIRTHDATE_FORMAT.format(new Date(user.getDob())));
        }
        if (user.getGender() != null) {
            gender.check(user.getGender() ? R.id.gender_man : R.id.gender_woman);
        }
        description.setText(user.getDescription());
        User.Preferences preferences = user.getPreferences();
        lookingFor.check(preferences.men ? R.id.looking_men : R.id.looking_women);
        distance.setText(MyApplication.DECIMAL_FORMAT.format(preferences.distance));
        minAge.setText(MyApplication.DECIMAL_FORMAT.format(preferences.minAge));
        maxAge.setText(MyApplication.DECIMAL_FORMAT.format(preferences.maxAge));
        Location here = MyApplication.getLastKnownLocation(0, 0);
        if (here != null) {
            user.setLocation(new LatLng(here.getLatitude(), here.getLongitude()));
            user.setAddress(MyApplication.cleanString(MyApplication.getAddress(here)));
        }
        location.setText(MyApplication.cleanString(user.getAddress()).length() > 0 ? user.getAddress() : user.toLocationString());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null || user == null) {
            return;
        }
        final String key = String.valueOf(new Date().getTime());
        MyApplication.uploadFirebaseImage(data.getData().toString(), FirebaseStorage.getInstance().getReference()
                .child(MyApplication.PROFILE_IMAGES).child(myUserId).child(key), (Image image) -> {
            if (image != null) {
                user.getPhotoUrls().put(key, image.getUrl());
                personAppbar.showFirst(image);
            }
        });
    }

    private void removePhoto() {
        Image image = personAppbar.getCurrentImage();
        if (image == null || user == null) {
            return;
        }
        user.getPhotoUrls().remove(MyApplication.getKeyByValue(user.getPhotoUrls(), image.getUrl()));
        personAppbar.setStringData(user.getName(), user.fetchSortedPhotos());
    }

    private static double readNumber(EditText editText, double fallback) {
        try {
            return Double.parseDouble(MyApplication.cleanString(editText));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private void save() {
        if (user == null) {
            return;
        }
        String dob = MyApplication.cleanString(birthDate);
        if (dob.length() > 0) {
            try {
                user.setDob(MyApplication.GOOGLE_BIRTHDATE_FORMAT.parse(dob).getTime());
            } catch (ParseException e) {
                birthDate.setError(getString(R.string.birth_date));
                return;
            }
        }
        user.setName(MyApplication.cleanString(name));
        if (gender.getCheckedRadioButtonId() != -1) {
            user.setGender(gender.getCheckedRadioButtonId() == R.id.gender_man);
        }
        user.setDescription(MyApplication.cleanString(description));
        User.Preferences preferences = user.getPreferences();
        preferences.men = lookingFor.getCheckedRadioButtonId() == R.id.looking_men;
        preferences.distance = readNumber(distance, preferences.distance);
        preferences.minAge = readNumber(minAge, preferences.minAge);
        preferences.maxAge = readNumber(maxAge, preferences.maxAge);

        myRecord().setValue(user);
        if (user.getGender() != null && user.hasLocation()) {
            geoFire(user.getGender()).setLocation(myUserId, user.toGeoLocation(), null);
            geoFire(!user.getGender()).removeLocation(myUserId);
        }
        setResult(RESULT_OK);
        finish();
    }
}
