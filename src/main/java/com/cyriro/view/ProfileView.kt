package com.cyriro.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.cyriro.ceh.R
import com.cyriro.data.store.User

/** A round profile picture: the user's avatar or a tutor's photo, else a placeholder. */
class ProfileView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    private val image = ImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
        setImageResource(R.drawable.ic_profile_placeholder)
    }

    init {
        addView(image, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Clips the image to the outline of the background, the circle, which makes it round.
        clipToOutline = true
        setBackgroundResource(R.drawable.circle)
    }

    /** Shows [user]'s avatar when [showImage] and the user has one, else the placeholder. */
    fun update(showImage: Boolean, user: User) = loadImage(if (showImage) user.avatarUrl else null)

    fun loadImage(url: String?) {
        if (url == null) {
            // Clearing cancels any load still in flight, so an earlier URL cannot land over the
            // placeholder.
            Glide.with(this).clear(image)
            image.setImageResource(R.drawable.ic_profile_placeholder)
        } else Glide.with(this).load(url).placeholder(R.drawable.ic_profile_placeholder).into(image)
    }
}
