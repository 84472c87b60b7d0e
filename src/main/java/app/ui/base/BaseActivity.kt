/*
 * A common base for the app's screens. onCreate hides the action bar, colors the status bar,
 * inflates the subclass layout and registers the activity in a shared stack. It then runs initData
 * and initListeners before filling the title bar. Screen changes use paired slide animations, and
 * toasts reuse one instance. onResume derives a region code from the locale unless the account
 * flag is set.
 */
package app.ui.base

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import app.config.AppConfig
import com.torbenor.security.R.anim as AnimIds
import com.torbenor.security.R.color as ColorRes
import com.torbenor.security.R
import com.torbenor.security.R.id as ViewIds

abstract class BaseActivity : AppCompatActivity()
{
	/**
	 * Created on first use; later calls only change its text and show it again.
	 */
	private var toast: Toast? = null
	private var title = ""
	private var imageRes = R.mipmap.ic_back
	private var isVisible = true

	protected abstract fun getLayoutId(): Int
	protected abstract fun initData()
	protected abstract fun initListeners()

	open fun finishWithTransition()
	{
		finish()
		overridePendingTransition(AnimIds.slide_in_from_left, AnimIds.slide_out_to_right)
	}

	fun setImageRes(resId: Int)
	{
		imageRes = resId
	}

	fun setTitleRes(resId: Int)
	{
		title = resources.getString(resId)
	}

	fun setTitleText(showTitleName: String)
	{
		title = showTitleName
	}

	fun navigateTo(bundle: Bundle, clazz: Class<*>)
	{
		Intent(this, clazz).apply()
		{
			putExtras(bundle)
			startActivity(this)
		}
		// Runs after startActivity so this slide pair applies to the new screen;
		// finishWithTransition uses the mirrored pair.
		overridePendingTransition(AnimIds.slide_in_from_right, AnimIds.slide_out_to_left)
	}

	open fun showToast(message: String)
	{
		if (toast == null)
		{
			toast = Toast.makeText(this, message, Toast.LENGTH_SHORT)
		}
		else
		{
			toast?.setText(message)
		}
		toast?.show()
	}

	override fun onCreate(savedInstanceState: Bundle?)
	{
		super.onCreate(savedInstanceState)
		supportActionBar?.hide()
		window.statusBarColor = ContextCompat.getColor(this, ColorRes.statusBar)
		setContentView(getLayoutId())
		ActivityStack.push(this)
		sendLogoffBroadcast(savedInstanceState)
		initData()
		initListeners()
		// Runs last, so a title or back icon set in initData or initListeners is what the bar
		// shows. The layout must contain title_text and backButton views.
		setupViews()
	}

	override fun onDestroy()
	{
		super.onDestroy()
		ActivityStack.remove(this)
	}

	override fun onResume()
	{
		super.onResume()
		if (AppConfig.settings.accountFlag)
		{
			return
		}
		val language = resources.configuration.locale.language
		// For example, locale language "zh" gives region code 2, and "en" gives 1.
		AppConfig.settings.setRegionCode(if (language.contains("zh")) 2 else 1)
	}

	object ActivityStack
	{
		// Filled by each BaseActivity's onCreate and emptied by its onDestroy, in creation order;
		// finishAll skips those already finishing.
		private val activities = mutableListOf<Activity>()

		fun push(activity: Activity)
		{
			activities.add(activity)
		}

		fun remove(activity: Activity)
		{
			activities.remove(activity)
		}

		fun finishAll()
		{
			activities.forEach { if (!it.isFinishing) it.finish() }
		}
	}

	private fun setupViews()
	{
		findViewById<TextView>(ViewIds.title_text).text = title
		findViewById<ImageView>(ViewIds.backButton).apply()
		{
			setImageResource(imageRes)
			setOnClickListener { onBackClick(it) }
		}
	}

	private fun onBackClick(view: View)
	{
		finishWithTransition()
	}

	// A restored state in a process that has created no BaseActivity yet means the process was
	// recreated, so the security receiver is told to log off. A configuration change keeps the process.
	private fun sendLogoffBroadcast(savedInstanceState: Bundle?)
	{
		val processRecreated = !created
		created = true
		// takeIf yields null unless this is the process's first creation, so the broadcast needs
		// both a saved state and a first creation. Setting created beforehand keeps later
		// activities from sending.
		savedInstanceState?.takeIf { processRecreated }?.run()
		{
			val broadcastIntent = Intent()
			broadcastIntent.action = "com.torbenor.security.logoff"
			broadcastIntent.putExtra("status", "success")
			broadcastIntent.putExtra("message", "changePermission")
			broadcastIntent.component = ComponentName(packageName, "$packageName.SecurityReceiver")
			sendBroadcast(broadcastIntent)
		}
	}

	private companion object
	{
		// A process-wide flag, set by the first BaseActivity onCreate and never cleared.
		var created = false
	}
}
