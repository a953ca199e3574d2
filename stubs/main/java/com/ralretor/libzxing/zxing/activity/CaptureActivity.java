/* Stand-in for the QR scanner screen of the maker's library module (com.ralretor.libzxing), which
 * can't be had. The camera is a device: this screen takes its picture from an image file, chosen
 * here or handed in through the extra "image_path" (launcher, tests), and decodes it for real with
 * the project's own decoder (app.barcode.DecodeThread / DecodeHandler over zxing). A code found is
 * returned as RESULT_OK with its text in the extra "result"; a picture with no code returns nothing. */
package com.ralretor.libzxing.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.barcode.DecodeThread;

import com.google.zxing.Result;
import com.ralretor.libzxing.R;
import com.ralretor.libzxing.zxing.camera.CameraManager;

import java.io.IOException;
import java.io.InputStream;

public class CaptureActivity extends Activity {

    public static final String EXTRA_IMAGE_PATH = "image_path";
    private static final int REQUEST_PICTURE = 1;
    private static final int MAX_SIDE = 1600;

    private final CameraManager cameraManager = new CameraManager();
    private DecodeThread decodeThread;
    private Handler handler;
    private Rect cropRect;
    private ImageView pictureView;
    private TextView tipView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        pictureView = (ImageView) findViewById(R.id.iv_picture);
        tipView = (TextView) findViewById(R.id.tv_tip);
        findViewById(R.id.btn_pick).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_PICTURE);
            }
        });
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == R.id.decode_succeeded) {
                    Intent data = new Intent();
                    data.putExtra("result", ((Result) msg.obj).getText());
                    setResult(RESULT_OK, data);
                    finish();
                } else if (msg.what == R.id.decode_failed) {
                    tipView.setText(R.string.qr_no_code);
                }
            }
        };
        decodeThread = new DecodeThread(this, DecodeThread.MODE_BOTH);
        decodeThread.start();
        String path = getIntent().getStringExtra(EXTRA_IMAGE_PATH);
        if (path != null) {
            decode(BitmapFactory.decodeFile(path));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICTURE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Bitmap picture = null;
            try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                picture = BitmapFactory.decodeStream(in);
            } catch (IOException | SecurityException e) {
                e.printStackTrace();
            }
            decode(picture);
        }
    }

    /** Hands the picture to the decode thread as one camera frame; the answer comes to handler. */
    private void decode(Bitmap picture) {
        if (picture == null) {
            tipView.setText(R.string.qr_no_code);
            return;
        }
        int longest = Math.max(picture.getWidth(), picture.getHeight());
        if (longest > MAX_SIDE) {
            picture = Bitmap.createScaledBitmap(picture, picture.getWidth() * MAX_SIDE / longest,
                    picture.getHeight() * MAX_SIDE / longest, true);
        }
        pictureView.setImageBitmap(picture);
        tipView.setText("");
        byte[] frame = cameraManager.takeFrame(picture);
        // the whole picture, in the upright frame the decoder makes
        cropRect = new Rect(0, 0, picture.getWidth(), picture.getHeight());
        Message.obtain(decodeThread.getHandler(), R.id.decode, picture.getHeight(), picture.getWidth(), frame)
                .sendToTarget();
    }

    @Override
    protected void onDestroy() {
        Message.obtain(decodeThread.getHandler(), R.id.quit).sendToTarget();
        super.onDestroy();
    }

    public CameraManager getCameraManager() {
        return cameraManager;
    }

    public Handler getHandler() {
        return handler;
    }

    public Rect getCropRect() {
        return cropRect;
    }
}
