package com.lorvilio.dguard_android.activitys.cameras;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.TextureView;
import android.view.View;
import android.widget.Toast;

import com.lorvilio.dguard_android.R;
import com.lorvilio.dguard_android.adapter.CameraZoomViewPagerAdapter;
import com.lorvilio.dguard_android.business.PTZBusiness;
import com.lorvilio.dguard_android.business.ServidorBusiness;
import com.lorvilio.dguard_android.model.Camera;
import com.lorvilio.dguard_android.model.Preset;
import com.lorvilio.dguard_android.util.MiscUtil;
import com.lorvilio.dguard_android.util.network.NetworkException;
import com.lorvilio.dguard_android.util.ui.RtspPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import me.alexrs.prefs.lib.Prefs;

import org.androidannotations.api.BackgroundExecutor;

import uk.co.senab.photoview.PhotoView;

/**
 * Full-screen viewer: one page per camera (CameraZoomViewPagerAdapter), opening on the selected
 * one. Extras: selected_camera (camera id), list_cameras (ArrayList of Camera), is_rtsp. Gives
 * back RESULT_OK with "result" = the position shown when it ends.
 */
public class CameraZoomActivity extends AppCompatActivity {

    private ViewPager mPager;
    private View mLoading;
    private CameraZoomViewPagerAdapter mAdapter;
    private boolean mIsRtsp;
    private RtspPlayer mRtspPlayer;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_zoom);

        mPager = (ViewPager) findViewById(R.id.pager_camera_zoom);
        mLoading = findViewById(R.id.pb_camera_zoom);

        ArrayList<Camera> cameras = (ArrayList<Camera>) getIntent().getSerializableExtra("list_cameras");
        if (cameras == null) {
            cameras = new ArrayList<>();
        }
        String selectedId = getIntent().getStringExtra("selected_camera");
        mIsRtsp = getIntent().getBooleanExtra("is_rtsp", false);

        int position = 0;
        for (int i = 0; i < cameras.size(); i++) {
            if (cameras.get(i).getId() != null && cameras.get(i).getId().equals(selectedId)) {
                position = i;
                break;
            }
        }

        mAdapter = new CameraZoomViewPagerAdapter(this, cameras);
        mPager.setAdapter(mAdapter);
        // Before the first layout this only moves the current item; its page is built first and
        // starts the stream itself.
        mPager.setCurrentItem(position, false);
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                // A restored pager selects before any page is built; that page starts itself.
                if (mPager.getChildCount() == 0) {
                    return;
                }
                if (mIsRtsp) {
                    mAdapter.changeRtspMode(i, true, false);
                } else {
                    mAdapter.setCameraSelected(i);
                }
                mAdapter.checkSeekbar(i);
            }
        });
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("result", mPager.getCurrentItem());
        setResult(RESULT_OK, intent);
        mAdapter.stop();
        mAdapter.closeSnackBar();
        releasePlayer();
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isFinishing()) {
            mAdapter.stop();
            releasePlayer();
        }
    }

    /**
     * Plays the camera's RTSP stream on the page's video view; a camera without one falls back to
     * JPG frames.
     */
    public void initializeVideo(TextureView textureView, Camera camera) {
        if (mRtspPlayer == null) {
            mRtspPlayer = new RtspPlayer(this, new RtspPlayer.RtspListener() {
                @Override
                public void onFinishLoading() {
                    CameraZoomActivity.this.onFinishLoading();
                }

                @Override
                public void onStartLoading() {
                    CameraZoomActivity.this.onStartLoading();
                }

                @Override
                public void onErrorLoading(String message) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fallBackToJpg();
                        }
                    });
                }

                @Override
                public void onLoadingRate(float rate) {
                }

                @Override
                public void onPlaying() {
                }
            });
        }
        mRtspPlayer.setupInstance(textureView, camera);
    }

    private void fallBackToJpg() {
        onFinishLoading();
        int position = mPager.getCurrentItem();
        // Only a page still showing video switches; the player may report one failure twice.
        if (!isFinishing() && mAdapter.getCount() > position
                && mAdapter.getSurfaceView(position).getVisibility() == View.VISIBLE) {
            mAdapter.changeRtspMode(position, false, true);
        }
    }

    public boolean isPlaying() {
        return mRtspPlayer != null && mRtspPlayer.isPlaying();
    }

    public void releasePlayer() {
        if (mRtspPlayer != null) {
            mRtspPlayer.releasePlayer();
        }
    }

    public void onStartLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLoading.setVisibility(View.VISIBLE);
            }
        });
    }

    public void onFinishLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLoading.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Offers CameraViewHolder.RESOLUTIONS; the choice is saved as "camera_resolution" and used by
     * the next frames.
     */
    public void showFilterPopup(View anchor, PhotoView photoView) {
        PopupMenu popup = new PopupMenu(this, anchor);
        int selected = Prefs.with(this).getInt("camera_resolution", 1);
        for (int i = 0; i < CameraViewHolder.RESOLUTIONS.length; i++) {
            popup.getMenu().add(0, i, i, CameraViewHolder.RESOLUTIONS[i]).setCheckable(true).setChecked(i == selected);
        }
        popup.getMenu().setGroupCheckable(0, true, true);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Prefs.with(getApplicationContext()).save("camera_resolution", item.getItemId());
                return true;
            }
        });
        popup.show();
    }

    /**
     * Lists the camera's presets; choosing one moves the camera there.
     */
    public void showPresets(View anchor, final Camera camera, final List<Preset> presets) {
        if (presets == null || presets.isEmpty()) {
            return;
        }
        PopupMenu popup = new PopupMenu(this, anchor);
        for (int i = 0; i < presets.size(); i++) {
            popup.getMenu().add(0, i, i, presets.get(i).getName());
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                final Preset preset = presets.get(item.getItemId());
                BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
                    @Override
                    public void execute() {
                        try {
                            new PTZBusiness(ServidorBusiness.getCurrentInstance(CameraZoomActivity.this).getServidor(),
                                    CameraZoomActivity.this).goToPreset(Camera.getNormalInstance(camera), preset);
                        } catch (final NetworkException e) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    MiscUtil.alertDialogMaterialErro(e.getMessage(), CameraZoomActivity.this);
                                }
                            });
                        }
                    }
                });
                return true;
            }
        });
        popup.show();
    }

    /**
     * Writes the frame shown as a JPEG named for the camera and the time into the app's pictures
     * folder and says where.
     */
    public void saveImageOnDisk(PhotoView photoView, Camera camera) {
        Bitmap bitmap = toBitmap(photoView.getDrawable());
        if (bitmap == null) {
            Toast.makeText(this, R.string.error_cams_image_save, Toast.LENGTH_SHORT).show();
            return;
        }
        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = getFilesDir();
        }
        dir.mkdirs();
        String name = String.valueOf(camera.getName()).replaceAll("[^A-Za-z0-9_-]", "_") + "_"
                + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg";
        File file = new File(dir, name);
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            Toast.makeText(this, getString(R.string.msg_cams_image_saved, file.getAbsolutePath()), Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            Toast.makeText(this, R.string.error_cams_image_save, Toast.LENGTH_SHORT).show();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
