package com.WelviTix.dirchihaja;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(GlideBuilder builder) {
        // Decodes images as full 32-bit ARGB instead of the library's lower-memory default.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
