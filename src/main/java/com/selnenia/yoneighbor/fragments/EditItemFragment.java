/*
 * Lets the user change the three photo slots of an existing item before moving on to its details
 * step. On creation it fills the slots from the item's server images with Picasso, marking each as
 * "old" and locked until its thumbnail loads. Tapping an empty, unlocked slot offers camera or
 * gallery; the result is cropped square, rotation-corrected, shown in the big preview and the
 * slot, shrunk to fit 600x800, and recorded by assignKey. Delete buttons clear a slot and mark
 * server images for deletion, and Next passes only the changed slots, in a new Item, to
 * MainActivity. The parallel arrays mPaths, mIsSet, mNewImages and mLocks hold per-slot state
 * indexed 0 to 2, while imageIndex and selectedImage name the slot that camera, gallery and crop
 * results write to.
 */
package com.selnenia.yoneighbor.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selnenia.yoneighbor.R;
import com.selnenia.yoneighbor.models.Image;
import com.selnenia.yoneighbor.models.Item;
import com.selnenia.yoneighbor.ui.MainActivity;
import com.selnenia.yoneighbor.utilities.Methods;
import com.selnenia.yoneighbor.utilities.PermissionUtils;
import com.selnenia.yoneighbor.utilities.ScalingUtils;
import com.selnenia.yoneighbor.widget.BaseFragment;
import com.soundcloud.android.crop.Crop;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class EditItemFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Folder on external storage that holds the crop output below; createImageFile and decodeFile
     * build the same folder path themselves.
     */
    String location = Environment.getExternalStorageDirectory().toString() + "/YONEIGHBOR/IMAGES";
    /**
     * Single crop destination shared by all slots; onActivityResult reads it back when the crop
     * returns.
     */
    private String sTmpPicPath = location + "/cropped_image.jpg";
    private ImageView bigImage, imageOne, imageTwo, imageThree, deleteOne, deleteTwo, deleteThree;
    private LinearLayout retakeNext;
    private RelativeLayout root;
    private TextView retake, next;
    /**
     * Index 0 to 2 of the slot that results go to; it is always changed together with
     * selectedImage so both name the same slot.
     */
    private int imageIndex;
    /**
     * Per slot: a server URL, a local file path after a capture, or "" when the slot is empty.
     */
    private String[] mPaths;
    /**
     * Per-slot change record whose key tells Next what to send: "" for nothing, "old" for an
     * untouched server image, DELETE for a removed server image, a server id for a replacement, or
     * "image_N" for a new picture.
     */
    private Image[] mNewImages;
    /**
     * mIsSet is true while a slot shows an image; mLocks is true while a server image is still
     * loading, and blocks the photo dialog for that slot.
     */
    private boolean[] mIsSet, mLocks;
    private ImageView selectedImage;
    /**
     * Server images in slot order; assignKey reads ids from this list at the same index as the
     * slot.
     */
    private ArrayList<Image> mImageUrls;
    private Item mItem;
    private static final String DELETE = "deleteImage";
    private static final String IMAGE_PREFIX = "image_";
    /**
     * Paths that start with this are loaded from a File rather than treated as URLs when a
     * thumbnail is tapped.
     */
    private static final String STORAGE_PREFIX = "/storage";
    private static final int FIRST_IMAGE = 0;
    private static final int SECOND_IMAGE = 1;
    private static final int THIRD_IMAGE = 2;
    private static final int DISMISS_TIME = 2000;
    /**
     * Key of a server image left as it was; Next leaves these out of the item it passes on.
     */
    private static final String OLD = "old";


    /**
     * The item is stored under "Item", which onCreateView reads back, so the fragment must be
     * built through this method.
     */
    public static EditItemFragment newInstance(Item item) {
        EditItemFragment fragment = new EditItemFragment();
        Bundle b = new Bundle();
        b.putParcelable("Item", item);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onPrepareOptionsMenu to be called, where the item actions are hidden.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = withLoadingView(inflater, R.layout.fragment_edit_item);

        // The slot arrays must exist before downloadImages writes into them below.
        mPaths = new String[]{"", "", ""};
        mIsSet = new boolean[]{false, false, false};
        mNewImages = new Image[]{new Image("", "", ""), new Image("", "", ""), new Image("", "", "")};
        mLocks = new boolean[]{false, false, false};

        // Assumes the arguments set by newInstance; the item's images decide which slots start
        // filled.
        mItem = getArguments().getParcelable("Item");

        mImageUrls = mItem.getItemImages();

        bigImage = (ImageView) view.findViewById(R.id.big_image_view);
        imageOne = (ImageView) view.findViewById(R.id.iv_small_image_one);
        imageTwo = (ImageView) view.findViewById(R.id.iv_small_image_two);
        imageThree = (ImageView) view.findViewById(R.id.iv_small_image_three);
        // The first slot is the target until a thumbnail is tapped.
        selectedImage = imageOne;
        imageIndex = FIRST_IMAGE;
        deleteOne = (ImageView) view.findViewById(R.id.iv_delete_one);
        deleteTwo = (ImageView) view.findViewById(R.id.iv_delete_two);
        deleteThree = (ImageView) view.findViewById(R.id.iv_delete_three);
        retake = (TextView) view.findViewById(R.id.tv_retake);
        next = (TextView) view.findViewById(R.id.tv_next);
        retakeNext = (LinearLayout) view.findViewById(R.id.ll_retake_next);

        retakeNext.setVisibility(View.VISIBLE);

        imageOne.setOnClickListener(this);
        imageTwo.setOnClickListener(this);
        imageThree.setOnClickListener(this);

        deleteOne.setOnClickListener(this);
        deleteTwo.setOnClickListener(this);
        deleteThree.setOnClickListener(this);

        next.setOnClickListener(this);
        retake.setOnClickListener(this);

        // Starts the asynchronous loads; slots stay locked until each load succeeds.
        downloadImages();

        showContentView();

        return view;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        try {
            // Hides the item actions while the photos are being edited.
            menu.findItem(R.id.edit).setVisible(false);
            menu.findItem(R.id.delete).setVisible(false);
            menu.findItem(R.id.change_status).setVisible(false);
        } catch (NullPointerException ex) {
        }
    }

    /**
     * Returns true only when both storage and camera are granted. Otherwise it requests one
     * missing permission, camera first, and returns false so the caller does not launch anything.
     */
    private boolean checkPermissions() {
        if (PermissionUtils.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && PermissionUtils.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)) {
            return true;
        } else if (!PermissionUtils.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)) {
            PermissionUtils.requestPermission(getActivity(), Manifest.permission.CAMERA,
                    getString(R.string.CAMERA), PermissionUtils.REQUEST.REQUEST_CAMERA);
        } else if (!PermissionUtils.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            PermissionUtils.requestPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    getString(R.string.WRITE_EXTERNAL_STORAGE), PermissionUtils.REQUEST.REQUEST_WRITE_EXTERNAL_STORAGE);
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // After a grant, checkPermissions runs again to request whichever permission is still
        // missing; a denial only shows a toast, and the camera or gallery is not launched from
        // here.
        switch (requestCode) {
            case PermissionUtils.REQUEST.REQUEST_WRITE_EXTERNAL_STORAGE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkPermissions();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.WRITE_EXTERNAL_STORAGE_DENIED), Toast.LENGTH_SHORT).show();
                }
                return;
            }
            case PermissionUtils.REQUEST.REQUEST_CAMERA: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkPermissions();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.WRITE_EXTERNAL_STORAGE_DENIED), Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }

    /**
     * Only the first three server images are used, one per slot; the loop skips any later ones.
     * Each slot gets the URL and the key "old", and is locked until its Picasso load succeeds; on
     * error it stays locked and unset. Only the first image also goes into the big preview.
     */
    private void downloadImages() {
        if (mImageUrls != null) {
            for (int i = 0; i < mImageUrls.size(); i++) {
                if (i == FIRST_IMAGE) {
                    mPaths[FIRST_IMAGE] = mImageUrls.get(FIRST_IMAGE).getImageURL();
                    mNewImages[FIRST_IMAGE].setImageKey(OLD);
                    mLocks[FIRST_IMAGE] = true;
                    if (!TextUtils.isEmpty(mPaths[FIRST_IMAGE])) {
                        // On success the slot counts as set, shows its delete button and unlocks.
                        Picasso.with(getContext()).load(mPaths[FIRST_IMAGE]).into(imageOne, new Callback() {
                            @Override
                            public void onSuccess() {
                                mIsSet[FIRST_IMAGE] = true;
                                deleteOne.setVisibility(View.VISIBLE);
                                mLocks[FIRST_IMAGE] = false;
                            }

                            @Override
                            public void onError() {
                            }
                        });
                        Picasso.with(getContext()).load(mPaths[FIRST_IMAGE]).into(bigImage);
                    }
                } else if (i == SECOND_IMAGE) {
                    mPaths[SECOND_IMAGE] = mImageUrls.get(SECOND_IMAGE).getImageURL();
                    mNewImages[SECOND_IMAGE].setImageKey(OLD);
                    mLocks[SECOND_IMAGE] = true;
                    if (!TextUtils.isEmpty(mPaths[SECOND_IMAGE])) {
                        Picasso.with(getContext()).load(mPaths[SECOND_IMAGE]).into(imageTwo, new Callback() {
                            @Override
                            public void onSuccess() {
                                mIsSet[SECOND_IMAGE] = true;
                                deleteTwo.setVisibility(View.VISIBLE);
                                mLocks[SECOND_IMAGE] = false;
                            }

                            @Override
                            public void onError() {
                            }
                        });
                    }
                } else if (i == THIRD_IMAGE) {
                    mPaths[THIRD_IMAGE] = mImageUrls.get(THIRD_IMAGE).getImageURL();
                    mNewImages[THIRD_IMAGE].setImageKey(OLD);
                    mLocks[THIRD_IMAGE] = true;
                    if (!TextUtils.isEmpty(mPaths[THIRD_IMAGE])) {
                        Picasso.with(getContext()).load(mPaths[THIRD_IMAGE]).into(imageThree, new Callback() {
                            @Override
                            public void onSuccess() {
                                mIsSet[THIRD_IMAGE] = true;
                                deleteThree.setVisibility(View.VISIBLE);
                                mLocks[THIRD_IMAGE] = false;
                            }

                            @Override
                            public void onError() {
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Creates the capture file and stores its URI and path on MainActivity, so onActivityResult
     * can find the photo after the camera app returns, then passes the URI as EXTRA_OUTPUT.
     */
    private void startCamera() {
        if (checkPermissions()) {
            Context context = getActivity();
            context.getPackageManager();
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            MainActivity activity = (MainActivity) context;
            // With no app that can take pictures, nothing happens.
            if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
                File photo = null;
                try {
                    photo = createImageFile();
                } catch (IOException ex) {
                    Toast.makeText(activity, "There was a problem saving the photo", Toast.LENGTH_LONG).show();
                }
                // If the file could not be made, a toast has been shown and the camera is not
                // started.
                if (photo != null) {
                    Uri fileUri = Uri.fromFile(photo);
                    activity.setCapturedImageURI(fileUri);
                    activity.setCurrentPhotoPath(fileUri.getPath());
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, activity.getCapturedImageURI());

                    // Request codes are shared with RentOutFragment, and onActivityResult checks
                    // against the same constants.
                    startActivityForResult(takePictureIntent, RentOutFragment.REQUEST_TAKE_PHOTO);
                }
            }
        }
    }

    /**
     * Lets the user pick an existing picture; the result comes back under RESULT_LOAD_IMG.
     */
    private void openGallery() {
        if (checkPermissions()) {
            Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(galleryIntent, RentOutFragment.RESULT_LOAD_IMG);
        }
    }

    /**
     * Names the capture file after the selected slot, e.g. imageTwo gives temp_edit_2.jpg, and 0
     * when no slot is selected. The folder is made here, as the camera app does not make it; the
     * file is not created.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        int photoIndex = 0;
        if (selectedImage == imageOne) {
            photoIndex = 1;
        } else if (selectedImage == imageTwo) {
            photoIndex = 2;
        } else if (selectedImage == imageThree) {
            photoIndex = 3;
        }
        String name = "temp_edit_" + photoIndex;
        String imageFileName = name + ".jpg";
        String location = Environment.getExternalStorageDirectory().toString() + "/YONEIGHBOR/IMAGES";
        File storageDir = new File(location);
        storageDir.mkdirs();
        File image = new File(storageDir, imageFileName);
        MainActivity activity = (MainActivity) getActivity();
        // The path is stored on MainActivity here as well; startCamera sets it again from the file
        // URI.
        activity.setCurrentPhotoPath(image.getAbsolutePath());
        return image;
    }

    /**
     * Shows a short confirmation that closes itself after DISMISS_TIME (2000 ms); the check skips
     * the dismiss once the fragment has no activity.
     */
    private void showDialog() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.dialog_looking_good);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dialog != null && getActivity() != null) {
                    dialog.dismiss();
                }
            }
        }, DISMISS_TIME);
    }

    /**
     * Both choices go through checkPermissions, so on a first use they may only request a
     * permission, and the user taps the slot again.
     */
    public void showPhotoDialog() {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());

        alertDialog.setTitle("Please choose:");

        alertDialog.setPositiveButton(getContext().getString(R.string.take_a_photo),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startCamera();
                    }
                });

        alertDialog.setNegativeButton(getContext().getString(R.string.upload),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        openGallery();
                    }
                });

        alertDialog.show();
    }

    /**
     * Returns path unchanged when the image already fits within the desired size; otherwise it
     * writes a FIT-scaled JPEG at quality 100 named "tmp" + name + ".jpg" in the images folder and
     * returns that path, e.g. name "1" gives tmp1.jpg. Any Throwable before that path is set also
     * gives back the original path.
     */
    private String decodeFile(String path, int DESIREDWIDTH, int DESIREDHEIGHT, String name) {
        String strMyImagePath = null;
        Bitmap scaledBitmap = null;
        try {
            // Part 1: Decode image
            Bitmap unscaledBitmap = ScalingUtils.decodeFile(path, DESIREDWIDTH, DESIREDHEIGHT, ScalingUtils.ScalingLogic.FIT);

            // For example with 600x800, a 500x700 image fits and keeps its path, while a 1200x1600
            // one is scaled.
            if (!(unscaledBitmap.getWidth() <= DESIREDWIDTH && unscaledBitmap.getHeight() <= DESIREDHEIGHT)) {
                // Part 2: Scale image
                scaledBitmap = ScalingUtils.createScaledBitmap(unscaledBitmap, DESIREDWIDTH, DESIREDHEIGHT, ScalingUtils.ScalingLogic.FIT);
            } else {
                unscaledBitmap.recycle();
                return path;
            }

            String extr = Environment.getExternalStorageDirectory().toString();
            File mFolder = new File(extr + "/YONEIGHBOR/IMAGES");
            if (!mFolder.exists()) {
                mFolder.mkdir();
            }

            String tmpFileName = "tmp" + name + ".jpg";

            File tmpFile = new File(mFolder, tmpFileName);
            strMyImagePath = tmpFile.getAbsolutePath();
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(tmpFile);
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                fos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Part 3: Clean up
            scaledBitmap.recycle();
        } catch (Throwable e) {
        }

        if (strMyImagePath == null) {
            return path;
        }
        return strMyImagePath;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        MainActivity activity = (MainActivity) getActivity();

        Bitmap bitmap;
        Bitmap bitmap_rotated;
        Bitmap bitmap_small;
        Bitmap bitmap_big;
        String photoPath = "";
        if (requestCode == RentOutFragment.REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) { // CAMERA
            Methods.addToGallery(getActivity(), activity.getCurrentPhotoPath());
            photoPath = activity.getCurrentPhotoPath();
            // The taken photo is cropped into sTmpPicPath, and the result returns to this fragment
            // with Crop.REQUEST_CROP.
            Crop.of(Uri.parse("file:///" + photoPath), Uri.parse("file:///" + sTmpPicPath)).asSquare().start(getActivity(), this);
        } else if (requestCode == RentOutFragment.RESULT_LOAD_IMG && resultCode == Activity.RESULT_OK) { // Gallery Attached
            Uri selectedImage = data.getData();
            if (getActivity() != null) {
                photoPath = Methods.getRealPathFromURI(selectedImage, getActivity());
            }
            Crop.of(Uri.parse("file:///" + photoPath), Uri.parse("file:///" + sTmpPicPath)).asSquare().start(getActivity(), this);
        } else if (requestCode == Crop.REQUEST_CROP && resultCode == Activity.RESULT_OK) {
            photoPath = Methods.getRealPathFromURI(Uri.parse(sTmpPicPath), getActivity());
        } else {
            // Cancelled results and other request codes leave every slot unchanged.
            return;
        }

        bitmap = Methods.getBitmapFromPath(photoPath);
        // The rotated bitmap is the source for the file copy, the big preview and the thumbnail.
        bitmap_rotated = Methods.correctRotation(photoPath, bitmap);

        // The current photo path must point at the rotated copy before assignKey below, because
        // decodeFile reads it from there. The copy is per slot, since a slot whose image already
        // fits keeps this path.
        activity.setCurrentPhotoPath(Methods.persistImage(bitmap_rotated, "tmp_rotated_img_" + imageIndex + ".jpg").getAbsolutePath());

        // Preview and thumbnail are each scaled with FIT to their own view's current size.
        bitmap_big = ScalingUtils.createScaledBitmap(
                bitmap_rotated, bigImage.getWidth(),
                bigImage.getHeight(), ScalingUtils.ScalingLogic.FIT);
        bigImage.setImageBitmap(bitmap_big);

        bitmap_small = ScalingUtils.createScaledBitmap(
                bitmap_rotated, selectedImage.getWidth(),
                selectedImage.getHeight(), ScalingUtils.ScalingLogic.FIT);
        selectedImage.setImageBitmap(bitmap_small);

        // Shows the delete button of the slot that was just filled.
        switch (imageIndex) {
            case FIRST_IMAGE:
                deleteOne.setVisibility(View.VISIBLE);
                break;

            case SECOND_IMAGE:
                deleteTwo.setVisibility(View.VISIBLE);
                break;

            case THIRD_IMAGE:
                deleteThree.setVisibility(View.VISIBLE);
                break;
        }

        // Key 1 records the slot as filled, using the current photo path set above.
        assignKey(selectedImage, imageIndex, 1);

        showDialog();
    }

    /**
     * key 0 clears the slot at index and key 1 fills it from MainActivity's current photo path;
     * image is the thumbnail view that shows the change.
     */
    private void assignKey(ImageView image, int index, int key) {

        MainActivity activity = (MainActivity) getActivity();

        // Key 0 clears the slot: a server image (key "old" or a server id) becomes a delete
        // request with its server id, while a new "image_" picture is simply forgotten. For
        // example, deleting a replaced server image gives {id, DELETE}, and deleting "image_3"
        // gives empty id and key.
        switch (key) {
            case 0:
                mIsSet[index] = false;
                mPaths[index] = "";
                // The big preview is reset to the camera picture whichever slot was cleared.
                bigImage.setImageResource(R.drawable.camera);
                image.setImageResource(R.drawable.add_item);

                if (!mNewImages[index].getImageKey().startsWith(IMAGE_PREFIX)) {
                    mNewImages[index].setId(mImageUrls.get(index).getId());
                    mNewImages[index].setImageKey(DELETE);
                } else {
                    mNewImages[index].setId("");
                    mNewImages[index].setImageKey("");
                }
                break;
            case 1:
                mIsSet[index] = true;
                // Slot index is the file name suffix, so slot 1 is shrunk into tmp1.jpg when
                // larger than 600x800.
                mPaths[index] = decodeFile(activity.getCurrentPhotoPath(), 600, 800, String.valueOf(index));
                // A slot of a server image (deleted, retaken, or already replaced once, as the
                // crop's result comes after the picked image's) becomes a replacement that keeps
                // the server id. Otherwise it is a new image keyed by its 1-based slot, e.g. index
                // 1 gives "image_2".
                if (!TextUtils.isEmpty(mNewImages[index].getImageKey()) && !mNewImages[index].getImageKey().startsWith(IMAGE_PREFIX)) {
                    mNewImages[index].setId(mImageUrls.get(index).getId());
                    mNewImages[index].setImageURL(mPaths[index]);
                    mNewImages[index].setImageKey(mImageUrls.get(index).getId());
                } else {
                    mNewImages[index].setId("");
                    mNewImages[index].setImageURL(mPaths[index]);
                    mNewImages[index].setImageKey(IMAGE_PREFIX + (index + 1));
                }
                break;
        }
    }

    /**
     * True when at least one slot shows an image; Next requires this.
     */
    private boolean checkImages() {
        return mIsSet[0] || mIsSet[1] || mIsSet[2];
    }

    /**
     * First non-empty path in slot order, or "" when none; e.g. with slot 0 cleared and slot 1
     * holding a URL, the URL is returned.
     */
    private String getNextFragmentImage() {
        String nextFragmentImage = "";
        for (int i = 0; i < mPaths.length; i++) {
            if (!mPaths[i].equals("")) {
                nextFragmentImage = mPaths[i];
                break;
            }
        }
        return nextFragmentImage;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Each delete button hides itself and selects its slot before clearing it, so a
            // following retake fills the cleared slot.
            case R.id.iv_delete_one:
                deleteOne.setVisibility(View.GONE);
                selectedImage = imageOne;
                imageIndex = FIRST_IMAGE;

                assignKey(selectedImage, imageIndex, 0);
                break;

            case R.id.iv_delete_three:
                deleteThree.setVisibility(View.GONE);
                selectedImage = imageThree;
                imageIndex = THIRD_IMAGE;

                assignKey(selectedImage, imageIndex, 0);
                break;

            case R.id.iv_delete_two:
                deleteTwo.setVisibility(View.GONE);
                selectedImage = imageTwo;
                imageIndex = SECOND_IMAGE;

                assignKey(selectedImage, imageIndex, 0);
                break;

            // A filled slot is shown in the big preview; an empty one opens the photo dialog
            // unless its server image is still loading. Either way the slot becomes the target for
            // results.
            case R.id.iv_small_image_one:
                selectedImage = imageOne;
                imageIndex = FIRST_IMAGE;
                if (mIsSet[FIRST_IMAGE]) {
                    // Local captures start with STORAGE_PREFIX and are loaded as files; server
                    // images are loaded by URL.
                    if (mPaths[FIRST_IMAGE].startsWith(STORAGE_PREFIX)) {
                        Picasso.with(getContext()).load(new File(mPaths[FIRST_IMAGE])).into(bigImage);
                    } else {
                        Picasso.with(getContext()).load(mPaths[FIRST_IMAGE]).into(bigImage);
                    }
                } else {
                    if (!mLocks[FIRST_IMAGE])
                        showPhotoDialog();
                }
                break;

            case R.id.iv_small_image_three:
                selectedImage = imageThree;
                imageIndex = THIRD_IMAGE;
                if (mIsSet[THIRD_IMAGE]) {
                    if (mPaths[THIRD_IMAGE].startsWith(STORAGE_PREFIX)) {
                        Picasso.with(getContext()).load(new File(mPaths[THIRD_IMAGE])).into(bigImage);
                    } else {
                        Picasso.with(getContext()).load(mPaths[THIRD_IMAGE]).into(bigImage);
                    }
                } else {
                    if (!mLocks[THIRD_IMAGE])
                        showPhotoDialog();
                }
                break;

            case R.id.iv_small_image_two:
                selectedImage = imageTwo;
                imageIndex = SECOND_IMAGE;
                if (mIsSet[SECOND_IMAGE]) {
                    if (mPaths[SECOND_IMAGE].startsWith(STORAGE_PREFIX)) {
                        Picasso.with(getContext()).load(new File(mPaths[SECOND_IMAGE])).into(bigImage);
                    } else {
                        Picasso.with(getContext()).load(mPaths[SECOND_IMAGE]).into(bigImage);
                    }
                } else {
                    if (!mLocks[SECOND_IMAGE])
                        showPhotoDialog();
                }
                break;

            case R.id.tv_next:
                if (checkImages()) {
                    ArrayList<Image> tempList = new ArrayList<>();
                    for (int i = 0; i < mNewImages.length; i++) {
                        // Only changed slots are sent: "old" and empty keys are skipped. For
                        // example, with slot 0 untouched, slot 1 deleted and slot 2 newly taken,
                        // the list holds two entries, the DELETE one and "image_3".
                        if (!mNewImages[i].getImageKey().equals(OLD) &&
                                !TextUtils.isEmpty(mNewImages[i].getImageKey())) {
                            tempList.add(mNewImages[i]);
                        }
                    }
                    // The edited image list goes into an Item built from mItem, so the fragment's
                    // own item keeps its images.
                    Item newItem = new Item(mItem);
                    newItem.setItemImages(tempList);
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).goToEditItemDetails(newItem, getNextFragmentImage());
                    }
                } else {
                    // No slot shows an image, so the user is told a photo is required and stays
                    // here.
                    Toast.makeText(getContext(), getString(R.string.photo_required), Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.tv_retake:
                // Retake reuses whichever slot was selected last, the first one before any tap.
                startCamera();
                break;
        }
    }
}
