/*
 * Shows one inspection question, lets the user answer it, attach a comment and a camera photo, and
 * returns the answer to the calling activity. onCreate reads the question, any earlier answer and
 * the display options from the intent extras. setupViews then inflates the answer layout for the
 * question type and fills it from that answer. Every input handler updates its own field and calls
 * refreshButtons, which rebuilds the answer with buildAnswer to set the mandatory asterisks and
 * the submit button. submitAnswer builds the answer once more, puts it and the question hash in
 * the result intent, and finishes. Photos go from checkCameraPermission to takePhoto, then through
 * cameraLauncher to onPhotoResult.
 */
package com.calsatra.push.activity

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.calsatra.push.ArimoBoldTextView
import com.calsatra.push.DecimalInputFilter
import com.calsatra.push.R
import com.calsatra.push.TypefaceLoader
import com.calsatra.push.api.ImageLoader
import com.calsatra.push.inspection.AnswerRule
import com.calsatra.push.inspection.CheckValue
import com.calsatra.push.utils.AppUtils2

import androidx.exifinterface.media.ExifInterface
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import permissions.dispatcher.PermissionUtils

import java.io.File
import java.io.IOException
import java.text.MessageFormat

/**
 * Question types: 1 is yes/no, 2 is a number within a range, 3 is a percentage on a seek bar, 4 is
 * pass/fail/not applicable. Any other type gets no answer layout, and buildAnswer always returns
 * null for it.
 */
class InspectionDetailsController : BaseActivity() {
  // The views of activity_question and of the answer layout added into it (layout_bool, layout_num,
  // layout_pass, layout_percent), under the names kotlinx.android.synthetic gave them.
  private val tvTag get() = findViewById<TextView>(R.id.tvTag)
  private val tvQuestionTitle get() = findViewById<TextView>(R.id.tvQuestionTitle)
  private val tvQuestionDesc get() = findViewById<TextView>(R.id.tvQuestionDesc)
  private val tvAddPhoto get() = findViewById<TextView>(R.id.tvAddPhoto)
  private val tvCommentAsterisk get() = findViewById<View>(R.id.tvCommentAsterisk)
  private val tvPhotoAsterisk get() = findViewById<View>(R.id.tvPhotoAsterisk)
  private val etComment get() = findViewById<EditText>(R.id.etComment)
  private val ivDelete get() = findViewById<ImageView>(R.id.ivDelete)
  private val iv_photo get() = findViewById<ImageView>(R.id.iv_photo)
  private val layoutAddPhoto get() = findViewById<View>(R.id.layoutAddPhoto)
  private val btnSubmit get() = findViewById<Button>(R.id.btnSubmit)
  private val layoutAnswer get() = findViewById<LinearLayout>(R.id.layoutAnswer)
  private val layoutComment get() = findViewById<View>(R.id.layoutComment)
  private val commentDivider get() = findViewById<View>(R.id.commentDivider)
  private val photoDivider get() = findViewById<View>(R.id.photoDivider)
  private val layoutYes get() = findViewById<View>(R.id.layoutYes)
  private val layoutNo get() = findViewById<View>(R.id.layoutNo)
  private val ivYesChecked get() = findViewById<ImageView>(R.id.ivYesChecked)
  private val ivNoChecked get() = findViewById<ImageView>(R.id.ivNoChecked)
  private val etValue get() = findViewById<EditText>(R.id.etValue)
  private val layoutPass get() = findViewById<View>(R.id.layoutPass)
  private val layoutFail get() = findViewById<View>(R.id.layoutFail)
  private val layoutNotApplicable get() = findViewById<View>(R.id.layoutNotApplicable)
  private val ivPassChecked get() = findViewById<ImageView>(R.id.ivPassChecked)
  private val ivFailChecked get() = findViewById<ImageView>(R.id.ivFailChecked)
  private val ivNotApplicableChecked get() = findViewById<ImageView>(R.id.ivNotApplicableChecked)
  private val tvMin get() = findViewById<TextView>(R.id.tvMin)
  private val tvMax get() = findViewById<TextView>(R.id.tvMax)
  private val tvPercent get() = findViewById<TextView>(R.id.tvPercent)
  private val sbPercent get() = findViewById<SeekBar>(R.id.sbPercent)

  /**
   * Holds the last dialog shown so that onDestroy can dismiss it.
   */
  private var dialog: MaterialDialog? = null
  /**
   * Required intent extra; onCreate fails at once if it is missing.
   */
  private var question: AnswerRule? = null
  private var answer: CheckValue? = null
  private var boolAnswer: Boolean? = null
  /**
   * Set by the number text watcher, and used by buildAnswer only to tell whether anything was
   * entered. The value that gets submitted is parsed again from etValue.
   */
  private var numberAnswer: Float? = null
  private var percentAnswer: Int? = null
  private var commentText: String? = null
  /**
   * Typed Any because the range can arrive as a Double or as a Float/Int. Each use converts it
   * according to the question type.
   */
  private var rangeMin: Any? = null
  private var rangeMax: Any? = null
  private var lowerLimit: Any? = null
  private var upperLimit: Any? = null
  private var tagColor: Int = 0
  private var tagTitle: String? = null
  /**
   * The path that goes into the answer. photoFile is the camera's target file, kept so the result
   * handler can find it after the activity is recreated.
   */
  private var photoPath: String? = null
  private var photoFile: File? = null
  /**
   * true for pass, false for fail. passAnswerSecond is true for not applicable, and the click
   * handlers keep at most one of the two set.
   */
  private var passAnswer: Boolean? = null
  private var passAnswerSecond: Boolean? = null
  private var inspectionHash: String? = null
  /**
   * Defaults to false when the extra is missing. false makes the screen read-only, and setupViews
   * then requires an existing answer.
   */
  private var canEdit: Boolean? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_question)
    val intent = intent
    question = intent.getParcelableExtra("question")!!
    answer = intent.getParcelableExtra("answer")
    inspectionHash = intent.getStringExtra("inspection_hash")
    rangeMin = question!!.min
    rangeMax = question!!.max
    lowerLimit = question!!.maxThreshold
    upperLimit = question!!.minThreshold
    tagColor = intent.getIntExtra("tag_color", Color.BLACK)
    tagTitle = intent.getStringExtra("tag_title")
    canEdit = intent.getBooleanExtra("can_edit", false)
    setupToolbar()
    setupViews()
    // Restored after setupViews so that onPhotoResult can use the camera target even if the
    // activity was recreated while the camera app was open.
    savedInstanceState?.getString("photo_file")?.let { photoFile = File(it) }
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    // Stores null when no photo has been started, and onCreate then restores nothing.
    outState.putString("photo_file", photoFile?.path)
  }

  override fun onDestroy() {
    super.onDestroy()
    if (dialog != null) {
      // Dismissing here keeps an open dialog from outliving the activity.
      dialog!!.dismiss()
      dialog = null
    }
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    if (item.itemId == android.R.id.home) {
      // The Up button and Back both go through confirmExit, which submits straight away unless a
      // mandatory comment or photo is still flagged.
      confirmExit()
      return true
    }
    return super.onOptionsItemSelected(item)
  }

  override fun onBackPressed() {
    confirmExit()
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    // 10 matches the request code passed in checkCameraPermission.
    if (requestCode == 10) {
      // The photo is taken only if every requested permission was granted; otherwise a toast
      // explains that camera permission is needed.
      if (PermissionUtils.verifyPermissions(*grantResults)) {
        takePhoto()
      } else {
        Toast.makeText(this, R.string.camera_permission, Toast.LENGTH_LONG).show()
      }
    }
  }
  /**
   * Kept as a field so that onConfirmDeletePhoto can reattach the same listener after
   * onPhotoResult or setupViews removed it.
   */
  private val photoClickListener: View.OnClickListener = View.OnClickListener { this.onPhotoClick(it) }
  private fun onPhotoClick(view: View) {
    checkCameraPermission()
  }
  private fun checkCameraPermission() {
    // Storage and camera are requested together, and takePhoto runs only when all three are held.
    val permissions = arrayOf(
      Manifest.permission.WRITE_EXTERNAL_STORAGE,
      Manifest.permission.READ_EXTERNAL_STORAGE,
      Manifest.permission.CAMERA)

    if (PermissionUtils.hasSelfPermissions(this, *permissions)) {
      takePhoto()
    } else {
      ActivityCompat.requestPermissions(this, permissions, 10)
    }
  }
  private val submitClickListener: View.OnClickListener = View.OnClickListener { this.onSubmitClick(it) }
  private fun onSubmitClick(view: View) {  submitAnswer() }
  private fun setupToolbar() {
    val toolbar = findViewById<Toolbar>(R.id.toolbar)
    val title = toolbar.findViewById<ArimoBoldTextView>(R.id.toolbar_title)
    title.typeface = TypefaceLoader.getBoldTypeface()
    title.setText(R.string.submit_answer)

    setSupportActionBar(toolbar)
    supportActionBar!!.setDisplayShowHomeEnabled(true)
    supportActionBar!!.setDisplayHomeAsUpEnabled(true)
  }

  private fun buildAnswer(): CheckValue? {
    // Returns null when nothing has been chosen yet, which keeps the submit button disabled and
    // makes submitAnswer finish without a result.
    return if (boolAnswer == null && numberAnswer == null && percentAnswer == null && passAnswer == null && passAnswerSecond == null) {
      null
    } else if (question!!.type == 1) {
      CheckValue(boolAnswer, commentText, photoPath)
    } else if (question!!.type == 2) {
      // Reads the field itself, not numberAnswer. Because refreshButtons calls this method on
      // every keystroke, the toasts below can appear while the user is still typing.
      if (etValue.text.length > 0) {
        var value: Float? = null
        // A lone "-" and a minus anywhere after the first character both leave the value null, which
        // shows "Invalid value". A comma is read as a decimal point, so "3,5" becomes 3.5.
        if (etValue.text.toString() == "-") value = null else {
          var rest = etValue.text.toString()
          // Safe because the length check above guarantees at least one character. For example,
          // "-3" leaves "3" and parses to -3.0, while "3-" leaves "-" and is rejected.
          rest = rest.substring(1)
          // a minus sign is only accepted as the first character
          if (!rest.contains("-"))
            value = etValue.text.toString().replace(",", ".").toFloatOrNull()
        }
        val min: Float?
        val max: Float?
        if (rangeMin is Double)
          min = (rangeMin!! as Double).toFloat()
        else
          min = rangeMin as Float?
        if (rangeMax is Double)
          max = (rangeMax!! as Double).toFloat()
        else
          max = rangeMax as Float?
        if (value == null) {
          val message = "Invalid value"
          Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
          return null
        } else if (question!!.isBetween(value, min!!, max!!)) {
          return CheckValue(value, commentText, photoPath)
        } else {
          // An out-of-range value returns null, so the submit button stays disabled until the
          // value is back in range.
          val message = question!!.describeRange(value, min, max)
          Toast.makeText(this,  message, Toast.LENGTH_SHORT).show()
          return null
        }
      } else {
        null
      }
    } else if (question!!.type == 3) {
      CheckValue(percentAnswer, commentText, photoPath)
    } else if (question!!.type == 4) {
      // The fourth argument carries the not-applicable flag next to the pass/fail value.
      CheckValue(passAnswer, commentText, photoPath, passAnswerSecond)
    } else {
      null
    }
  }

  private fun onConfirmSubmit(shownDialog: MaterialDialog, action: DialogAction) {
    // Wired to the negative ("go back") button of showConfirmDialog, so that button submits
    // whatever answer exists and closes the screen. The positive button has no callback of its
    // own.
    submitAnswer()
  }

  private fun onDeleteClick(view: View) {
    showDeletePhotoDialog()
  }

  private fun onYesClick(view: View) {
    // Exactly one checkmark stays visible; the other is hidden.
    boolAnswer = true
    ivYesChecked.visibility = View.VISIBLE
    ivNoChecked.visibility = View.GONE
    refreshButtons()
  }

  private fun onNoClick(view: View) {
    boolAnswer = false
    ivNoChecked.visibility = View.VISIBLE
    ivYesChecked.visibility = View.GONE
    refreshButtons()
  }

  private fun onPassYesClick(view: View) {
    passAnswer = true
    // Choosing pass or fail clears the not-applicable flag, and choosing not applicable clears
    // passAnswer, so only one of the three options is ever recorded.
    passAnswerSecond = null
    ivPassChecked.visibility = View.VISIBLE
    ivFailChecked.visibility = View.GONE
    ivNotApplicableChecked.visibility = View.GONE
    refreshButtons()
  }

  private fun onPassNoClick(view: View) {
    passAnswer = false
    passAnswerSecond = null
    ivFailChecked.visibility = View.VISIBLE
    ivPassChecked.visibility = View.GONE
    ivNotApplicableChecked.visibility = View.GONE
    refreshButtons()
  }

  private fun onPassNaClick(view: View) {
    passAnswer = null
    passAnswerSecond = true
    ivFailChecked.visibility = View.GONE
    ivPassChecked.visibility = View.GONE
    ivNotApplicableChecked.visibility = View.VISIBLE
    refreshButtons()
  }

  private fun refreshButtons() {
    // The answer checked here carries the current commentText and photoPath, so typing a comment
    // or taking a photo reruns these checks.
    val answer = buildAnswer()
    if (answer == null) {
      tvCommentAsterisk.visibility = View.GONE
      tvPhotoAsterisk.visibility = View.GONE
    } else {
      val needComment = question!!.checkMandatoryComment(answer)
      tvCommentAsterisk.visibility = if (needComment) View.VISIBLE else View.GONE
      val needPhoto = question!!.checkMandatoryPhoto(answer)
      tvPhotoAsterisk.visibility = if (needPhoto) View.VISIBLE else View.GONE
      // Submit is enabled only when an answer exists and the question asks for neither a comment
      // nor a photo for it. In every other case control falls through to disable it.
      if (!needPhoto && !needComment) {
        enableSubmitButton()
        return
      }
    }
    disableSubmitButton()
  }

  private fun showConfirmDialog(title: String, message: String) {
    dialog = MaterialDialog.Builder(this)
                 .title(title)
                 .content(message)
                 .positiveText(getString(R.string.ok))
                 .positiveColor(ContextCompat.getColor(this, R.color.colorGray))
                 .negativeText(R.string.go_back)
                 .negativeColor(ContextCompat.getColor(this, R.color.colorGray))
                 .onNegative { dialog, which -> onConfirmSubmit(dialog, which) }
                 .build()
    dialog!!.show()
  }

  private fun showDeletePhotoDialog() {
    dialog = MaterialDialog.Builder(this)
                 .title(getString(R.string.app_name))
                 .content(getString(R.string.delete_image))
                 .positiveText(getString(R.string.yes))
                 .positiveColor(ContextCompat.getColor(this, R.color.colorGray))
                 .negativeText(getString(R.string.no))
                 .negativeColor(ContextCompat.getColor(this, R.color.colorGray))
                 .onPositive { dialog, which -> onConfirmDeletePhoto(dialog, which) }
                 .build()
    dialog!!.show()
  }

  private fun onConfirmDeletePhoto(shownDialog: MaterialDialog, action: DialogAction) {
    photoPath = null
    iv_photo.setImageDrawable(null)
    iv_photo.visibility = View.GONE
    ivDelete.visibility = View.GONE
    tvAddPhoto.visibility = View.VISIBLE
    val value = TypedValue()
    this.theme.resolveAttribute(
      android.R.attr.selectableItemBackground, value, true)
    // Puts back the theme's touch feedback that onPhotoResult or setupViews removed, so the area
    // looks tappable again. The photo file on disk is left in place.
    layoutAddPhoto.setBackgroundResource(value.resourceId)
    layoutAddPhoto.setOnClickListener(photoClickListener)
    refreshButtons()
  }

  private fun disableSubmitButton() {
    btnSubmit.background = ContextCompat.getDrawable(this, R.drawable.btn_disable)
    btnSubmit.isEnabled = false
  }

  private fun enableSubmitButton() {
    btnSubmit.background = ContextCompat.getDrawable(this, R.drawable.btn_sos_enable)
    btnSubmit.isEnabled = true
  }

  private fun confirmExit() {
    val title: String
    val message: String
    // The asterisks reflect the last refreshButtons call. Both shown gives the combined warning,
    // and one shown gives its own warning.
    if (tvCommentAsterisk.visibility == View.VISIBLE && tvPhotoAsterisk.visibility == View.VISIBLE) {
      title = getString(R.string.photo_comment_title)
      message = getString(R.string.photo_comment_content)
    } else if (tvCommentAsterisk.visibility == View.VISIBLE) {
      title = getString(R.string.comment_title)
      message = getString(R.string.comment_content)
    } else if (tvPhotoAsterisk.visibility == View.VISIBLE) {
      title = getString(R.string.photo_title)
      message = getString(R.string.photo_content)
    } else {
      submitAnswer()
      return
    }
    showConfirmDialog(title, message)
  }

  private fun submitAnswer() {
    val answer = buildAnswer()
    // When no answer can be built, no result is set, so the caller receives the default
    // RESULT_CANCELED.
    if (answer != null) {
      val result = Intent()
      result.putExtra("answer", answer)
      result.putExtra("question_hash", question!!.hash)
      setResult(RESULT_OK, result)
    }
    finish()
  }

  private fun setupSeekBar(min: Int) {
    sbPercent.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
      private var progressChanged: Boolean = false
      private var progress: Int = 0
      override fun onProgressChanged(seekBar: SeekBar, position: Int, fromUser: Boolean) {
        progressChanged = fromUser
        // Converts a bar position into a percentage. For example, with min 10 and step 5, position
        // 3 gives 25.
        progress = min + position * question!!.step
        tvPercent.text = MessageFormat.format("{0}%", progress)
      }

      override fun onStartTrackingTouch(seekBar: SeekBar) {}

      // The percentage is committed only when the user releases the bar after dragging it.
      // Progress set from code updates only the label.
      override fun onStopTrackingTouch(seekBar: SeekBar) {
        if (progressChanged) {
          percentAnswer = progress
          refreshButtons()
        }
      }
    })
  }
  private fun createNumberTextWatcher(min: Float, max: Float): TextWatcher {
    return object : TextWatcher {
      override fun afterTextChanged(s: Editable) {
        refreshButtons()
      }

      override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

      }

      override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        try {
          if (s.toString().length > 0) {
            // A string that cannot be parsed, such as "-", throws here. The catch keeps the
            // previous numberAnswer and skips the text-size change.
            val value: Float = s.toString().replace(",", ".").toFloat()
            numberAnswer = value
          }
          // Emptying the field clears the answer, restores the smaller hint font and shows the
          // allowed bounds again.
          if (s.length == 0) {
            numberAnswer = null
            etValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14F)
            etValue.hint = question!!.describeBounds(min, max)
          } else {
            etValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18F)
          }
        } catch (e: Exception) {
          e.printStackTrace()
        }
      }
    }
  }

  /**
   * Registered during construction, because registerForActivityResult must be called before the
   * activity reaches the STARTED state.
   */
  private val cameraLauncher: ActivityResultLauncher<Intent> =
      registerForActivityResult(
          StartActivityForResult()) { result -> onPhotoResult(result) }

  private fun takePhoto() {
    val questionHash = question!!.hash
    // getExternalFilesDir can return null when shared storage is unavailable, and then no photo is
    // taken.
    val basePath = applicationContext.getExternalFilesDir(null)?.absolutePath
    if (basePath != null) {
      val path = basePath + "/FieldCheck/dc/" + inspectionHash + "/" + questionHash + "/"
      val file = File(path)
      if (!file.exists()) file.mkdirs()
      // Always the same file name, so a new photo for the same inspection and question overwrites
      // the earlier one. The path is <files
      // dir>/FieldCheck/dc/<inspectionHash>/<questionHash>/1.jpeg.
      photoPath =
          MessageFormat.format(
              "{0}/FieldCheck/dc/{1}/{2}/1.jpeg", basePath, inspectionHash, questionHash)
      if (photoPath != null) {
        photoFile = File(photoPath!!)
        val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // The authority must match a FileProvider declared in the manifest with this package name
        // plus ".provider"; otherwise getUriForFile throws.
        val photoURI = FileProvider.getUriForFile(this, applicationContext.packageName + ".provider", photoFile!!)
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
        cameraLauncher.launch(captureIntent)
      }
    }
  }
  private fun decodeRotatedBitmap(file: File): Bitmap? {
    val options = BitmapFactory.Options()
    // This first pass reads only the image dimensions, which later become the source width and
    // height of the rotated copy.
    options.inJustDecodeBounds = true
    BitmapFactory.decodeFile(file.absolutePath, options)
    var rotationAngle = 0
    var scaledBitmap: Bitmap? = null

    val opts = BitmapFactory.Options()
    val srcBitmap = BitmapFactory.decodeFile(file.absolutePath, opts)
    try {
      val exif = ExifInterface(file.absolutePath)
      val rotation =  exif.getAttribute("Orientation")
      val orientation = rotation?.toInt() ?: 1
      // EXIF orientation values 6, 3 and 8 stand for 90, 180 and 270 degrees
      rotationAngle = when (orientation) {
        8 -> 270
        3 -> 180
        6 -> 90
        else -> 0
      }
      val matrix = Matrix()
      // Rotating around the centre with createBitmap yields a bitmap sized to the rotated bounds.
      // For example, a 4000x3000 photo with orientation 6 comes back 3000x4000.
      matrix.setRotate(rotationAngle.toFloat(), srcBitmap!!.width / 2f, srcBitmap.height / 2f)
      scaledBitmap = Bitmap.createBitmap(
          srcBitmap,
          0,
          0,
          options.outWidth,
          options.outHeight, matrix, true)
    } catch (e: IOException) {
      // On an I/O error the method returns null, and setImageBitmap(null) then shows no image.
      e.printStackTrace()
    }

    return scaledBitmap
  }
  private fun onPhotoResult(result: ActivityResult?) {
    if (result!!.resultCode == RESULT_OK) {
      tvPhotoAsterisk.visibility = View.GONE
      // Clearing the listener means a new photo can be taken only after this one is deleted
      // through ivDelete.
      layoutAddPhoto.setOnClickListener(null)
      layoutAddPhoto.background = null
      tvAddPhoto.visibility = View.GONE
      ivDelete.visibility = View.VISIBLE
      iv_photo.visibility = View.VISIBLE
      // This uses the photoFile set by takePhoto, or restored from the saved instance state.
      photoPath = photoFile!!.path
      iv_photo.setImageBitmap(decodeRotatedBitmap(photoFile!!))
    } else {
      // Cancelling the camera drops the path that takePhoto set in advance, so no photo is
      // attached.
      photoPath = null
    }

    refreshButtons()
  }

  private fun createCommentTextWatcher(): TextWatcher {
    return object : TextWatcher {
      override fun afterTextChanged(s: Editable) {
        commentText = s.toString()
      }

      override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

      override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // Both callbacks store the text. Only this one refreshes, so mandatory-comment checks
        // follow every edit.
        commentText = s.toString()
        refreshButtons()
      }
    }
  }

  private fun setupViews() {
    // -1 is the int value of opaque white, so a white tag colour is drawn in black.
    tvTag.setTextColor(if (tagColor == -1) Color.BLACK else tagColor)

    if (AppUtils2.isEmptyString(tagTitle))
      tvTag.visibility = View.GONE
    else tvTag.text = tagTitle

    tvTag.text = tagTitle

    tvQuestionTitle.text = question!!.title
    tvQuestionDesc.text = question!!.desc
    val commentTextWatcher = createCommentTextWatcher()
    etComment.addTextChangedListener(commentTextWatcher)
    ivDelete.setOnClickListener { v -> onDeleteClick(v) }
    iv_photo.layoutParams.height = getImageSize()
    iv_photo.layoutParams.width = getImageSize()
    layoutAddPhoto.setOnClickListener(photoClickListener)
    btnSubmit.setOnClickListener(submitClickListener)
    //handle bool type question
    if (question!!.type == 1) {
      // The answer layout must be added to layoutAnswer before its child views are looked up,
      // because the view getters search the activity's view tree.
      val view = View.inflate(this, R.layout.layout_bool, null) as LinearLayout
      layoutAnswer.addView(view)
      layoutYes.setOnClickListener { v -> onYesClick(v) }
      layoutNo.setOnClickListener { v -> onNoClick(v) }
      if (answer != null) {
        // A stored yes/no answer must hold a Boolean; any other type fails this cast.
        boolAnswer = answer!!.value as Boolean
        val viewID = if (boolAnswer!!) R.id.ivYesChecked else R.id.ivNoChecked
        findViewById<ImageView>(viewID).visibility = View.VISIBLE
      }
      if (canEdit == false) {
        layoutYes.isEnabled = false
        layoutNo.isEnabled = false
      }
    } else if (question!!.type == 2) {
      val view = View.inflate(this, R.layout.layout_num, null) as LinearLayout
      layoutAnswer.addView(view)
      val min = if(rangeMin is Double)
        (rangeMin!! as Double).toFloat()
      else
        rangeMin as Float
      val max = if(rangeMax is Double)
        (rangeMax!! as Double).toFloat()
      else
        rangeMax as Float
      etValue.hint = question!!.describeBounds(min, max)
      if (answer != null) {
        etValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18F)
        // The text is set before the watcher is attached, so no callback fires. That is why
        // numberAnswer is assigned by hand on the next line.
        etValue.setText(question!!.formatValue(answer!!.value))
        etValue.setSelection(etValue.text.length)
        numberAnswer = answer!!.value as Float?
      }
      val numberTextWatcher = createNumberTextWatcher(min, max)
      etValue.addTextChangedListener(numberTextWatcher)
      if (question!!.precision != null) {
        val inputFilter: InputFilter = DecimalInputFilter(question!!.precision!!)
        // Replaces all input filters on the field, including any set in the layout.
        etValue.filters = arrayOf(inputFilter)
      }
      if (canEdit == false) {
        etValue.isEnabled = false
      }
    } else if (question!!.type == 3) {
      val view = View.inflate(this, R.layout.layout_percent, null) as LinearLayout
      layoutAnswer.addView(view)
      val min = if(rangeMin is Double)
        (rangeMin!! as Double).toInt()
      else
        rangeMin as Int
      val max = if(rangeMax is Double)
        (rangeMax!! as Double).toInt()
      else
        rangeMax as Int
      tvMin.text = min.toString()
      tvMax.text = question!!.alignToStep(min, max).toString()
      if (answer != null) {
        percentAnswer = answer!!.value as Int
        // Integer division turns the stored percentage back into a bar position. For example, with
        // min 0 and step 5, an answer of 25 gives position 5, while 27 also gives 5 even though
        // the label still shows 27%.
        sbPercent.progress = (percentAnswer!! - min) / question!!.step
        tvPercent.text = MessageFormat.format("{0}%", percentAnswer)
      } else {
        // Progress is set before setupSeekBar attaches the listener, so this initial position
        // changes neither percentAnswer nor the label.
        sbPercent.progress = 0
      }
      sbPercent.max = question!!.stepCount(min, max)
      setupSeekBar(min)
      if (canEdit == false) {
        sbPercent.isEnabled = false
      }
    } else if (question!!.type == 4) {
      val view = View.inflate(this, R.layout.layout_pass, null) as LinearLayout
      layoutAnswer.addView(view)
      layoutPass.setOnClickListener { v -> onPassYesClick(v) }
      layoutFail.setOnClickListener { v -> onPassNoClick(v) }
      layoutNotApplicable.setOnClickListener { v -> onPassNaClick(v) }
      if (answer != null) {
        passAnswer = answer!!.passValue
        this.passAnswerSecond = answer!!.naValue
        if (passAnswer != null) {
          val viewID = if (passAnswer!!) R.id.ivPassChecked else R.id.ivFailChecked
          findViewById<ImageView>(viewID).visibility = View.VISIBLE
        } else if (passAnswerSecond!!) {
          findViewById<ImageView>(R.id.ivNotApplicableChecked).visibility = View.VISIBLE
        }
      }
      if (canEdit == false) {
        layoutPass.isEnabled = false
        layoutFail.isEnabled = false
        layoutNotApplicable.isEnabled = false
      }
    }

    if (answer != null) {
      commentText = answer!!.comment
      if (commentText != null) {
        if (commentText!!.isNotEmpty()) {
          // The comment watcher is already attached, so this sets commentText again and runs
          // refreshButtons.
          etComment.setText(commentText)
        }
      }
      photoPath = answer!!.imagePath
      if (photoPath != null) {
        if (photoPath!!.isNotEmpty()) {
          // The photoPath can be a URL to download the image
          if (photoPath!!.startsWith("https")) {
            layoutAddPhoto.setOnClickListener(null)
            layoutAddPhoto.background = null
            tvAddPhoto.visibility = View.GONE
            iv_photo.visibility = View.VISIBLE
            tvPhotoAsterisk.visibility = View.GONE
            ImageLoader.load(photoPath!!) {
                success: Boolean, bitmap: Bitmap? -> if (success) {
              if (bitmap != null) {
                // The downloaded bitmap is shown only if the load succeeded and the bitmap holds
                // pixel data.
                if (bitmap.byteCount > 0)
                  iv_photo.setImageBitmap(bitmap)
              }
            }
            }
          } else {
            val path = photoPath
            val f = File(path)
            // A local path whose file no longer exists leaves the add-photo area as it was.
            if (f.exists()) {
              layoutAddPhoto.setOnClickListener(null)
              layoutAddPhoto.background = null
              tvAddPhoto.visibility = View.GONE
              ivDelete.visibility = View.VISIBLE
              iv_photo.visibility = View.VISIBLE
              iv_photo.setImageBitmap(decodeRotatedBitmap(f))
              tvPhotoAsterisk.visibility = View.GONE
            }
          }
        }
      }
    }

    if (canEdit == true) {
      refreshButtons()
    } else {
      // Read-only mode: an existing comment stays visible but cannot be edited, and an empty
      // comment hides the section along with its divider.
      if (answer!!.comment != null && answer!!.comment!!.isNotEmpty()) {
        etComment.isEnabled = false
        layoutComment.isEnabled = false
        window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
      } else {
        layoutComment.visibility = View.GONE
        commentDivider.visibility = View.GONE
        window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
      }

      photoPath = answer!!.imagePath
      if (photoPath != null) {
        if (photoPath!!.isNotEmpty()) {
          // An existing photo stays visible but cannot be tapped. Without one, the photo section
          // and its divider are hidden.
          layoutAddPhoto.isEnabled = false
        } else {
          layoutAddPhoto.visibility = View.GONE
          photoDivider.visibility = View.GONE
        }
      } else {
        layoutAddPhoto.visibility = View.GONE
        photoDivider.visibility = View.GONE
      }

      ivDelete.visibility = View.GONE
      // In read-only mode the screen can only be left, through confirmExit.
      btnSubmit.visibility = View.GONE
    }
  }

  private fun getImageSize(): Int {
    val displayMetrics = DisplayMetrics()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      // If display is null, the metrics stay at zero and the image gets size 0.
      display?.getRealMetrics(displayMetrics)
    } else {
      @Suppress("DEPRECATION")
      windowManager.defaultDisplay.getMetrics(displayMetrics)
    }
    // The photo view is a square with sides of three quarters of the screen width. For example,
    // 1080 pixels gives 810.
    return (displayMetrics.widthPixels * 0.75).toInt()
  }

  companion object
}
