/*
 * Holds one picture cell of the upload grid. onBind stores a path, shows or hides the delete
 * button and loads the image through the shared Glide request. Clicks go to InternalCallbacks, and
 * which callback fires depends on whether a path is present. Instances come from newInstance,
 * which inflates the item layout and binds the views with ButterKnife before it stores the
 * callbacks.
 */
package com.brivolia.doctor.refactor.prescription.adapter;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brivolia.doctor.activity.R;
import com.brivolia.doctor.refactor.core.third.glide.GlideRequest;

public class UploadImageViewHolder extends RecyclerView.ViewHolder {
    @BindView(R.id.iv_icon)
    public ImageView ivUploadView;
    @BindView(R.id.iv_del)
    ImageView ivDelBtn;
    @BindView(R.id.rl_upload_pic)
    View vgContainerView;
    GlideRequest<Drawable> mPictureRequest;
    private String mPath;
    private InternalCallbacks mCallbacks;

    private UploadImageViewHolder(View itemView, InternalCallbacks callbacks, GlideRequest<Drawable> pictureRequest) {
        super(itemView);

        // Must run before any view field is used; it fills ivUploadView, ivDelBtn and
        // vgContainerView and wires the two click handlers.
        ButterKnife.bind(this, itemView);

        this.mCallbacks = callbacks;
        this.mPictureRequest = pictureRequest;
    }

    public static UploadImageViewHolder newInstance(ViewGroup parent, InternalCallbacks callbacks, GlideRequest<Drawable> pictureRequest) {
        // Passes false for attachToRoot because RecyclerView attaches the item view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.prescription_upload_picture_adapter_item, parent, false);

        return new UploadImageViewHolder(view, callbacks, pictureRequest);
    }

    public void onBind(String path) {
        this.mPath = path;

        this.ivDelBtn.setVisibility(this.mPath == null ? View.GONE : View.VISIBLE);

        this.mPictureRequest
                .centerCrop()
                .load(this.mPath)
                .into(ivUploadView);
    }

    @OnClick(R.id.rl_upload_pic)
    public void onPictureClickEvent() {
        // A null path means this cell offers to add a picture; otherwise a tap opens the stored
        // picture.
        if (this.mPath == null) {
            this.mCallbacks.onAddPictureClickedEvent();
        } else {
            this.mCallbacks.onShowPictureDetailClickedEvent(this.mPath);
        }
    }

    @OnClick(R.id.iv_del)
    public void onDeletePictureClickEvent() {
        if (this.mPath != null) {
            // Reports the holder's current adapter position rather than the path, so the listener
            // works by index.
            this.mCallbacks.onDeletePictureClickedEvent(getAdapterPosition());
        }
    }

    interface InternalCallbacks {
        void onAddPictureClickedEvent();

        void onShowPictureDetailClickedEvent(String path);

        void onDeletePictureClickedEvent(int position);
    }
}
