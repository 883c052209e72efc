/*
 * Shows a profile's avatar. It shows a bitmap decoded from assets when the profile has a valid
 * avatar id. Otherwise it shows up to two initials, or a plus icon when there is no profile.
 * Decoded bitmaps are shared by all instances through a companion LRU cache, so binding the same
 * id again skips decoding.
 */
package br.com.bravitro.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.LruCache
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import br.com.bravitro.data.Profile
import br.com.bravitro.data.ProfileAvatars

/** Avatar local: JPG em assets/avatars ou fallback com iniciais. */
class ProfileAvatarView(context: Context) : FrameLayout(context) {
    private val initials = context.label("", 24f, Color.WHITE, true).apply {
        gravity = Gravity.CENTER
    }
    private val image = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER }

    init {
        isFocusable = false
        // The avatar takes no focus and hides itself and its children from accessibility services.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        clipToOutline = true
        addView(initials, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(image, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun bind(profile: Profile?) {
        background = round(profile?.color ?: SURFACE, context.dp(44).toFloat())
        // Takes the first letter or digit of each space-separated word, uppercased, keeping two at
        // most, so "ana maria silva" gives "AM", and words with none add nothing.
        val name = profile?.name?.trim()?.split(' ')?.mapNotNull { word ->
            word.firstOrNull { it.isLetterOrDigit() }?.uppercaseChar()
        }?.take(2)?.joinToString("")
        initials.text = name.orEmpty()
        initials.setTvIcon(if (profile == null) TvIcon.PLUS else null, 28)
        if (profile == null) {
            initials.setPadding(context.dp(25), 0, 0, 0)
        } else {
            initials.setPadding(0, 0, 0, 0)
        }
        // A missing or invalid id, or a failed load, leaves the bitmap null, so the initials show
        // instead.
        val avatar = profile?.avatarId?.takeIf(ProfileAvatars::valid)?.let { load(context, it) }
        image.setImageBitmap(avatar)
        image.visibility = if (avatar == null) GONE else VISIBLE
        initials.visibility = if (avatar == null) VISIBLE else GONE
    }

    companion object {
        /**
         * Capacity is counted in bitmap bytes: a 256×256 ARGB_8888 bitmap takes 262,144 bytes, so
         * about 24 fit in 6 MiB.
         */
        private val cache = object : LruCache<String, Bitmap>(6 * 1024 * 1024) {
            override fun sizeOf(key: String, value: Bitmap) = value.allocationByteCount
        }

        private fun load(context: Context, id: String): Bitmap? = cache[id] ?: runCatching {
            val path = "avatars/$id.jpg"
            val bounded = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            context.assets.open(path).use { BitmapFactory.decodeStream(it, null, bounded) }
            var sample = 1
            // The sample doubles until both sides fit within 256. For a 1000×600 image, 2 still
            // gives 500, so the loop stops at 4, giving 250×150.
            while (bounded.outWidth / sample > 256 || bounded.outHeight / sample > 256) sample *= 2
            val options = BitmapFactory.Options().apply {
                inSampleSize = sample
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            context.assets.open(path).use { BitmapFactory.decodeStream(it, null, options) }?.also {
                cache.put(id, it)
            }
        }.getOrNull()
    }
}
