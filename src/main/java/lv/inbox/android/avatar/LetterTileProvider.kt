package lv.inbox.android.avatar

import android.graphics.Color
import android.graphics.drawable.Drawable
import com.amulyakhare.textdrawable.TextDrawable
import java.util.Locale

/**
 * [LetterTileProvider] - Creates a letter tile Drawable based on the initials from provided
 * display name.
 */
class LetterTileProvider {
    /**
     * Extracts the (maximum 2) initials from the provided [displayName] to display on the tile.
     * If [displayName] consists of >= 2 words, we pick the first letter of the first two words.
     * If only one word remains, its first two characters are used.
     * @param displayName     Name of the contact/email owner. Can be personal or business name.
     * @return The (max 2) characters to be displayed on the tile.
     */
    fun letters(displayName: String): String {
        // Split the words and remove all non letter or digit characters.
        val initials =
            displayName
                .split(' ')
                .map { it.filter(Character::isLetterOrDigit) }
                .filter { it.isNotEmpty() }
                .map { it[0] }
                .take(2)
                .toCharArray().concatToString().uppercase(Locale.getDefault())

        // A single usable word gives only one initial, so its first two letters or digits are
        // shown instead, e.g. "Anna" -> "AN". With no usable word, both paths are empty and "" is
        // returned.
        return if (initials.length == 1) {
            // Only one word survives the filter here, so joinToString adds no separator.
            // "john.smith" becomes "johnsmith" and yields "JO".
            displayName.split(' ').map { it.filter(Character::isLetterOrDigit) }
                .filter { it.isNotEmpty() }.joinToString().take(2).uppercase(Locale.getDefault())
        } else {
            initials
        }
    }

    /**
     * Creates a [TextDrawable] instance from the given params.
     * @param displayName The name of the contact/email owner. Can be personal or business name.
     * @param key         This string will be used to generate the background color of the tile.
     * @return            A [Drawable] instance.
     */
    fun getLetterTile(
        displayName: String,
        key: String,
    ): Drawable {
        val letters = letters(displayName)
        // A blank name falls back to the first two characters of key. They are upper-cased with
        // Locale.ROOT so the result does not change with the device language.
        val tile =
            if (displayName.trim().isEmpty()) {
                TextDrawable
                    .builder()
                    .buildRound(
                        key.take(2).uppercase(Locale.ROOT),
                        pickColor(
                            key,
                        ),
                    )
            } else {
                TextDrawable
                    .builder()
                    .buildRound(letters, pickColor(key))
            }
        return tile
    }

    // Utility methods
    /**
     * Picks a background color from the predefined list based on the hashcode value of provided [key].
     * @param key         This string will be used to generate the background color of the tile.
     * @return            The color that is paired to the provided [key].
     */
    fun pickColor(key: String): Int {
        // hashCode may be negative. Taking the remainder first keeps the value within -14..14, so
        // abs cannot overflow and the index lands in 0..14. E.g. hash -17 gives -2, then index 2.
        val color = kotlin.math.abs(key.hashCode() % NUM_OF_TILE_COLORS)
        return COLORS[color]
    }

    // Companion objects
    companion object {
        /**
         * NUM_OF_TILE_COLORS is derived from this array's size, so adding a color keeps pickColor
         * in range.
         */
        @JvmField
        val COLORS = intArrayOf(
            Color.parseColor("#66CC66"),
            Color.parseColor("#66CCFF"),
            Color.parseColor("#FFCC00"),
            Color.parseColor("#FF6666"),
            Color.parseColor("#999999"),
            Color.parseColor("#CC66FF"),
            Color.parseColor("#40BFB6"),
            Color.parseColor("#D9E021"),
            Color.parseColor("#FBB03B"),
            Color.parseColor("#FF7BAC"),
            Color.parseColor("#9798C9"),
            Color.parseColor("#B396C8"),
            Color.parseColor("#FCE600"),
            Color.parseColor("#67ADA9"),
            Color.parseColor("#39BCED"),
        )

        /** The number of colors in total that can be used for tiles.  */
        @JvmField
        val NUM_OF_TILE_COLORS = COLORS.size
    }
}
