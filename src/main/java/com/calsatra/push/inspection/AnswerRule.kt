/*
 * Holds one inspection answer rule, built from a JSON object or rebuilt from a Parcel, and judges
 * a CheckValue against it. The type code decides how min, max, thresholds, passValue, precision
 * and step are filled: 1 and 4 are boolean checks, 2 is a float range, and 3 is an integer from 0
 * to 100 that moves in steps. evaluate gives true for a failed answer, false for a passed one and
 * null when there is no verdict. checkMandatoryPhoto and checkMandatoryComment use that verdict to
 * say whether a photo or comment is still missing. describeRange, describeBounds and formatValue
 * turn thresholds and bounds into localized text through the application context.
 */
package com.calsatra.push.inspection

import android.os.Parcel
import android.os.Parcelable
import com.calsatra.push.R
import com.calsatra.push.Smart24
import org.json.JSONException
import org.json.JSONObject
import kotlin.math.max
import kotlin.math.min

class AnswerRule: Parcelable {

    val hash: String
    val title: String?
    val desc: String?
    val tag: String?
    val type: Int
    /**
     * min, max and the thresholds are typed Any because their runtime type follows the type code:
     * Int for 3, Float for 2 when built from JSON, and the Int placeholder -1 (or null thresholds)
     * for the other types.
     */
    val min: Any
    val max: Any
    val minThreshold: Any?
    val maxThreshold: Any?
    val passValue: Boolean?
    val precision: Int?
    val step: Int
    /**
     * The Pass flags apply when evaluate returns false (passed) and the Fail flags when it returns
     * true (failed); a missing or null JSON key gives false.
     */
    val mandatoryCommentPass: Boolean
    val mandatoryCommentFail: Boolean
    val mandatoryPhotoPass: Boolean
    val mandatoryPhotoFail: Boolean

    /**
     * Stores every value as given, without the clamping or defaults of the JSON constructor, so
     * callers must pass the runtime types that evaluate expects for the chosen type.
     */
    constructor(min: Any, max: Any, minThreshold: Any?, maxThreshold: Any?, step: Int, hash: String, title: String?, desc: String?, tag: String?, type: Int, passValue: Boolean?, precision: Int?, mandatoryCommentPass: Boolean, mandatoryCommentFail: Boolean, mandatoryPhotoPass: Boolean, mandatoryPhotoFail: Boolean) {
        this.min = min
        this.max = max
        this.minThreshold = minThreshold
        this.maxThreshold = maxThreshold
        this.step = step
        this.hash = hash
        this.title = title
        this.desc = desc
        this.tag = tag
        this.type = type
        this.passValue = passValue
        this.precision = precision
        this.mandatoryCommentPass = mandatoryCommentPass
        this.mandatoryCommentFail = mandatoryCommentFail
        this.mandatoryPhotoPass = mandatoryPhotoPass
        this.mandatoryPhotoFail = mandatoryPhotoFail
    }

    @Throws(JSONException::class)
    constructor(jsonObject: JSONObject) {
        // hash and type are required: getString and getInt throw JSONException when the key is
        // missing.
        hash = jsonObject.getString("hash")
        // isNull is true for both an absent key and a JSON null, so either case yields a Kotlin
        // null.
        title = if (!jsonObject.isNull("title")) jsonObject.optString("title") else null
        desc = if (!jsonObject.isNull("desc")) jsonObject.optString("desc") else null
        tag = if (!jsonObject.isNull("tag")) jsonObject.optString("tag") else null
        type = jsonObject.getInt("type")
        mandatoryCommentPass = if(!jsonObject.isNull("mandatory_comment_pass")) jsonObject.optBoolean("mandatory_comment_pass") else false
        mandatoryCommentFail = if(!jsonObject.isNull("mandatory_comment_fail")) jsonObject.optBoolean("mandatory_comment_fail") else false
        mandatoryPhotoPass = if(!jsonObject.isNull("mandatory_photo_pass")) jsonObject.optBoolean("mandatory_photo_pass") else false
        mandatoryPhotoFail = if(!jsonObject.isNull("mandatory_photo_fail")) jsonObject.optBoolean("mandatory_photo_fail") else false

        when (type) {
            1 -> {
                min = -1
                max = -1
                this.minThreshold = null
                this.maxThreshold = null
                // A missing pass_value leaves passValue null, so evaluate returns null for type 1
                // and no comment or photo ever becomes mandatory.
                passValue =
                        if (!jsonObject.isNull("pass_value")) jsonObject.optBoolean("pass_value") else null
                precision = null
                step = -1
            }
            2 -> {
                // -Float.MAX_VALUE and Float.MAX_VALUE stand for an unset bound; describeRange and
                // describeBounds test for these exact values.
                min = if (!jsonObject.isNull("min")) jsonObject.optDouble("min").toFloat() else -Float.MAX_VALUE
                max = if (!jsonObject.isNull("max")) jsonObject.optDouble("max").toFloat() else Float.MAX_VALUE
                this.minThreshold = if (!jsonObject.isNull("min_threshold")) jsonObject.optDouble("min_threshold").toFloat() else null
                this.maxThreshold = if (!jsonObject.isNull("max_threshold")) jsonObject.optDouble("max_threshold").toFloat() else null
                passValue = null
                precision = if (!jsonObject.isNull("precision")) jsonObject.optInt("precision") else null
                step = -1
            }
            3 -> {
                // Bounds are clamped into 0..100 and step to at least 1: min -5, max 150 and step
                // 0 become 0, 100 and 1.
                min = max((if (!jsonObject.isNull("min")) jsonObject.optInt("min") else 0), 0)
                max = min(if (!jsonObject.isNull("max")) jsonObject.optInt("max") else 100, 100)
                this.minThreshold = if (!jsonObject.isNull("min_threshold")) jsonObject.optInt("min_threshold") else null
                this.maxThreshold = if (!jsonObject.isNull("max_threshold")) jsonObject.optInt("max_threshold") else null
                passValue = null
                precision = null
                step = max(if (!jsonObject.isNull("step")) jsonObject.optInt("step") else 1, 1)
            }
            4 -> {
                min = -1
                max = -1
                this.minThreshold = null
                this.maxThreshold = null
                // Unlike type 1, a missing pass_value defaults to true, so an answer of false
                // fails.
                passValue =
                        if (!jsonObject.isNull("pass_value")) jsonObject.optBoolean("pass_value") else true
                precision = null
                step = -1
            }
            else -> {
                // Unknown type codes get placeholder values, and evaluate returns null for them.
                min = -1
                max = -1
                this.minThreshold = null
                this.maxThreshold = null
                passValue = null
                precision = null
                step = -1
            }
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing the order in only one
     * of the two misreads every later field.
     */
    private constructor(parcel: Parcel) {
        val intClassLoader = Int::class.java.classLoader
        val boolClassLoader = Boolean::class.java.classLoader
        hash = parcel.readString()!!
        title = parcel.readString()
        desc = parcel.readString()
        tag = parcel.readString()
        type = parcel.readInt()
        // The !! throws if the parcel holds null here; writeToParcel writes these from non-null
        // properties.
        min = parcel.readValue(intClassLoader)!!
        max = parcel.readValue(intClassLoader)!!
        minThreshold = parcel.readValue(intClassLoader)
        maxThreshold = parcel.readValue(intClassLoader)
        // as? turns a null or unexpected value into null instead of throwing.
        passValue = parcel.readValue(boolClassLoader) as? Boolean
        precision = parcel.readValue(intClassLoader) as? Int
        step = parcel.readInt()
        // A plain cast: these flags are written from non-null Booleans, and a null here would
        // throw.
        mandatoryCommentPass = parcel.readValue(boolClassLoader) as Boolean
        mandatoryCommentFail = parcel.readValue(boolClassLoader) as Boolean
        mandatoryPhotoPass = parcel.readValue(boolClassLoader) as Boolean
        mandatoryPhotoFail = parcel.readValue(boolClassLoader) as Boolean
    }

    /**
     * Works on the argument rather than this.type; 1 and 4 share a check mark, and unknown codes
     * give an empty string.
     */
    fun typeSymbol(type: Int): String {
        val sign = when (type) {
            1 -> "\u2713"
            2 -> "#"
            3 -> "%"
            4 -> "\u2713"
            else -> ""
        }
        return sign
    }

    /**
     * If the span is not a whole number of steps, it snaps down to the last reachable step: min 0,
     * max 100, step 30 gives 90; with step 25 the remainder is 0 and 100 is returned.
     */
    fun alignToStep(min: Int, max: Int): Int {
        return if ((max - min) % this.step > 0) min + (max-min)/this.step * this.step
        else max
    }

    fun stepCount(min: Int, max: Int): Int {
        // Integer division truncates: min 0, max 100, step 30 gives 3 steps, matching the 90 that
        // alignToStep returns.
        return (max - min) / this.step
    }

    /**
     * Both ends are inclusive.
     */
    fun isBetween(value: Float, left: Float, right: Float) = value in left..right

    /**
     * returns true if the answer failed
     * or false if it passed
     * but if cannot be calculated returns null
     */
    fun evaluate(answer: CheckValue): Boolean? {

        return when (type) {

            1 -> {
                // The casts here and below throw ClassCastException if the CheckValue holds a
                // value of another type than the rule's type expects.
                evaluateBoolean(answer.value as Boolean)
            }

            2 -> {
                // Thresholds may be a Double or a Float depending on where the rule came from; any
                // other type, including null, counts as no threshold.
                val minThreshold = when (this.minThreshold) {
                    is Double -> {this.minThreshold.toFloat()}
                    is Float -> {this.minThreshold}
                    else -> null
                }
                val maxThreshold = when (this.maxThreshold) {
                    is Double -> {this.maxThreshold.toFloat()}
                    is Float -> {this.maxThreshold}
                    else -> null
                }
                evaluateFloat(answer.value as Float, minThreshold, maxThreshold)
            }

            3 -> {
                // Thresholds read back from the database hold a Double.
                evaluateInt(answer.value as Int, (this.minThreshold as? Number)?.toInt(), (this.maxThreshold as? Number)?.toInt())
            }

            4 -> {
                evaluateBoolean(answer.value as Boolean)
            }

            else -> null
        }
    }

    /**
     * True when the answer still lacks the photo the rule asks for. With isFlagged (the comment)
     * this blocks submitting; an answer that only fails the rule is submitted and listed among
     * the failed items.
     */
    fun isFailed(answer: CheckValue): Boolean = checkMandatoryPhoto(answer)

    /** True when the answer still lacks the comment that the rule asks for. */
    fun isFlagged(answer: CheckValue): Boolean = checkMandatoryComment(answer)

    /**
     * Delegates only to isFlagged, so it reports the comment requirement and not the photo one.
     */
    fun needsMandatory(answer: CheckValue): Boolean = isFlagged(answer)

    /**
     * if true is return then Photo is required
     * otherwise false is returned
     */
    fun checkMandatoryPhoto(answer: CheckValue): Boolean {
        // An answer with no verdict never needs a photo. Example: mandatoryPhotoFail true, a
        // failed answer and an empty imagePath give true.
        val ev = this.evaluate(answer)
        return if(ev == false) {
            if(this.mandatoryPhotoPass && answer.imagePath.isNullOrEmpty()) {
                true
            } else false
        } else if(ev == true) {
            if(this.mandatoryPhotoFail && answer.imagePath.isNullOrEmpty()) {
                true
            } else false
        } else false
    }

    /**
     * if true then Comment is required, otherwise false is return
     * if result cannot be evaluated then false is return because we dont know the answer is failed or passed
     */
    fun checkMandatoryComment(answer: CheckValue): Boolean {
        // A comment made only of whitespace counts as missing, because isBlank is checked once
        // null is ruled out.
        val ev = this.evaluate(answer)
        return if(ev == false/*passed*/) {
            if(this.mandatoryCommentPass && (answer.comment == null || answer.comment!!.isBlank())) true
            else false
        }
        else if(ev == true /*failed*/){
            if(this.mandatoryCommentFail && (answer.comment == null || answer.comment!!.isBlank())) true
            else false
        } else false
    }

    /**
     * describes a range for checks
     * if value is in the range then empty is return
     */
    fun describeRange(value: Float, minThreshold: Float, maxThreshold: Float): String {
        // With thresholds 2 and 8, a value of 9 returns the value_between text followed by 2.0 and
        // 8.0, while 5 returns an empty string.
        if(minThreshold != -Float.MAX_VALUE && maxThreshold != Float.MAX_VALUE) {
            if(value > maxThreshold || value < minThreshold)
                return Smart24.getAppContext().getString(R.string.value_between) + " $minThreshold " + Smart24.getAppContext().getString(R.string.and) + " $maxThreshold"
            else return ""
        } else if(maxThreshold == Float.MAX_VALUE) {
            if(value < minThreshold)
                return Smart24.getAppContext().getString(R.string.value_greater_than) + " $minThreshold"
            else return ""
        } else if(minThreshold == -Float.MAX_VALUE) {
            if(value > maxThreshold)
                return Smart24.getAppContext().getString(R.string.value_less_than) + " $maxThreshold"
            else return ""
        } else return ""
    }

    /**
     * Compares Any with the Float sentinels, so only Float bounds can match them; Int bounds
     * always take the last branch. Example: Int bounds 0 and 100 on a type 3 rule give the value
     * text followed by 0 ~ 100.
     */
    fun describeBounds(min: Any, max: Any) : String {
        return when {
            min == -Float.MAX_VALUE && max == Float.MAX_VALUE -> {
                Smart24.getAppContext().getString(R.string.value)
            }
            min == -Float.MAX_VALUE -> {
                Smart24.getAppContext().getString(R.string.value) + " <= " + formatValue(max)
            }
            max == Float.MAX_VALUE -> {
                Smart24.getAppContext().getString(R.string.value) + " >= " + formatValue(min)
            }
            else -> {
                Smart24.getAppContext().getString(R.string.value) + " " + formatValue(min) + " ~ " + formatValue(max)
            }
        }
    }

    fun formatValue(value: Any?): String {
        // Type 3 values and rules without precision use toString; otherwise precision sets the
        // decimals, so precision 2 turns 3.14159 into 3.14.
        return if(this.type == 3 || precision == null) value.toString() else "%.${precision}f".format(value)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Field order must match the private Parcel constructor; the nullable and Any fields go
     * through writeValue so that null and the runtime type both survive the round trip.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(hash)
        dest.writeString(title)
        dest.writeString(desc)
        dest.writeString(tag)
        dest.writeInt(type)
        dest.writeValue(min)
        dest.writeValue(max)
        dest.writeValue(minThreshold)
        dest.writeValue(maxThreshold)
        dest.writeValue(passValue)
        dest.writeValue(precision)
        dest.writeInt(step)
        dest.writeValue(mandatoryCommentPass)
        dest.writeValue(mandatoryCommentFail)
        dest.writeValue(mandatoryPhotoPass)
        dest.writeValue(mandatoryPhotoFail)
    }

    /**
     * Rebuilds rules through the private Parcel constructor; it is exposed as CREATOR in the
     * companion object.
     */
    class RuleCreator: Parcelable.Creator<AnswerRule> {
        override fun createFromParcel(parcel: Parcel): AnswerRule {
            return AnswerRule(parcel)
        }

        override fun newArray(size: Int): Array<AnswerRule?> {
            return arrayOfNulls(size)
        }

    }

    /**
     * Thresholds are inclusive, so a value equal to one passes. Example: with thresholds 2 and 8,
     * 8 gives false and 8.5 gives true; with neither threshold the result is null.
     */
    fun evaluateFloat(value: Float, minThreshold: Float?, maxThreshold: Float?): Boolean? {
        return if(minThreshold != null && maxThreshold != null) {
            (value > maxThreshold || value < minThreshold)
        } else if(maxThreshold != null) {
            value > maxThreshold
        } else if(minThreshold != null) {
            value < minThreshold
        } else null
    }

    /**
     * The same rule as evaluateFloat on Int values: with only maxThreshold 90, 95 fails and 90
     * passes.
     */
    fun evaluateInt(value: Int, minThreshold: Int?, maxThreshold: Int?): Boolean? {
        return if(minThreshold != null && maxThreshold != null) {
            (value > maxThreshold || value < minThreshold)
        } else if(maxThreshold != null) {
            value > maxThreshold
        } else if(minThreshold != null) {
            value < minThreshold
        } else null
    }

    fun evaluateBoolean(value: Boolean): Boolean? {
        // Fails when the answer differs from passValue: with passValue true, an answer of false
        // returns true.
        return if(this.passValue == null) null else value != this.passValue
    }

    override fun toString(): String {
        return "{hash='${hash}'" +
                ", passValue=${passValue}" +
                ", step=${step}" +
                ", desc=${desc}" +
                ", mandatoryCommentFail=${mandatoryCommentFail}" +
                ", mandatoryCommentPass=${mandatoryCommentPass}" +
                ", mandatoryPhotoFail=${mandatoryPhotoFail}" +
                ", mandatoryPhotoPass=${mandatoryPhotoPass}" +
                ", max=${max}" +
                ", min=${min}" +
                ", maxThreshold=${maxThreshold}" +
                ", minThreshold=${minThreshold}" +
                ", precision=${precision}" +
                ", tag=${tag}" +
                ", title=${title}" +
                ", type=${type}" +
                "}"
    }

    companion object {
        @JvmField val CREATOR: RuleCreator = RuleCreator()
    }
}
