/*
 * Shows a signature pad and, on save, writes the drawing as a PNG on a white background into a
 * SignaturePad folder under the shared Pictures directory. It then finishes with RESULT_OK and the
 * file's absolute path in the signature_image_uri extra. Save and clear stay greyed and disabled
 * until the pad reports a signature, and go back to that state when the pad is cleared. Below
 * Android 13 the write-storage permission is requested at start, and again from the save button if
 * it is still missing.
 */
package com.zalronix.dots_driver.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zalronix.dots_driver.R;
import com.zalronix.dots_driver.database.Repositories.UserRepository;
import com.zalronix.dots_driver.utilities.Helper;
import com.github.gcacace.signaturepad.views.SignaturePad;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

public class SignatureActivity extends Activity implements View.OnClickListener {

    private LinearLayout clearButtonLayout, saveButtonLayout, backButtonLayout;
    private SignaturePad signaturePad;
    private final static int REQUEST_EXTERNAL_STORAGE = 1;
    private static String TAG = SignatureActivity.class.getSimpleName();
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    Drawable greyedButtonDrawable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signature_layout);
        initViews();
    }

    private void initViews() {
        try {
            signaturePad = findViewById(R.id.signature_pad);
            // Asking at start means a later save usually does not have to stop and ask.
            if (!checkStoragePermission(this))
                requestStoragePermission(this);
            clearButtonLayout = findViewById(R.id.clear_button);
            saveButtonLayout = findViewById(R.id.save_button);
            backButtonLayout = findViewById(R.id.btnReturn);

            clearButtonLayout.setOnClickListener(this);
            saveButtonLayout.setOnClickListener(this);
            backButtonLayout.setOnClickListener(this);

            // The same drawable instance is set on both buttons and reused by onClear.
            greyedButtonDrawable = ContextCompat.getDrawable(getBaseContext(), R.drawable.greyed_button_rounded_corners);
            saveButtonLayout.setBackground(greyedButtonDrawable);
            clearButtonLayout.setBackground(greyedButtonDrawable);
            saveButtonLayout.setEnabled(false);
            clearButtonLayout.setEnabled(false);

            signaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
                @Override
                public void onStartSigning() {
                }

                @Override
                public void onSigned() {
                    // Enables both buttons once the pad holds strokes.
                    saveButtonLayout.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.light_button_rounded_corners));
                    clearButtonLayout.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.yellow_button_rounded_corners));
                    saveButtonLayout.setEnabled(true);
                    clearButtonLayout.setEnabled(true);
                }

                @Override
                public void onClear() {
                    // Returns to the disabled look whenever the pad is emptied, including through
                    // the clear button.
                    saveButtonLayout.setBackground(greyedButtonDrawable);
                    clearButtonLayout.setBackground(greyedButtonDrawable);
                    saveButtonLayout.setEnabled(false);
                    clearButtonLayout.setEnabled(false);
                }
            });
        } catch (Exception e) {
            Helper.reportException(e, new UserRepository(this).getUser());
            Log.e(TAG, "initViews: ", e);
        }
    }

    public File getAlbumStorageDir(String albumName) {
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), albumName);
        // mkdirs also returns false when the folder already exists, so this log line does not by
        // itself mean the save will fail.
        if (!file.mkdirs()) {
            Log.e("SignaturePad", "Directory not created");
        }
        return file;
    }

    public void saveBitmapToPNG(Bitmap bitmap, File photo) throws IOException {
        // The pad bitmap is painted onto an opaque white ARGB_8888 copy of the same size, so
        // transparent areas come out white in the PNG.
        Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        OutputStream stream = null;
        Canvas canvas = new Canvas(newBitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, 0f, 0f, null);

        // Files.newOutputStream comes from java.nio.file, which is available from API 26; older
        // devices use FileOutputStream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stream = Files.newOutputStream(photo.toPath());
        } else {
            stream = new FileOutputStream(photo);
        }
        newBitmap.compress(Bitmap.CompressFormat.PNG, 80, stream);// save the image with compression quality 80
        stream.close();
    }

    public boolean savePNGSignature(Bitmap signatureBitmap) {
        boolean result = true;
        try {
            File photo = new File(getAlbumStorageDir("SignaturePad"),
                    String.format("Signature_%d.png", System.currentTimeMillis()));
            saveBitmapToPNG(signatureBitmap, photo);
            // Only an IOException turns the result false; when true is returned the activity is
            // already finishing.
            returnToPreviousActivity(photo);
        } catch (IOException e) {
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    void returnToPreviousActivity(File imageFile) {
        Intent returningIntent = new Intent();
        // The value is a plain absolute file path.
        returningIntent.putExtra("signature_image_uri", imageFile.getAbsolutePath());
        setResult(Activity.RESULT_OK, returningIntent);
        finish(); //killing the activity
    }

    public void requestStoragePermission(Activity activity) {
        ActivityCompat.requestPermissions(
                activity,
                PERMISSIONS_STORAGE,
                REQUEST_EXTERNAL_STORAGE
        );
    }

    public boolean checkStoragePermission(Activity activity) {
        int permission = ActivityCompat.checkSelfPermission(
                activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        );

        // Android 13 and later never grant the legacy write permission; it is not needed there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || permission == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // A grant needs no action here because the user taps save again. A denial only shows a
        // toast, and the next save tap asks again.
        if (requestCode == REQUEST_EXTERNAL_STORAGE) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            } else {
                Toast.makeText(this, getResources().getString(R.string.write_permission_not_allowed), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.clear_button:
                signaturePad.clear();
                break;
            case R.id.save_button:
                Bitmap signatureBitmap = signaturePad.getSignatureBitmap();
                // Without permission the tap requests it and saves nothing.
                if (checkStoragePermission(this)) {
                    if (savePNGSignature(signatureBitmap)) {
                        Toast.makeText(getBaseContext(), getResources().getString(R.string.signature_saved), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getBaseContext(), getResources().getString(R.string.signature_not_saved), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    requestStoragePermission(this);
                }
                break;
            case R.id.btnReturn:
                // Finishes without setResult, so the caller receives the default cancelled result
                // and no path.
                finish();
                break;
        }
    }
}
