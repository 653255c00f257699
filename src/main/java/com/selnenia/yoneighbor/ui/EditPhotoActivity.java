package com.selnenia.yoneighbor.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selnenia.yoneighbor.R;
import com.selnenia.yoneighbor.local.SecurePreferences;
import com.selnenia.yoneighbor.models.User;
import com.selnenia.yoneighbor.server.GetRequestModel;
import com.selnenia.yoneighbor.server.MyHttpClient;
import com.selnenia.yoneighbor.server.RequestDataProvider;
import com.selnenia.yoneighbor.server.ServerResponse;
import com.selnenia.yoneighbor.server.ServerResponseHandler;
import com.google.gson.reflect.TypeToken;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;

import org.json.JSONException;

/**
 * Changes the profile photo of the user given under "USER_PROFILE": takes a photo with the camera
 * ("TAKE_PHOTO" true) or picks one from the gallery, lets the user crop it square, then uploads it
 * with the profile's other fields through editUserProfile. On success the new image URL is stored
 * under USER_IMAGE before the result is set to RESULT_OK, because the caller's onActivityResult
 * reloads the header photo from it. Any cancel or failure ends with RESULT_CANCELED.
 */
public class EditPhotoActivity extends AppCompatActivity {
    private static final int REQUEST_TAKE_PHOTO = 101;
    private static final String STATE_CAMERA_FILE = "STATE_CAMERA_FILE";
    private static final String STATE_CROP_FILE = "STATE_CROP_FILE";

    private User myProfile;
    private File cameraFile;
    private File cropFile;
    private ImageView photo;
    private TextView status;
    private MyHttpClient myHttpClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_photo);
        setTitle(R.string.account_edit_photo_title);
        photo = (ImageView) findViewById(R.id.photo);
        status = (TextView) findViewById(R.id.status);

        myProfile = getIntent().getParcelableExtra("USER_PROFILE");

        if (savedInstanceState != null) {
            // The camera or crop screen may have outlived this activity; keep their target files.
            String camera = savedInstanceState.getString(STATE_CAMERA_FILE);
            String crop = savedInstanceState.getString(STATE_CROP_FILE);
            cameraFile = camera == null ? null : new File(camera);
            cropFile = crop == null ? null : new File(crop);
        } else if (getIntent().getBooleanExtra("TAKE_PHOTO", false)) {
            takePhoto();
        } else {
            // Opens the gallery; the picked image comes back under Crop.REQUEST_PICK.
            Crop.pickImage(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (cameraFile != null) {
            outState.putString(STATE_CAMERA_FILE, cameraFile.getAbsolutePath());
        }
        if (cropFile != null) {
            outState.putString(STATE_CROP_FILE, cropFile.getAbsolutePath());
        }
    }

    private File photoFile(String prefix) {
        File folder = new File(getCacheDir(), "photos");
        folder.mkdirs();
        return new File(folder, prefix + System.currentTimeMillis() + ".jpg");
    }

    /**
     * The camera app writes the full-size photo into a file of ours, which it reaches through the
     * FileProvider declared in the manifest.
     */
    private void takePhoto() {
        cameraFile = photoFile("camera_");
        Uri output = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", cameraFile);
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, getString(R.string.account_no_camera), Toast.LENGTH_SHORT).show();
            cancel();
        }
    }

    private void crop(Uri source) {
        cropFile = photoFile("profile_");
        Crop.of(source, Uri.fromFile(cropFile)).asSquare().withMaxSize(800, 800).start(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK && cameraFile != null && cameraFile.length() > 0) {
            crop(Uri.fromFile(cameraFile));
        } else if (requestCode == Crop.REQUEST_PICK && resultCode == RESULT_OK && data != null && data.getData() != null) {
            crop(data.getData());
        } else if (requestCode == Crop.REQUEST_CROP && resultCode == RESULT_OK && cropFile != null) {
            photo.setImageBitmap(BitmapFactory.decodeFile(cropFile.getPath()));
            try {
                upload(cropFile);
            } catch (JSONException | UnsupportedEncodingException e) {
                e.printStackTrace();
                cancel();
            }
        } else if (requestCode == Crop.REQUEST_CROP && resultCode == Crop.RESULT_ERROR) {
            Throwable error = Crop.getError(data);
            Toast.makeText(this, error == null ? getString(R.string.error_profile) : error.getMessage(), Toast.LENGTH_SHORT).show();
            cancel();
        } else {
            cancel();
        }
    }

    private void upload(File image) throws JSONException, UnsupportedEncodingException {
        status.setText(R.string.account_uploading_photo);
        myHttpClient = new MyHttpClient();
        RequestDataProvider requestDataProvider = new RequestDataProvider(this);
        // The profile's other fields are sent unchanged with the photo, as the other profile edits
        // send them all.
        GetRequestModel requestModel = requestDataProvider.editUserProfile(
                myProfile == null ? null : myProfile.getUserMobileNumber(),
                myProfile == null ? null : myProfile.getLongitude(),
                myProfile == null ? null : myProfile.getLatitude(),
                myProfile == null ? null : myProfile.getPlaceID(),
                myProfile == null ? null : myProfile.getUserAddress(),
                myProfile == null ? null : myProfile.getUsername(),
                image);

        // The server answers with the updated profile, which carries the new image URL.
        Type type = new TypeToken<ServerResponse<User>>() {
        }.getType();
        myHttpClient.post(requestModel.getUrl(), requestModel.getParams(), new ServerResponseHandler<User>(type) {
            @Override
            public void onServerSuccess(User data, String message) {
                if (data != null && !TextUtils.isEmpty(data.getUserImageUrl())) {
                    SecurePreferences.getInstance(EditPhotoActivity.this).put("USER_IMAGE", data.getUserImageUrl());
                }
                Toast.makeText(EditPhotoActivity.this, message, Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onServerFailure(String message) {
                fail(message);
            }

            @Override
            public void onDataError(String message) {
                fail(message);
            }

            @Override
            public void onConnectivityError(String message) {
                fail(message);
            }
        });
    }

    private void fail(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        cancel();
    }

    private void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (myHttpClient != null) {
            myHttpClient.cancelAllRequests(true);
        }
    }
}
