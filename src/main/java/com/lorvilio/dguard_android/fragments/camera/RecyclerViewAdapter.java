/*
 * Binds a list of cameras to list or grid cards, each showing a thumbnail that is downloaded again
 * and again. A background server query sets how long the adapter waits between reloads. A scroll
 * listener tracks which positions are visible, and each reload chain continues only while its card
 * is on screen, is shown and is still tagged with the same camera id. Tapping a card, or the first
 * bind of position 0, passes a position to the owning CameraSectionFragment through setupCamera.
 * filter rebuilds the shown list from a copy taken at construction.
 */
package com.lorvilio.dguard_android.fragments.camera;

import android.app.Activity;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvilio.dguard_android.R;
import com.lorvilio.dguard_android.business.CameraBusiness;
import com.lorvilio.dguard_android.business.ServidorBusiness;
import com.lorvilio.dguard_android.model.Camera;
import com.lorvilio.dguard_android.util.WindowUtil;
import com.lorvilio.dguard_android.util.network.NetworkUtils;
import com.lorvilio.dguard_android.util.ui.DataResponse;
import com.lorvilio.dguard_android.util.ui.DoubleTapView;
import com.lorvilio.dguard_android.util.ui.PabloPicasso;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;

import java.util.ArrayList;
import java.util.Map;

import me.alexrs.prefs.lib.Prefs;

import org.androidannotations.api.BackgroundExecutor;
import org.apache.commons.lang3.StringUtils;

public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {

    private static final String PREF_CHECK_RTSP_SUPPORTED = "support_rtsp";
    /**
     * Default wait between thumbnail reloads, used as a millisecond delay by Handler.postDelayed.
     */
    private static final Integer DEFAULT_SECONDS_REFRESH_IMAGE_RTSP = 5000 ;
    private ArrayList<Camera> mCameras;
    private Activity mContext;
    private Fragment mFragment;
    private Integer mIdSelectedPosition;
    private ServidorBusiness mServer;
    private CameraBusiness mCameraBusiness;
    /**
     * Written by the background task in the constructor. It is read again at each successful
     * reload, so a new value takes effect on the next cycle.
     */
    private Integer mRefreshSeconds = DEFAULT_SECONDS_REFRESH_IMAGE_RTSP;
    /**
     * Both bounds start at 0 and change only on scroll events, so before the first scroll only
     * position 0 passes the reload range check.
     */
    private Integer mFirstPositionVisible = 0 ;
    private Integer mLastPositionVisible = 0 ;
    private Boolean mIsKeepProportion;
    /**
     * Copy of the list made at construction; filter always rebuilds from this copy, never from the
     * shown list.
     */
    private ArrayList<Camera> mCamerasFilter;
    private Boolean mIsRtsp;
    /**
     * Measured size of the first thumbnail view, null until position 0 has been laid out; once
     * both values are set, image URLs request this resolution.
     */
    private Integer mSizeHeightVideoView;
    private Integer mSizeWidthVideoView ;
    private boolean mIsGridMode;
    private Integer mBackgroundColorThumbnail = 0 ;


    RecyclerViewAdapter(Activity context, ArrayList<Camera> cameras, final Fragment cameraSectionFragment, int cameraIdSelected, boolean isGrid) {
        this.mCameras = cameras;
        this.mContext = context;
        this.mFragment = cameraSectionFragment;
        this.mIsGridMode = isGrid;

        mIdSelectedPosition = cameraIdSelected;
        mServer = ServidorBusiness.getCurrentInstance(mContext);
        mCameraBusiness = new CameraBusiness(mServer.getServidor(), mContext);
        // The keep-proportion flag is stored per server, under "KP" followed by the server value.
        mIsKeepProportion = Prefs.with(mContext).getBoolean("KP" + mServer.getServidor(), false);

        mCamerasFilter = new ArrayList<>(mCameras);
        mIsRtsp = Prefs.with(context).getBoolean(PREF_CHECK_RTSP_SUPPORTED,false);
        mBackgroundColorThumbnail = WindowUtil.getColorFromAttrThumbnail(mContext);

        // Ask the server whether and how often thumbnails should be refreshed
        try{
            BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
                @Override
                public void execute() {
                    ServidorBusiness currentInstance = ServidorBusiness.getCurrentInstance(context);

                    try {
                        String stateResponse = NetworkUtils.executeRequest(currentInstance.getServidor(), context, "mobile/getThumbnailRefreshEnabled.cgi");
                        // "OK" fetches the interval in seconds, so "10" becomes 10000 ms, while
                        // "0" sets 30. "DISABLED" sets 180000 ms (three minutes). Any other
                        // answer, or an exception, keeps the current value.
                        if (stateResponse.toUpperCase().equals("OK")) {
                            String response = NetworkUtils.executeRequest(currentInstance.getServidor(), context, "mobile/getThumbnailRefreshTime.cgi");

                            if (!response.equals("0"))
                                mRefreshSeconds = Integer.parseInt(response) * 1000;
                            else
                                mRefreshSeconds = 30;
                        } else if (stateResponse.toUpperCase().equals("DISABLED"))
                            mRefreshSeconds = 180000;

                    } catch (Exception e) {
                    }
                }
            });
        }
        catch (Exception ex){

        }
    }


    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        final RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();

        // The listener is added only if there are items at attach time; an adapter attached while
        // empty never updates the visible range.
        if (getItemCount() > 0)
        {
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    resetValuePositionsItems(manager);
                }
            });
        }

    }

    /**
     * With 10 items and positions 2 to 4 visible, the range becomes 2 to 5, one past the last
     * visible index. A result of -1 (nothing laid out) resets the first bound to 0 and leaves the
     * last bound unchanged.
     */
    private void resetValuePositionsItems(RecyclerView.LayoutManager manager) {

        int firstPosition = getFirstPosition(manager);
        int lastPosition = getLastPosition(manager);

        mFirstPositionVisible = ( firstPosition == -1 ? 0 : firstPosition);

        if(lastPosition != -1){
            int maxPosition  = lastPosition + 1;
            mLastPositionVisible = ( maxPosition <= getItemCount() ? maxPosition : lastPosition);
        }
    }

    private int getLastPosition(RecyclerView.LayoutManager manager) {
        // A GridLayoutManager is also a LinearLayoutManager, so grids take the first branch too.
        return manager instanceof LinearLayoutManager ?
                ((LinearLayoutManager) manager).findLastVisibleItemPosition() :
                ((GridLayoutManager) manager).findLastVisibleItemPosition();
    }

    private int getFirstPosition(RecyclerView.LayoutManager manager) {
        return manager instanceof LinearLayoutManager ?
                ((LinearLayoutManager) manager).findFirstVisibleItemPosition() :
                ((GridLayoutManager) manager).findFirstVisibleItemPosition();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only the layout chosen here changes between modes; both layouts must provide the ids
        // that ViewHolder looks up.
        int viewItem = mIsGridMode ? R.layout.item_playlist_camera_grid : R.layout.item_playlist_camera;

        View view = LayoutInflater.from(parent.getContext()).inflate(viewItem, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        // A layout without a video_view leaves this null, and then nothing is bound for the row.
        if(holder.videoView != null){
            ImageView.ScaleType scaleType = mIsKeepProportion ?
                    ImageView.ScaleType.FIT_CENTER :
                    ImageView.ScaleType.FIT_XY;

            holder.videoView.setScaleType(scaleType);
            holder.videoView.setGestureListener(new GestureDetector.SimpleOnGestureListener());
            // Clears the image left by this recycled view's previous camera before the new load
            // starts.
            holder.videoView.setImageDrawable(null);
            holder.cameraName.setText(StringUtils.capitalize(mCameras.get(position).getName().toLowerCase()));

            holder.cardView.setOnClickListener(clickListenerCamera(position));

            // The camera id tag is what every later callback checks to see whether the view still
            // belongs to the camera that started the load.
            holder.videoView.setTag(mCameras.get(position).getId());

            String url = mCameraBusiness.getURL(mCameras.get(position));
            downloadImageIntoImageView(mServer.getHeaders(), url, holder.videoView, holder.cameraDate, mRefreshSeconds, mCameras.get(position).getId(), position);

            // The size is measured only after the view has been laid out, which is why post is
            // used. Until then, loads go out without a resolution.
            if(position == 0 && mSizeHeightVideoView == null){
                holder.cardView.post(new Runnable() {

                @Override
                public void run() {
                    mSizeHeightVideoView = holder.videoView.getMeasuredHeight();
                    mSizeWidthVideoView = holder.videoView.getMeasuredWidth();
                }
            });

                if(!mIsRtsp)
                    ((CameraSectionFragment)mFragment).hideLoadingBuffer();

                ((CameraSectionFragment)mFragment).setupCamera(0);
            }
        }

    }

    private View.OnClickListener clickListenerCamera(final Integer position){
        return new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // mIdSelectedPosition starts as the constructor's cameraIdSelected and is compared
                // with an adapter position here, so tapping the current card does nothing.
                if(!mIdSelectedPosition.equals(position)){
                    mIdSelectedPosition = position;

                    ((CameraSectionFragment)mFragment).setupCamera(mIdSelectedPosition);
                }

            }
        };
    }

    @Override
    public int getItemCount() {
        return mCameras.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView cameraName;
        TextView cameraDate;
        DoubleTapView videoView;
        CardView cardView;

        public ViewHolder(View itemView) {
            super(itemView);
            cameraName = itemView.findViewById(R.id.info_text);
            videoView = itemView.findViewById(R.id.video_view);
            cardView = itemView.findViewById(R.id.card_view);
            cameraDate = itemView.findViewById(R.id.date_text);
        }
    }

    private void downloadImageIntoImageView(final Map<String, String> headers,
                                            final String baseUrl,
                                            final DoubleTapView viewer,
                                            final TextView cameraTime,
                                            final int time,
                                            final String idCamera,
                                            final int position) {

        // With a measured 320x180 view, "...&resolucao=320x180" is appended. Reloads pass this URL
        // back in, and the contains check stops a second append.
        String url = mSizeHeightVideoView != null && mSizeWidthVideoView != null  && !baseUrl.contains("&resolucao=") ? baseUrl.concat("&resolucao=")
                .concat(String.valueOf(mSizeWidthVideoView)).concat("x").concat(String.valueOf(mSizeHeightVideoView)) : baseUrl;

        // The memory cache is neither read nor written, so each cycle fetches a fresh frame from
        // the server.
        PabloPicasso.with(this.mContext, headers).load(url)
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                .noPlaceholder().noFade().into(viewer, new Callback() {
            @Override
            public void onSuccess() {

                // A mismatch means the view was rebound to another camera, so this chain stops and
                // the view is cleared.
                if (viewer.getTag() == idCamera) {

                    Handler handler = new Handler();

                    // PabloPicasso.responseData is keyed by the loaded URL and holds the date data
                    // for that response.
                    DataResponse responseData = PabloPicasso.responseData.get(url);

                    if (cameraTime != null && responseData != null) {

                        // A date view tagged "hour" shows only the hour; any other tag shows the
                        // full day and hour, starting with a capital.
                        String dateText = cameraTime.getTag() != null && cameraTime.getTag().equals("hour") ?
                                responseData.getHour() :
                                StringUtils.capitalize(responseData.getFullDayAndHour().toLowerCase());


                        cameraTime.setText(dateText);
                    }

                    // The next load uses the delay this call received, and the one after that uses
                    // mRefreshSeconds as it is at that moment.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (viewer.getTag() == idCamera
                                    && position >= mFirstPositionVisible
                                    && position <= mLastPositionVisible
                                    && viewer.isShown())
                                downloadImageIntoImageView(headers, url, viewer, cameraTime, mRefreshSeconds, idCamera, position);
                        }
                    }, time);

                } else
                    clearVideoView(viewer);

            }

            @Override
            public void onError() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // A view rebound to another camera meanwhile keeps that camera's load.
                        if (viewer.getTag() != idCamera)
                            return;

                        DataResponse responseData = PabloPicasso.responseData.get(url);

                        int sleepTime = time;

                        // For a text response under 2000 ms, each retry waits 10 ms longer (30,
                        // 40, 50 and so on). Once the delay reaches 2000 it stays fixed. Any other
                        // failure paints the thumbnail background color.
                        if(responseData != null && responseData.isText()){
                            if (time < 2000) {
                                sleepTime += 10;
                            }
                        }
                        else {
                            viewer.setBackgroundColor(mBackgroundColorThumbnail);
                        }

                        // Retries stop and the view is cleared once the position leaves the
                        // tracked range or the view is no longer shown.
                        if (
                                position >= mFirstPositionVisible
                                && position <= mLastPositionVisible
                                && viewer.isShown())
                            downloadImageIntoImageView(headers, url, viewer, cameraTime, sleepTime, idCamera, position);
                        else
                            clearVideoView(viewer);

                    }
                }, time);
            }
        });
    }

    private void clearVideoView(DoubleTapView videoView) {
        if (videoView != null) {
            // Cancels any pending request for this view so a late result cannot fill the blank
            // image.
            PabloPicasso.with(this.mContext, mServer.getHeaders()).cancelRequest(videoView);
            videoView.setImageBitmap(null);
        }
    }

    public void changeLayoutMode(boolean isGrid) {
        mIsGridMode = isGrid;
        notifyDataSetChanged();
    }

    public void filter(String text) {
        // mCameras is the list the caller passed in, so filtering also changes the caller's list.
        // Matching is a case-insensitive substring test, and an empty text restores every camera.
        mCameras.clear();
        if (text.isEmpty()) {
            mCameras.addAll(mCamerasFilter);
        } else {
            text = text.toLowerCase();
            for (Camera cam : mCamerasFilter) {
                if (cam.getName().toLowerCase().contains(text)) {
                    mCameras.add(cam);
                }
            }
        }
        notifyDataSetChanged();
    }
}
