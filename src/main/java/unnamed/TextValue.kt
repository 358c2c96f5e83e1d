/*
 * A TextValue equals another TextValue, or a String, holding the same text. A null or empty value
 * equals nothing, not even itself.
 */
package unnamed

import java.util.ArrayList

class TextValue : PlannerLeg() {
    var value: String? = null

    init {
        ArrayList<Any>()
    }

    override fun equals(obj: Any?): Boolean {
        if (value == null || value!!.isEmpty()) {
            return false
        }

        return if (obj is TextValue) {
            obj.value == value
        } else if (obj is String) {
            obj == value
        } else {
            false
        }
    }

    override fun hashCode(): Int {
        // A constant hash keeps equal objects hashing alike.
        return 5
    }
}
