/*
 * Converts a profile, its viewer preferences and its subtitle settings to and from one nested JSON
 * object. value writes the object from normalized copies of the settings. profile, preferences and
 * subtitles each read one part back, using defaults where fields are missing. normalized sends the
 * input through both directions, so the result has the shape value produces; the previous object
 * fills in fields the input leaves out.
 */
package br.com.bravitro.data

import java.util.UUID

import org.json.JSONObject

object SyncProfileCodec {
    fun value(profile: Profile, preferences: ViewerPreferences, subtitles: SubtitlePrefs): JSONObject {
        val safePrefs = preferences.normalized()
        val safeSubs = subtitles.normalized()
        return JSONObject().apply {
            put("profile_id", profile.id)
            put("name", profile.name)
            put("color", profile.color)
            // put with a Kotlin null would drop the key, so JSONObject.NULL keeps avatar_id
            // present when there is no avatar.
            put("avatar_id", ProfileAvatars.requireValid(profile.avatarId) ?: JSONObject.NULL)
            put("deleted", profile.deleted)
            put("preferences", JSONObject().apply {
                put("favorite_team", safePrefs.favoriteTeam)
                put("audio_language", safePrefs.audioLanguage)
                put("subtitle_language", safePrefs.subtitleLanguage)
                put("subtitles_enabled", safePrefs.subtitlesEnabled)
                put("autoplay_next_episode", safePrefs.autoplayNextEpisode)
            })
            put("subtitles", JSONObject().apply {
                put("size_sp", safeSubs.sizeSp)
                put("color", safeSubs.color)
                put("background", safeSubs.background)
                put("edge", safeSubs.edge)
                put("bottom_padding", safeSubs.bottomPadding)
            })
        }
    }

    fun profile(value: JSONObject, previous: Profile? = null): Profile {
        val id = UUID.fromString(value.getString("profile_id")).toString()
        val name = value.getString("name")
        // There are three cases: an explicit null clears the avatar, a string sets it, and an
        // absent key keeps the previous avatar, or null if there is no previous profile.
        val avatar = when {
            value.has("avatar_id") -> if (value.isNull("avatar_id")) null else value.getString("avatar_id")
            else -> previous?.avatarId
        }
        // getBoolean alone would also accept the strings "true" and "false", so this check rejects
        // "deleted":"true".
        require(!value.has("deleted") || value.get("deleted") is Boolean)
        // An absent deleted flag keeps the previous value, or false if there is no previous
        // profile.
        val deleted = if (value.has("deleted")) value.getBoolean("deleted") else previous?.deleted ?: false
        return Profile(
            id,
            name,
            value.getInt("color"),
            ProfileAvatars.requireValid(avatar),
            deleted,
        ).withDetails(name, value.getInt("color"))
    }

    fun preferences(value: JSONObject): ViewerPreferences {
        // A missing or non-object preferences entry gives ViewerPreferences(), and each missing
        // field falls back to the default written here.
        val prefs = value.optJSONObject("preferences") ?: return ViewerPreferences()
        return ViewerPreferences(
            favoriteTeam = prefs.optString("favorite_team", "São Paulo"),
            audioLanguage = prefs.optString("audio_language", "auto"),
            subtitleLanguage = prefs.optString("subtitle_language", "auto"),
            subtitlesEnabled = prefs.optBoolean("subtitles_enabled", true),
            autoplayNextEpisode = prefs.optBoolean("autoplay_next_episode", true),
        ).normalized()
    }

    fun subtitles(value: JSONObject): SubtitlePrefs {
        // A missing or non-object subtitles entry gives SubtitlePrefs(); otherwise missing fields
        // use these defaults, and bottom_padding is read as a double and narrowed to Float.
        val subs = value.optJSONObject("subtitles") ?: return SubtitlePrefs()
        return SubtitlePrefs(
            subs.optInt("size_sp", 24),
            subs.optInt("color", -1),
            subs.optInt("background", 0),
            subs.optBoolean("edge", true),
            subs.optDouble("bottom_padding", 0.08).toFloat(),
        ).normalized()
    }

    fun normalized(input: JSONObject, previous: JSONObject? = null): JSONObject {
        val normalized = value(
            profile(input, previous?.let { profile(it) }),
            preferences(input),
            subtitles(input),
        )
        // Without previous there is nothing to fill avatar_id and deleted from, so they are
        // removed when input lacked them and the output carries them only if input did.
        if (previous == null) {
            if (!input.has("avatar_id")) normalized.remove("avatar_id")
            if (!input.has("deleted")) normalized.remove("deleted")
        }
        return normalized
    }
}
