/*
 * Feeds a RecyclerView of prescription pictures from a mixed list. String items are picture paths
 * shown by UploadImageViewHolder, and any other item becomes an add-picture placeholder. Both
 * holder types use this adapter as their InternalCallbacks, and it forwards add, show and delete
 * events unchanged to the outer Callbacks. The list is copied into mItems at construction and
 * replaced as a whole by setData. The caller therefore decides where placeholders sit and must
 * pass a new list after a picture is added or deleted.
 */
package com.brivolia.doctor.refactor.prescription.adapter;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brivolia.doctor.activity.R;
import com.brivolia.doctor.refactor.core.third.glide.GlideRequest;
import com.brivolia.doctor.refactor.core.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class UploadPrescriptionPictureAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements UploadImageViewHolder.InternalCallbacks {
    private static final String TAG = LogUtils.makeLogTag(UploadPrescriptionPictureAdapter.class);
    private static final int VIEW_TYPE_PICTURE = 0;
    private static final int VIEW_TYPE_PLACEHOLDER = 1;

    private final int mMaxItemSize;
    /**
     * A copy of the caller's list; later changes to that list are not seen until setData is
     * called.
     */
    private final List<Object> mItems = new ArrayList<>();
    private Callbacks mCallbacks;
    GlideRequest<Drawable> mPictureRequest;

    public UploadPrescriptionPictureAdapter(int maxCount,
                                            Callbacks callbacks,
                                            GlideRequest<Drawable> pictureRequest,
                                            List<Object> data) {
        mItems.addAll(data);
        mMaxItemSize = maxCount;
        mCallbacks = callbacks;
        mPictureRequest = pictureRequest;
    }

    public void setData(List<Object> data) {
        this.mItems.clear();
        this.mItems.addAll(data);
        // Redraws every row, because no per-item change is reported.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case VIEW_TYPE_PICTURE:
                return UploadImageViewHolder.newInstance(parent, this, mPictureRequest);
            case VIEW_TYPE_PLACEHOLDER:
                // The placeholder holder sets its plus icon and click handler once, here at
                // creation, so onBindViewHolder has nothing to do for it.
                return UploadPlaceHolderViewHolder.newInstance(parent, this);
            default:
                throw new IllegalArgumentException("未匹配的 viewType");
        }
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        LogUtils.LOGD(TAG, String.format("onBindViewHolder position is %d", position));
        // Only picture rows need per-position data. The String cast holds because getItemViewType
        // returns the picture type only for String items.
        switch (holder.getItemViewType()) {
            case VIEW_TYPE_PICTURE:
                ((UploadImageViewHolder) holder).onBind((String) mItems.get(position));
                break;
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    // Picture paths are strings; any other item is shown as the "add picture" placeholder.
    @Override
    public int getItemViewType(int position) {
        // For items ["a.jpg", new UploadPlaceHolder()], this yields 0 for position 0 and 1 for
        // position 1; a null item also yields 1.
        Object item = mItems.get(position);
        if (item instanceof String) {
            return VIEW_TYPE_PICTURE;
        } else {
            return VIEW_TYPE_PLACEHOLDER;
        }
    }

    @Override
    public void onAddPictureClickedEvent() {
        this.mCallbacks.onAddPictureClickedEvent();
    }

    @Override
    public void onShowPictureDetailClickedEvent(String path) {
        this.mCallbacks.onShowPictureDetailClickedEvent(path);
    }

    @Override
    public void onDeletePictureClickedEvent(int position) {
        // Only forwards the index and leaves mItems unchanged, so the row stays until the caller
        // supplies a new list.
        this.mCallbacks.onDeletePictureClickedEvent(position);
    }

    @Override
    public long getItemId(int position) {
        return -1;
    }

    public interface Callbacks {
        void onAddPictureClickedEvent();

        void onShowPictureDetailClickedEvent(String path);

        void onDeletePictureClickedEvent(int position);
    }

    /**
     * A marker object a caller can put in the list to place the add-picture cell; any non-String
     * item has the same effect.
     */
    public static class UploadPlaceHolder {
    }

    private static class UploadPlaceHolderViewHolder extends RecyclerView.ViewHolder {
        private UploadImageViewHolder.InternalCallbacks mCallbacks;

        private UploadPlaceHolderViewHolder(View itemView, UploadImageViewHolder.InternalCallbacks callbacks) {
            super(itemView);

            itemView.findViewById(R.id.rl_upload_pic).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callbacks.onAddPictureClickedEvent();
                }
            });

            // Hides the delete button and shows the plus drawable, because the placeholder reuses
            // the picture item layout.
            itemView.findViewById(R.id.iv_del).setVisibility(View.GONE);
            ((ImageView) itemView.findViewById(R.id.iv_icon)).setImageDrawable(itemView.getContext().getResources().getDrawable(R.drawable.icon_jia));
        }

        static UploadPlaceHolderViewHolder newInstance(ViewGroup parent, UploadImageViewHolder.InternalCallbacks callbacks) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.prescription_upload_picture_adapter_item, parent, false);

            return new UploadPlaceHolderViewHolder(view, callbacks);
        }
    }
}
