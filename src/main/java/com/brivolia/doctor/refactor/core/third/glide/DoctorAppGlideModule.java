package com.brivolia.doctor.refactor.core.third.glide;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * Glide 的注解处理器据此在本包中生成 GlideApp、GlideRequests、GlideRequest
 */
@GlideModule
public final class DoctorAppGlideModule extends AppGlideModule {
}
