/*
 * Collects up to three listing photos, one per slot, taken with the camera or picked from the
 * gallery, and hands the saved file paths to MainActivity when the user presses next. Each
 * incoming image is cropped square, rotation-corrected, written to a per-slot file and then shrunk
 * to a copy within 600x800 whose path the slot keeps. selectedImage decides which slot every
 * camera, gallery or crop result fills, so it must be set before the chooser dialog or camera is
 * opened. The current photo path is shared through MainActivity: createImageFile and startCamera
 * set it, addPhotoToGallery reads it, and onActivityResult overwrites it with the rotated file
 * before decodeFile reads it back. Every action goes through checkPermissions first, which asks
 * for camera and storage access one at a time before any image can be chosen.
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
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selnenia.yoneighbor.R;
import com.selnenia.yoneighbor.ui.MainActivity;
import com.selnenia.yoneighbor.utilities.Methods;
import com.selnenia.yoneighbor.utilities.PermissionUtils;
import com.selnenia.yoneighbor.utilities.ScalingUtils;
import com.selnenia.yoneighbor.widget.BaseFragment;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class RentOutFragment extends BaseFragment implements View.OnClickListener
{
    /**
     * Request code for the camera intent, told apart in onActivityResult from the gallery code and
     * Crop.REQUEST_CROP.
     */
    static final int REQUEST_TAKE_PHOTO = 101;
    static final int RESULT_LOAD_IMG = 102;
    /**
     * Milliseconds the confirmation dialog stays up before showDialog's handler dismisses it.
     */
    static final int DISMISS_TIME = 2000;
    /**
     * Folder under the external storage root where camera output, rotated copies and scaled copies
     * are written.
     */
    String location = Environment.getExternalStorageDirectory().toString()+ "/YONEIGHBOR/IMAGES";
    /**
     * Single crop output file shared by all three slots, so each crop overwrites the previous one
     * before it is processed.
     */
    private String sTmpPicPath = location + "/" + "cropped_image.jpg";

    private TextView retake, next;
    private ImageView bigImage;
    private ImageView imageOne;
    private ImageView imageTwo;
    private ImageView imageThree;
    private ImageView deleteOne, deleteTwo, deleteThree;

    /**
     * Slot that the next camera, gallery or crop result will fill; compared by identity against
     * the three slot views.
     */
    private ImageView selectedImage;
    /**
     * A true flag means the slot holds an image: clicking it then previews that image instead of
     * opening the chooser, and checkImages shows the retake/next bar.
     */
    private boolean isSetOne = false;
    private boolean isSetTwo = false;
    private boolean isSetThree = false;
    /**
     * Set once showPhotoDialog opens the chooser, so checkPermissions does not open another one
     * while it is set.
     */
    private boolean dialogDisplayed = false;

    /**
     * Paths of the upload-sized copies for each slot; a null or empty path means the slot is empty
     * and is left out when next is pressed.
     */
    private String pathOne, pathTwo, pathThree;
    private AlertDialog.Builder alertDialog;

    private ArrayList<String> mPathList;
    private LinearLayout retakeNext;

    private String nameStamp = "";

    @Override
    public void onCreate (@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        final View view = inflater.inflate(R.layout.fragment_rent_out, container, false);
        bigImage = (ImageView) view.findViewById(R.id.big_image_view);
        imageOne = (ImageView) view.findViewById(R.id.iv_rent_out_one);
        imageTwo = (ImageView) view.findViewById(R.id.iv_rent_out_two);
        imageThree = (ImageView) view.findViewById(R.id.iv_rent_out_three);

        deleteOne = (ImageView) view.findViewById(R.id.iv_delete_one);
        deleteTwo = (ImageView) view.findViewById(R.id.iv_delete_two);
        deleteThree = (ImageView) view.findViewById(R.id.iv_delete_three);

        retake = (TextView) view.findViewById(R.id.tv_retake);
        next = (TextView) view.findViewById(R.id.tv_next);

        retakeNext = (LinearLayout) view.findViewById(R.id.ll_retake_next);

        bigImage.setOnClickListener(this);
        imageOne.setOnClickListener(this);
        imageTwo.setOnClickListener(this);
        imageThree.setOnClickListener(this);

        deleteOne.setOnClickListener(this);
        deleteTwo.setOnClickListener(this);
        deleteThree.setOnClickListener(this);

        retake.setOnClickListener(this);
        next.setOnClickListener(this);

        // Waits for the first layout pass so bigImage and the slot views have real sizes before
        // any image is scaled to them.
        ViewTreeObserver vto = bigImage.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout ()
            {
                // Removed at once so the permission check and chooser run only on the first
                // layout, not on every relayout.
                bigImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // The first image the user picks fills slot one by default.
                selectedImage = imageOne;
                checkPermissions();
            }
        });

        return view;
    }

    /**
     * Returns true only when both camera and storage permissions are granted, and in that case
     * also opens the chooser unless one is already marked displayed. Otherwise it asks for the
     * camera first and storage only once the camera is granted, so a single request is pending at
     * a time.
     */
    private boolean checkPermissions ()
    {
        boolean done = false;
        if (
                PermissionUtils.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                PermissionUtils.checkSelfPermission(getActivity(), Manifest.permission.CAMERA))
        {
            if(!dialogDisplayed)
            {
                showPhotoDialog();
            }
            done = true;
        }
        else
        {
            // Request codes: 4 for the camera, 2 for external storage
            if (!PermissionUtils.checkSelfPermission(getActivity(), Manifest.permission.CAMERA))
            {
                PermissionUtils.requestPermission(getActivity(), Manifest.permission.CAMERA, getString(R.string.CAMERA),
                        PermissionUtils.REQUEST.REQUEST_CAMERA);
            }
            else if (!PermissionUtils.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                PermissionUtils.requestPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, getString(R.string.WRITE_EXTERNAL_STORAGE),
                        PermissionUtils.REQUEST.REQUEST_WRITE_EXTERNAL_STORAGE);
            }
        }
        return done;
    }

    /**
     * Each grant calls checkPermissions again, which either asks for the remaining permission or,
     * once both are held, opens the chooser; an empty result array means the request was cancelled
     * and counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PermissionUtils.REQUEST.REQUEST_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkPermissions();
                } else {

                    // permission denied
                    Toast.makeText(getActivity(), getString(R.string.WRITE_EXTERNAL_STORAGE_DENIED), Toast.LENGTH_SHORT).show();
                }
                return;
            }
            case PermissionUtils.REQUEST.REQUEST_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkPermissions();
                } else {

                    // permission denied
                    Toast.makeText(getActivity(), getString(R.string.WRITE_EXTERNAL_STORAGE_DENIED), Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }

    /**
     * Builds the chooser whose buttons lead to startCamera or openGallery; both re-run
     * checkPermissions before launching anything.
     */
    public void showPhotoDialog()
    {
        alertDialog = new AlertDialog.Builder(getContext());
        alertDialog.setTitle("Please choose:");
        alertDialog.setPositiveButton(getContext().getString(R.string.take_a_photo), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                startCamera();
            }
        });
        alertDialog.setNegativeButton(getContext().getString(R.string.upload), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                openGallery();
            }
        });
        alertDialog.show();
        dialogDisplayed = true;
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                dialogDisplayed = false;
            }
        });
    }

    /**
     * Handles every button and slot; checkImages runs after each click so the retake/next bar
     * follows the slots' filled state, including after a delete.
     */
    @Override
    public void onClick (View view)
    {
        switch (view.getId())
        {
            // Retakes into whichever slot is currently selected, replacing that slot's image when
            // the result returns.
            case R.id.tv_retake:
                startCamera();
                break;

            // Builds the list in slot order and skips empty slots, so with only slot two filled
            // MainActivity receives a one-element list.
            case R.id.tv_next:
                MainActivity activity = ((MainActivity) getActivity());
                mPathList = new ArrayList<>();
                if(!TextUtils.isEmpty(pathOne))
                {
                    mPathList.add(pathOne);
                }
                if(!TextUtils.isEmpty(pathTwo))
                {
                    mPathList.add(pathTwo);
                }
                if(!TextUtils.isEmpty(pathThree))
                {
                    mPathList.add(pathThree);
                }

                activity.setPathList(mPathList);
                ((MainActivity) getActivity()).goToRentOutUploadFragment();
                break;

            // A filled slot is redecoded from its stored path to fit the big preview; an empty
            // slot opens the chooser, and the slot stays selected for the result either way.
            case R.id.iv_rent_out_one:
                selectedImage = imageOne;
                if(isSetOne)
                {
                    bigImage.setImageBitmap(ScalingUtils.decodeFile(pathOne, bigImage.getWidth(), bigImage.getHeight(), ScalingUtils.ScalingLogic.FIT));
                }
                else
                {
                    showPhotoDialog();
                }
                break;

            case R.id.iv_rent_out_two:
                selectedImage = imageTwo;
                if(isSetTwo)
                {
                    bigImage.setImageBitmap(ScalingUtils.decodeFile(pathTwo, bigImage.getWidth(), bigImage.getHeight(), ScalingUtils.ScalingLogic.FIT));
                }
                else {
                    showPhotoDialog();
                }
                break;

            case R.id.iv_rent_out_three:
                selectedImage = imageThree;
                if(isSetThree)
                {
                    bigImage.setImageBitmap(ScalingUtils.decodeFile(pathThree, bigImage.getWidth(), bigImage.getHeight(), ScalingUtils.ScalingLogic.FIT));
                }
                else {
                    showPhotoDialog();
                }
                break;

            case R.id.big_image_view:
                //Do nothing
                break;

            // Clears the slot: the flag, the preview and thumbnail placeholders, the file on disk,
            // and the path, so next no longer sends it; selectedImage is left unchanged.
            case R.id.iv_delete_one:
                isSetOne = false;
                bigImage.setImageResource(R.drawable.camera);
                deleteOne.setVisibility(View.GONE);
                imageOne.setImageResource(R.drawable.add_item);
                Methods.deleteFile(pathOne);
                pathOne = null;
                break;

            case R.id.iv_delete_two:
                isSetTwo = false;
                bigImage.setImageResource(R.drawable.camera);
                deleteTwo.setVisibility(View.GONE);
                imageTwo.setImageResource(R.drawable.add_item);
                Methods.deleteFile(pathTwo);
                pathTwo = null;
                break;

            case R.id.iv_delete_three:
                isSetThree = false;
                bigImage.setImageResource(R.drawable.camera);
                deleteThree.setVisibility(View.GONE);
                imageThree.setImageResource(R.drawable.add_item);
                Methods.deleteFile(pathThree);
                pathThree = null;
                break;

            default:
                //Do nothing
                break;
        }
        checkImages();
    }

    //Open the Gallery
    private void openGallery ()
    {
        // Launches the picker only once both permissions are held; the chosen image returns under
        // RESULT_LOAD_IMG.
        if(checkPermissions())
        {
            Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(galleryIntent, RESULT_LOAD_IMG);
        }
    }

    //Open the Camera
    private void startCamera ()
    {
        // Starts the camera only when both permissions are held and some app can handle the
        // capture intent; otherwise nothing is launched and no message is shown.
        if(checkPermissions())
        {

            Context context = getActivity();
            context.getPackageManager();
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            MainActivity activity = (MainActivity) context;
            if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {

                File picture;

                try {
                    // Picks the per-slot output file; if this throws, a toast is shown and the
                    // camera is not launched.
                    picture = createImageFile();
                } catch (IOException ex) {
                    picture = null;
                    Toast.makeText(activity,
                            "There was a problem saving the photo",
                            Toast.LENGTH_LONG).show();
                }

                if (picture != null) {
                    // The file URI is kept on MainActivity so onActivityResult can find the photo,
                    // since the camera is told to write there through EXTRA_OUTPUT and the
                    // returned intent is not read for this request.
                    Uri photoURI = Uri.fromFile(picture);
                    activity.setCapturedImageURI(photoURI);
                    activity.setCurrentPhotoPath(photoURI.getPath());
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, activity.getCapturedImageURI());
                    startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
                }
            }
        }
    }


    /**
     * This method returns the file path of a resized copy of the image
     * when it is larger than the given bounds, otherwise the original path.
     */
    private String decodeFile(String imageFilePath, int displayWidth,
                              int displayHeight, String fileName)
    {
        // Bounds the decoded image to displayWidth x displayHeight: if the bitmap already fits,
        // the input path is returned unchanged; if not, a FIT-scaled copy is written as
        // tmp<fileName>.jpg in the images folder and that path is returned. Any Throwable thrown
        // before the copy's path is chosen also returns the input path. For example, a 1200x900
        // bitmap against 600x800 exceeds the width, so slot "one" gets tmpone.jpg.
        String destinationPath = null;

        try
        {

            Bitmap unscaledBitmap = ScalingUtils.decodeFile(imageFilePath,
                    displayWidth, displayHeight, ScalingUtils.ScalingLogic.FIT);

            // The copy is made only when at least one side is over its bound; a bitmap exactly
            // 600x800 keeps its original file.
            if (!(unscaledBitmap.getWidth() <= displayWidth && unscaledBitmap
                    .getHeight() <= displayHeight)) {
                Bitmap scaledBitmap = ScalingUtils.createScaledBitmap(
                        unscaledBitmap, displayWidth, displayHeight,
                        ScalingUtils.ScalingLogic.FIT);
                // Save the picture on the sdcard.
                // define the filename.
                String extr = Environment.getExternalStorageDirectory().toString() + "/YONEIGHBOR/IMAGES";
                File mFolder = new File(extr);
                if (!mFolder.exists()) {
                    mFolder.mkdir();
                }
                // fileName is the slot name, so each slot has its own scaled copy and filling one
                // slot never overwrites another's.
                String s = "tmp" + fileName + ".jpg";

                File f = new File(mFolder, s);

                destinationPath = f.getAbsolutePath();
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(f);
                    scaledBitmap.compress(
                            Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                    fos.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Bitmaps are recycled on both branches once they are no longer needed, freeing
                // their pixel memory before the next image is loaded.
                scaledBitmap.recycle();
            } else {
                unscaledBitmap.recycle();
                return imageFilePath;
            }
        } catch (Throwable e) {
        }

        if (destinationPath != null) {
            imageFilePath = destinationPath;
        }
        return imageFilePath;
    }


    /**
     * Names the camera output after the selected slot, e.g. temp_imagetwo.jpg for slot two, so
     * retaking a slot reuses and overwrites its own file. If selectedImage matches no slot,
     * nameStamp keeps its previous value.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        if(selectedImage == imageOne)
        {
            nameStamp = "temp_imageone";
        }
        else if(selectedImage == imageTwo)
        {
            nameStamp = "temp_imagetwo";
        }
        else if(selectedImage == imageThree)
        {
            nameStamp = "temp_imagethree";
        }
        String imageFileName = nameStamp + ".jpg";
        String location = Environment.getExternalStorageDirectory().toString()+ "/YONEIGHBOR/IMAGES";
        File storageDir = new File(location);
        // The camera app writes into this folder but does not make it.
        storageDir.mkdirs();
        File image = new File(storageDir, imageFileName);
        MainActivity activity = (MainActivity) getActivity();
        // Records the path on MainActivity before the camera runs, because that is where
        // onActivityResult reads it from.
        activity.setCurrentPhotoPath(image.getAbsolutePath());
        return image;
    }

    /**
     * This method asks the media scanner to add the current photo
     * to the gallery.
     */
    protected void addPhotoToGallery ()
    {
        // Must run before onActivityResult replaces the current photo path with the rotated file,
        // otherwise the scan would target that copy instead of the camera photo.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        MainActivity activity = (MainActivity) getActivity();
        File f = new File(activity.getCurrentPhotoPath());
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        this.getActivity().sendBroadcast(mediaScanIntent);
    }


    /**
     * This method displays the dialog when the image has been set
     * to the ImageView
     */
    private void showDialog()
    {

        // Shown after each processed image; the transparent window background leaves only the
        // layout's own content visible.
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.dialog_looking_good);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();
        // The no-argument Handler posts to the calling thread's looper, here the UI thread, so the
        // dismiss runs there after DISMISS_TIME.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            public void run()
            {
                dialog.dismiss();

            }
        }, DISMISS_TIME);   //2 seconds
    }

    /**
     * Turns camera, gallery and crop results into a filled slot. The camera and gallery branches
     * start the square crop and then fall through, so the uncropped image fills the slot first;
     * the crop result later runs this method again and replaces it. Cancelled results and unknown
     * request codes return before anything changes.
     */
    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        Uri contentUri = null;
        MainActivity activity = (MainActivity) getActivity();

        String selectedImagePath = "";

        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK)
        {
            //add the picture to the gallery
            addPhotoToGallery();
            selectedImagePath = activity.getCurrentPhotoPath();
            // The crop reads the camera file and writes to the shared sTmpPicPath, returning under
            // Crop.REQUEST_CROP.
            Crop.of(Uri.parse("file:///" + selectedImagePath), Uri.parse("file:///" + sTmpPicPath)).asSquare().start(getActivity(), RentOutFragment.this);
        }
        else if (requestCode == RESULT_LOAD_IMG && resultCode == Activity.RESULT_OK)
        {
            // A gallery pick returns a content URI, which is resolved to a file path before it can
            // be cropped or decoded.
            contentUri = data.getData();
            if (getActivity() != null)
            {
                selectedImagePath = Methods.getRealPathFromURI(contentUri, getActivity());
                Crop.of(Uri.parse("file:///" + selectedImagePath), Uri.parse("file:///" + sTmpPicPath)).asSquare().start(getActivity(), RentOutFragment.this);
            }
        }
        else if (requestCode == Crop.REQUEST_CROP && resultCode == Activity.RESULT_OK)
        {
            Uri uri =Uri.parse(sTmpPicPath);
            selectedImagePath = Methods.getRealPathFromURI(uri, getActivity());
        }
        else
        {
            // A cancelled result leaves the slot, its flag and its stored path as they were.
            return;
        }
        Bitmap originalBitmap = Methods.getBitmapFromPath(selectedImagePath);
        // Rotation is fixed from the source file before any scaling, so the preview, thumbnail and
        // saved copies all share the same orientation.
        Bitmap rotatedBitmap = Methods.correctRotation(selectedImagePath, originalBitmap);

        // The rotated image goes to a file of the slot being filled, since a slot whose image
        // already fits keeps that file's path (a shared file would give every slot the last photo).
        File imageFile = Methods.persistImage(rotatedBitmap, "tmp_rotated_img_" + (selectedImage == imageOne ? "one" : selectedImage == imageTwo ? "two" : "three") + ".jpg");

        // decodeFile below reads this path, so the slot's bounded copy is made from the rotated
        // image rather than the raw source.
        activity.setCurrentPhotoPath(imageFile.getAbsolutePath());

        // Two scaled bitmaps are made from one source: one fitted to the big preview and one to
        // the selected slot's thumbnail size.
        Bitmap bigBitmap = ScalingUtils.createScaledBitmap(rotatedBitmap, bigImage.getWidth(), bigImage.getHeight(), ScalingUtils.ScalingLogic.FIT);

        bigImage.setImageBitmap(bigBitmap);

        Bitmap b = ScalingUtils.createScaledBitmap(rotatedBitmap, selectedImage.getWidth(), selectedImage.getHeight(), ScalingUtils.ScalingLogic.FIT);

        selectedImage.setImageBitmap(b);


        // Marks the slot filled and shows its delete button, then stores the path of a copy
        // bounded to 600x800, named per slot ("one", "two", "three"), which next later sends.
        if(selectedImage == imageOne)
        {
            isSetOne = true;
            deleteOne.setVisibility(View.VISIBLE);
            // Slot copies are bounded at 600x800 before upload. If the rotated image already fits,
            // the slot keeps the path of its rotated file.
            File smallFile = new File(decodeFile(activity.getCurrentPhotoPath(), 600, 800, "one"));
            pathOne = smallFile.getAbsolutePath();
        } else if(selectedImage == imageTwo)
        {
            isSetTwo = true;
            deleteTwo.setVisibility(View.VISIBLE);
            File smallFile = new File(decodeFile(activity.getCurrentPhotoPath(), 600, 800, "two"));
            pathTwo = smallFile.getAbsolutePath();
        } else if(selectedImage == imageThree)
        {
            isSetThree = true;
            deleteThree.setVisibility(View.VISIBLE);
            File smallFile = new File(decodeFile(activity.getCurrentPhotoPath(), 600, 800, "three"));
            pathThree= smallFile.getAbsolutePath();
        }
        // Updates the retake/next bar now that a slot is filled, then shows the confirmation
        // dialog.
        checkImages();
        showDialog();
    }

    /**
     * Shows the retake/next bar when at least one slot holds an image and hides it when all three
     * are empty.
     */
    private void checkImages()
    {
        if(!(isSetOne || isSetTwo || isSetThree))
        {
            retakeNext.setVisibility(View.GONE);
        }
        else
        {
            retakeNext.setVisibility(View.VISIBLE);
        }
    }
}
