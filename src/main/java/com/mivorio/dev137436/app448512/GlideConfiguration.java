package com.mivorio.dev137436.app448512;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Sets DecodeFormat.PREFER_ARGB_8888 on the builder this method receives.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
