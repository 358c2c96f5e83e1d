/*
 * Builds the text entries a trip assistant shows. Each factory in the companion object creates an
 * empty Indication, fills longText from string resources joined by newlines, derives shortText
 * (usually by turning those newlines into spaces) and sets a numeric type. Several factories pick
 * their wording from AppStorage's isSingleVendor flag, so the same call can give different text
 * depending on that stored setting. Equality rests on longText alone and hashCode is a constant,
 * so instances compare by their full text in hashed collections. isSpecialType reports whether
 * type is 856, the value the simple and combined factories set.
 */
package unnamed

import android.content.Context
import it.fenvivo.generic.R
import it.fenvivo.generic.model.planner.tripassistant.tracker.TripIndication

class Indication : TripIndication {

    constructor() : super()

    /**
     * Copy constructor: it hands the source to the TripIndication copy constructor, then copies
     * the three fields declared in this subclass.
     */
    constructor(indication: Indication) : super(indication) {
        shortText = indication.shortText
        longText = indication.longText
        type = indication.type
    }

    companion object {
        fun createSimpleIndication(ctx: Context): Indication {
            return Indication().apply {
                type = 856
                longText = ctx.getString(R.string.indication_long_checkin)
                shortText = ctx.getString(R.string.indication_long_checkin)
            }
        }

        fun createTakeIndication(ctx: Context, line: String?, vendor: String?, note: String?): Indication {

            val indication = Indication()
            // With a single vendor only the line is formatted into the text. Otherwise line and
            // vendor fill take_x_of_y, and a non-empty note adds the note label and the note on
            // two further lines.
            indication.longText = if (AppStorage.getInstance().isSingleVendor) {
                ctx.getString(R.string.indication_long_take_single_vendor, line)
            } else {
                if (note.isNullOrEmpty())
                    ctx.getString(R.string.take_x_of_y, line, vendor)
                else
                    ctx.getString(R.string.take_x_of_y, line, vendor) + "\n" + ctx.getString(R.string.note) + "\n" + note
            }
            // shortText is the long text on one line: each newline becomes a space, so "A\nB"
            // gives "A B".
            indication.shortText = indication.longText!!.replace("\n", " ")
            indication.type = 345
            return indication
        }

        fun createCombinedIndication(ctx: Context): Indication {
            return Indication().apply {
                type = 856
                longText = ctx.getString(R.string.one_short_vert_space) + "\n" + ctx.getString(R.string.indication_long_checkin)
                shortText = longText!!.replace("\n", " ")
            }
        }

        fun createNamedIndication(ctx: Context, name: String?, description: String?, note: String?): Indication {
            val indication = Indication()
           indication.type = 345
            // The note variant drops the end-checkin prefix and starts with the note label, while
            // shortText below ignores the note and always uses the prefix. A null name is appended
            // as the literal text null.
            indication.longText = if (note.isNullOrEmpty())
                ctx.getString(R.string.indication_long_end_checkin) + name + "\n" + ctx.getString(R.string.indication_long_end_checkin_2)
            else
                ctx.getString(R.string.note) + "\n" + note + "\n" + name + "\n" + ctx.getString(R.string.indication_long_end_checkin_2)
            indication.shortText = ctx.getString(R.string.indication_long_end_checkin) + name + " " + ctx.getString(R.string.indication_long_end_checkin_2)
            return indication
        }

        fun createPlaceIndication(ctx: Context, placeName: String?, vendor: String?, note: String?): Indication {
            // longText depends only on note and shortText only on vendor, so the two can differ.
            // For example, with a vendor and no note, only shortText names the vendor.
            val longText: String? = if (note.isNullOrEmpty())
                ctx.getString(R.string.indication_long_end_checkin) + placeName
            else
                ctx.getString(R.string.note) + "\n" + note + "\n" + placeName
            val shortText: String? = if (vendor.isNullOrEmpty())
                ctx.getString(R.string.indication_long_end_checkin) + placeName
            else
                ctx.getString(R.string.indication_long_take_place_2) + vendor + " " + ctx.getString(R.string.indication_long_end_checkin) + placeName
            val indication = Indication()
            indication.shortText = shortText
            indication.longText = longText
            indication.type = 345
            return indication
        }

        fun createSummaryIndication(account: String?, location: String?, id: String?, ctx: Context): Indication {
            val indication = Indication()
            // The whole if-expression is appended after the account line. A null account becomes
            // the text null because String?.plus accepts a null receiver.
            indication.longText = account + '\n'.toString() +
                    if (AppStorage.getInstance().isSingleVendor)
                        ctx.getString(R.string.indication_long_take_end_single_vendor, location)
                    else
                        ctx.getString(R.string.indication_long_take_end, location, id)
            indication.shortText = indication.longText!!.replace("\n", " ")
            indication.type = 345
            return indication
        }

        fun createWarningIndication(ctx: Context, instructions: String?, location: String?, instructions2: String?): Indication {
            return Indication().apply {
                // type is not assigned here, so it stays null and isSpecialType returns false for
                // this indication.
                longText = ctx.getString(R.string.one_short_vert_space) + "\n" + ctx.getString(R.string.label_attention) + "\n" + instructions
                shortText = longText!!.replace("\n", " ")
            }
        }

        fun createAlertIndication(param: String?, instructions: String?, location: String?, ctx: Context): Indication {
            val indication = Indication()
            indication.longText = param + '\n'.toString() + ctx.getString(R.string.indication_long_take_end_2) + "\n" + location
            indication.shortText = indication.longText!!.replace("\n", " ")
            indication.type = 345
            return indication
        }

        /**
         * Both fields get the given text unchanged, with no newline replacement.
         */
        fun createTextIndication(instructions: String): Indication {
            val indication = Indication()
            indication.shortText = instructions
            indication.longText = instructions
            indication.type = 123
            return indication
        }

        fun createLabelledIndication(label: String?, line: String?, instructions: String?, location: String?, ctx: Context): Indication {
            val indication = Indication()
            // Builds three lines: the attention label, the label, then the take text. The
            // single-vendor branch formats only instructions; the other branch formats
            // instructions and location.
            indication.longText = ctx.getString(R.string.label_attention) + "\n" +
                    label + "\n" +
                    if (AppStorage.getInstance().isSingleVendor)
                        ctx.getString(R.string.indication_long_take_single_vendor, instructions)
                    else
                        ctx.getString(R.string.take_x_of_y, instructions, location)
            indication.shortText = indication.longText!!.replace("\n", " ")
            indication.type = 123
            return indication
        }
    }

    var shortText: String? = null
    var longText: String? = null
    var type: Int? = null


    /**
     * Only longText is compared, so two indications whose shortText or type differ are still equal
     * when their long texts match.
     */
    override fun equals(other: Any?): Boolean {
        return other is Indication && other.longText == longText
    }

    /**
     * A constant hash keeps equal objects (same longText) on equal hashes, as equals requires.
     */
    override fun hashCode(): Int {
        return 2
    }

    fun isSpecialType(): Boolean {
        return type == 856
    }
}
